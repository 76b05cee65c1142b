package ca.MidaVik.Tests;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/*-----------------------------------------------------------------------
 * TestDriver
 * ----------------------------------------------------------------------
 * Runs the test scenarios; their description is logged to standard output.
 * Test status is displayed as well as detailed statistics for performance tests.
 *
 ----------------------------------------------------------------------*/

public class TestDriver {

    /**
     * Parsed back to an int for the memory check, so this string must stay a plain decimal number.
     */
    public final static  String assignmentID = Integer.toString(11);

    /* This method executes the tests for each checkpoint.
     * The basic structure of this method is:
     *
     * 		- Define the different tests that should be executed.
     *		- Execute the different tests that should be executed.
     *		- Collect that details and report any errors.
     *		- Individually report the performance statistics.
     *		- Report the status of the overall test.
     *
     * param fileName file listing the server nodes
     * param secret is the secret token needed to submit results
     */
private static void executeTestsNine(final String fileName, final String secret, final boolean submit, final boolean exclude256clients) throws IOException {


	//Basic Configuration Settings
	final long MAX_TEST_TIME_MS = 60000; // For all PERFORMANCE tests. Duration of each scenario.

    final int[] CLIENT_TYPES_SINGLE_SERVER = {1, 64, 256, 512}; // The single end performance test
	final int[] BASIC_TESTS_VALUE_LENGTHS = {8,32,512,1024};
	final int VALUE_LENGTH = 32;

	final int[] CLIENT_TYPES = {1, 64, 256, 512}; // The multi host performance test
	final int INVALID_KEY_LENGTH = 128;
    final int INVALID_VALUE_LENGTH = 12000;
    // A submission goes through only if exactly this many result fields were collected, the
    // verification code included. Adding, removing or skipping any recorded field changes the
    // count.
    final int TOTAL_NUM_RESULT_FIELDS = 359;

	//Configuration for Store/Load Tests
	final long INSERT_CAPACITY_TEST_TIMER = 1800000; // Timeout for the store/load test (30m)
	// One value serves as both the put and the get success threshold in the Stage 0 store/load
	// test.
	final double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90; // Minimum percentage of successful puts/gets
	final int CONCURRENT_LOAD_STORE_CLIENT_COUNT = 32;
	
	//Configuration for Crash tests
	final long CRASH_TEST_TIMER = 1800000; // (30m)

	//Configuration for Suspend/Resume Tests
	final long SUSPEND_TEST_TIMER = INSERT_CAPACITY_TEST_TIMER; // Timeout for the suspend/resume tests (30m)
	final long SUSPEND_RESUME_PAUSE_TIME_SECONDS = 60; // Number of seconds to wait after resuming/suspending
    
	final int CAPACITY_INPUT = 40000; 		// Number of items to insert into the KVS in Stage 0
	final int CAPACITY_INPUT_STAGE_2 = 20000; 		// Number of items to insert into the KVS in Stage 2a

	final int CAPACITY_REQ_VALUE_SIZE_MIN = 1;	// Minimum value length of the randomly generated items
	final int CAPACITY_REQ_VALUE_SIZE_MAX = 1000; // Maximum value length of the randomly generated items
	
	// Submit mode needs 80 nodes. Test mode needs 20, which always exceeds
	// STAGE_1_SUSPEND_NODE_MAX, so at least one node stays alive in Stage 1.
	final int MIN_NODE_COUNT_submit_mode = 80;
	final int MIN_NODE_COUNT_test_mode = 20;

	// These are the min/max number of nodes that are suspended in Stage 1.
	final int STAGE_1_SUSPEND_NODE_MIN = 5;
	// Upper bound is inclusive. It is used as nextInt(min, max + 1).
	final int STAGE_1_SUSPEND_NODE_MAX = 10;

	final double STAGE_1_MAX_GET_PERCENT_TIMEOUT = 10; // you should not have more than 10% timeout in Stage 1
	final double STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5; // you should not retrieve less than 50% of what is expected in Stage 1
							// otherwise may consider a huge misbalance in hashing amongst servers or failures in # of nodes dead/alive

	// Minimum number of suspended servers that should be resumed in Stage 2
	final int STAGE_2_RESUME_NODE_MIN = 24;
	final double STAGE_2_MAX_GET_PERCENT_TIMEOUT = 10; // you should not have more than 10% timeout in Stage 2
	final double STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5; // you should not retrieve less than 50% of what is expected in Stage 2
							// otherwise may consider a huge misbalance in hashing amongst servers or failures in # of nodes dead/alive

	// MEMORY_LIMIT is the -Xmx value (in MB) the servers are expected to run with
	// memoryLimit is the number of bytes provided as the memory limit for the local deployment tests
	final int MEMORY_LIMIT = 512;
	// 67108864 bytes is 64 * 1024 * 1024, i.e. 64 MiB, and is passed only to the local deployment
	// test.
	final long memoryLimit = 67108864L;

	// Configuration used for submit mode
	final String AMAZON_INSTANCE_TYPE_CLIENT = "c6a.4xlarge"; // The AWS instance type the test client should be running on
	// In submit mode the instance type, image and netem settings are checked only against the
	// first server node, because all nodes must share one hostname.
	final String AMAZON_INSTANCE_TYPE_SERVER = "c6a.4xlarge"; // the AWS instance type the server nodes should be running on
	final String AMAZON_IMAGE_TYPE_SERVER    = "Ubuntu 22.04"; // the operating system the server nodes should be running
	final String SERVER_NETEM_CONFIG         = "delay 5.0ms loss 2.5%"; // The network conditions on the server nodes

	// Configured the timeouts used by the request reply module
	RRClientAPI.setTimeoutSequence(new int[]{40, 80, 160, 240, 480}); // the list of timeouts to use for retransmissions

    // Set the minimum cache duration to 1 second
    TestsConfig.setMinCacheDuration(1);

    // ---------------------------------------------------
    // Initial Setup
    // ---------------------------------------------------
    
    System.out.println("[Info] Starting A" + assignmentID + " Tests");
    System.out.println();

    // * ensure results server submission works if the user asked for it.
    if (submit) {
        // The results server is contacted before the exclude check, so an unreachable server stops
        // the run before any other option is checked.
        if(!postClientInfo(assignmentID, "2", secret)) { // can contact the results server?
	    	return; // You can not submit results to the server.
		}
		// Excluding the 256-client runs and submitting cannot be combined. This keeps every
		// submitted run on the full performance set.
		if(exclude256clients) { // must run the complete test suite in submit mode.
			System.out.println("[Error] Can not exclude performance tests in submit mode!");
			return;
		}
    }
    
    //list of results that will be collected through the execution
    ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();

	// InetAddress.getLocalHost() can throw UnknownHostException, an IOException, which propagates
	// out of this method.
	resultsList.add(new KVSResultField("Test Start Time", (new Date()).toString()));
	resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
	resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

    // * Check if running on Amazon instances (if running in submit mode)
    if (submit) {
    	System.out.println("[Info] Checking if the test client is running on AWS");
    	final String instanceType = TestUtils.getAWSInstanceType();
    	// "NA" means the type could not be determined. It never equals
    	// AMAZON_INSTANCE_TYPE_CLIENT, so the check below also aborts.
    	if (instanceType.equals("NA")) {
    		System.err.println("[Warning] Unable to determine instance type.");
    		System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");
    	}
    	else {
    		System.out.println("[Info] Detected instance type: " + instanceType);
    	}
    	System.out.println();
    	if (!instanceType.equals(AMAZON_INSTANCE_TYPE_CLIENT)) {
    		System.err.println("[Error] Need to run the test client on a " + AMAZON_INSTANCE_TYPE_CLIENT + " EC2 instance to be able to submit results!");
    		return;
    	}
    	resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
    }

    // Parse the list of nodes
	ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);
    // A null list aborts before any node is touched. Everything below assumes a non-empty list.
    if (nodes == null) {
    	System.err.println("[Error] Nodes list was null or not found.");
        return;
    }
    System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");
    
    // * Ensure minimum number of nodes is satisfied.
    if (nodes.size() < MIN_NODE_COUNT_test_mode) {
		System.err.println("[Error] Need at least " + MIN_NODE_COUNT_test_mode + " nodes to run the test. Aborting.");
		return;
	}

	// * In submit mode, more nodes are needed to proceed with the tests.
    if (submit && nodes.size() < MIN_NODE_COUNT_submit_mode) {
		System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT_submit_mode + " nodes to submit the tests.");
	   	return;
    }

    // * check ssh works on all hosts before we start issuing other commands that require it
    if (!secret.equals("0")) {
	    // A secret of "0" skips this check. Any other secret must reach every node by SSH before
	    // remote commands are issued.
	    if (TestsPool.testSSH(nodes, secret) != TestStatus.TEST_PASSED) { // SSH must work on all hosts before we start
	    	System.err.println("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
	    	return;
		}
	}

	// Check the server deployment (if running in submit mode)
	if (submit) {

		// Each node is compared with the first, and the first also compares with itself, so one
		// mismatch anywhere aborts submission.
		for (ServerNode mNode: nodes){
			// * all nodes must be on one hostname for submission
			if (!nodes.get(0).getHostName().equals(mNode.getHostName())) {
				System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
				System.err.println(nodes.get(0).getHostName() + " is not equal to " + mNode.getHostName());
				return;
			}
		}

		System.out.println("[Info] Checking server deployment.");
		TestStatus instanceCheck = TestsPool.testCompareInstanceAndNetemA9(nodes.get(0), secret,
				AMAZON_INSTANCE_TYPE_SERVER, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);

		if (instanceCheck != TestStatus.TEST_PASSED) {
			System.err.println("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
			return;
		}
		
	}
	
	// ** Test the local deployment; stops after failure.
	if (submit) {
		// The local deployment test runs only in submit mode, against the fixed memoryLimit.
		TestStatus localDeploymentTests = TestsPool.testLocalDeployment(memoryLimit, resultsList);
		if (localDeploymentTests != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Local deployment failed. Aborting.");
			System.out.println("[Info] You must have a local deployment of your KVS on 127.0.0.1 (localhost), port 43100 to run in submit mode!");
			return;
		}
	}
	else {
		System.out.println("[Info] Skipping tests of local deployment since not running in submit mode.");
	}

	System.out.println();
    System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");      

    // * check again number of nodes
    if (submit && nodes.size() < MIN_NODE_COUNT_submit_mode) {
		System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT_submit_mode + " nodes to submit the tests.");
	   	return;
	}
    
    // * check if successful retrieval of pid
    if (submit) {
    	// Submit mode retrieves PIDs using the secret. Test mode uses the plain per-node
    	// retrieval.
    	if (TestsPool.testPIDPoPAll(nodes, secret) != TestStatus.TEST_PASSED) {
    		System.err.println("[Warning] Servers Process ID retrieval was unsuccessful. Aborting.");
    		return;
    	}
    }
    else {
		if (TestsPool.testGetPIDAll(nodes) != TestStatus.TEST_PASSED) { 
		    System.err.println("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
			return;    
		}
	}

    // * check that the value of -Xmx512m was specified when starting the servers
    if(submit) {
		// 512 mirrors MEMORY_LIMIT, and the assignment number is passed as the int 11.
		TestStatus memTest = TestsPool.testMemory(nodes, 512, secret, Integer.parseInt(assignmentID));
		if (memTest != TestStatus.TEST_PASSED) {
			System.err.println("[Error] -Xmx512m was not specified for running the servers.");
			return;
		}
	}

	System.out.println();

    // ---------------------------------------------------
    // Step 2.
    // Verify the number of retrieved nodes 
    // ---------------------------------------------------            
    if (TestsPool.testGetMembershipCountAll(nodes, nodes.size()) != TestStatus.TEST_PASSED) { 
		System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
		return;
	}

    //------------------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    // Checkpoint One Tests
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------------------
    
    // ** Record configuration settings
    resultsList.add(new KVSResultField("Server List", getFileName(nodes)));
    resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));
    
    // Every test below is followed by a wipeout of all nodes, so each one starts from an empty
    // store. A failed wipeout aborts the run.
    if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

    // test basic operations with a single node in test mode
    if (TestsPool.testIfSingleServerAlive(nodes.get(0)) != TestStatus.TEST_PASSED) {
        System.err.println("[Error] Server node " + nodes.get(0).getHostName() + " is not behaving as expected.");
        System.err.println("[Error] First server is down. Aborting.");
        return;
    }

    Tests.testUtilStartTimer();

    // list of nodes we'll be testing in this instance
	final ArrayList<ServerNode> basicTestsNodes = new ArrayList<ServerNode>();
	basicTestsNodes.add(nodes.get(0));

	// Test Case 1: Basic PUT-GET is working with a single node
	TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
    // Any failing length returns immediately, so the status recorded after the loop is always the
    // passing one.
    for(final int valueLength: BASIC_TESTS_VALUE_LENGTHS){

        System.out.println();
        testPutGet = TestsNewThree.testPutGet(basicTestsNodes, valueLength);

        System.out.println(testPutGet);
	    if(testPutGet != TestStatus.TEST_PASSED){
		    System.err.println("[Error] Failed in single front-end basic put-get. Potentially buggy implementation. Aborting!");
		    return;
	    }
	}

	// Log result for future reference.
	resultsList.add(new KVSResultField("Stage 1 Single Front Node Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));
	
	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

	// Test Case 2: Basic PUT-GET with version works with one node
	TestStatus testPutGetWithVersion = TestStatus.TEST_UNDECIDED;
	for(final int valueLength: BASIC_TESTS_VALUE_LENGTHS){
		System.out.println();
		testPutGetWithVersion = TestsPool.testPutGetWithVersion(basicTestsNodes.get(0), valueLength);
		System.out.println(testPutGetWithVersion);
		if(testPutGetWithVersion != TestStatus.TEST_PASSED){
			System.err.println("[Error] Failed in single front-end basic put-get with version. Potentially buggy implementation. Aborting!");
			return;
		}
	}

	// Log result for future reference.
	resultsList.add(new KVSResultField("Stage 1 Single Front Node Double PUT with version", TestUtils.statusToDouble(testPutGetWithVersion)));
	
	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}
    
    //-----------------------------------------------------------------------------------------------------
    // Test the remove operation. (ensure it is working)
    //-----------------------------------------------------------------------------------------------------
    System.out.println();
    // Uses a fixed 32-byte value rather than the length loop above.
    TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, 32);
    System.out.println(testPutGetRemGet);
    
    if ( testPutGetRemGet != TestStatus.TEST_PASSED) {
        System.err.println("[Error] Remove Operation Test Failed. Aborting!");
        return;
    }
    
    resultsList.add(new KVSResultField("Stage 1 Single Front Node Remove Operation", TestUtils.statusToDouble(testPutGetRemGet)));
    
	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

    //-----------------------------------------------------------------------------------------------------
    // Test the two remove operation. (ensure it is working and NOT_FOUND is returned at the second time) 
    //-----------------------------------------------------------------------------------------------------
    System.out.println();
    TestStatus testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, 32); 
    
    System.out.println(testPutRem);
    // The result is recorded before the pass check, so a failing status still appears in the log
    // fields.
    resultsList.add(new KVSResultField("Stage 1 Single Front Node Double Remove", TestUtils.statusToDouble(testPutRem)));
    
    if ( testPutRem!= TestStatus.TEST_PASSED) {
        System.err.println("[Error] Double Remove Operation Test Failed. Aborting!");
        return;
    }

	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}
    
    //-----------------------------------------------------------------------------------------------------
    // Testing that an invalid command returns an error code
    //-----------------------------------------------------------------------------------------------------

	System.out.println();
	TestStatus invalidCommand = TestsTwo.testInvalidCommand(basicTestsNodes);
    System.out.println(invalidCommand);
    resultsList.add(new KVSResultField("Stage 1 Single Front Node Invalid Command", TestUtils.statusToDouble(invalidCommand)));

    if ( invalidCommand != TestStatus.TEST_PASSED) {
        System.err.println("[Error] Invalid Command Test Failed. Aborting!");
        return;
    }

	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}
 
    //-----------------------------------------------------------------------------------------------------
    // Basic Test to make sure that your implementation supports at-most-once policy
    //-----------------------------------------------------------------------------------------------------
	System.out.println();
	TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(basicTestsNodes);
	System.out.println(statusAtMostOnce);
	resultsList.add(new KVSResultField("Stage 1 Single Front Node (At-Most-Once) Policy", TestUtils.statusToDouble(statusAtMostOnce)));

	if ( statusAtMostOnce != TestStatus.TEST_PASSED) {
		System.err.println("[Error] At-most-once Test Failed. Aborting!");
		return;
	}

	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

	//-----------------------------------------------------------------------------------------------------
    // At-most-once policy with empty REMs
    //-----------------------------------------------------------------------------------------------------
    System.out.println();
    TestStatus statusAtMostOnceEmptyREMs = TestsPool.testAtMostOncePolicyEmptyREMs(basicTestsNodes);
    System.out.println(statusAtMostOnceEmptyREMs);
    resultsList.add(new KVSResultField("Stage 1 Single Front Node At-Most-Once Policy Empty REMs", TestUtils.statusToDouble(statusAtMostOnceEmptyREMs)));
    
    if (statusAtMostOnceEmptyREMs != TestStatus.TEST_PASSED) {
        System.err.println("[Error] At-most-once Test Failed. Aborting!");
        return;
    }
    
    if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

	//-----------------------------------------------------------------------------------------------------
	// Full at-most-once policy test
	//-----------------------------------------------------------------------------------------------------
	System.out.println();
	// No wipeout follows this test, so the error return code test starts on whatever data this one
	// leaves behind.
	TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
	System.out.println(statusAtMostOnceAdvanced);
	resultsList.add(new KVSResultField("Stage 1 Single Front Node At-Most-Once Policy Full Test", TestUtils.statusToDouble(statusAtMostOnceAdvanced)));

	if (statusAtMostOnceAdvanced != TestStatus.TEST_PASSED) {
		System.err.println("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
		return;
	}

	//-----------------------------------------------------------------------------------------------------
	// At-most-once policy error return code test
	//-----------------------------------------------------------------------------------------------------
	System.out.println();
	TestStatus statusAtMostOnceErrorReturnCode = TestsPool.testAtMostOncePolicyErrorReturnCode(basicTestsNodes);
	System.out.println(statusAtMostOnceErrorReturnCode);
	resultsList.add(new KVSResultField("Stage 1 Single Front Node At-Most-Once Policy Error Return Code", TestUtils.statusToDouble(statusAtMostOnceErrorReturnCode)));

	if (statusAtMostOnceErrorReturnCode != TestStatus.TEST_PASSED) {
		System.err.println("[Error] At-most-once Test Failed. Aborting!");
		return;
	}

	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

	//-----------------------------------------------------------------------------------------------------
	// At-most-once policy test for PUTs
	//-----------------------------------------------------------------------------------------------------
    System.out.println();
    // Unlike its neighbours, this status is not added to resultsList and adds nothing to the field
    // count.
    TestStatus statusAtMostOncePuts= TestsPool.testAtMostOncePolicyPuts(basicTestsNodes);
    System.out.println(statusAtMostOncePuts);
    
    if (statusAtMostOncePuts!= TestStatus.TEST_PASSED) {
        System.err.println("[Error] At-most-once Test Failed. Aborting!");
        return;
    }
    
    if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

    //-----------------------------------------------------------------------------------------------------
    // Sending a PUT request with an invalid key of length INVALID_KEY_LENGTH
    //-----------------------------------------------------------------------------------------------------
    System.out.println();
    // The key is INVALID_KEY_LENGTH (128) bytes long. The test passes only if the server rejects
    // it.
    TestStatus invalidKey = TestsPool.testInvalidKey(basicTestsNodes, INVALID_KEY_LENGTH);
    
    
    System.out.println(invalidKey);
    resultsList.add(new KVSResultField("Stage 1 Single Front Node Invalid Key Test", TestUtils.statusToDouble(invalidKey)));
    
    if (invalidKey != TestStatus.TEST_PASSED) {
        System.err.println("[Error] Invalid Key Test Failed. Aborting!");
        return;
    }
    
    if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}

    //-----------------------------------------------------------------------------------------------------
    // Sending a PUT request with an oversized value of length INVALID_VALUE_LENGTH
    //-----------------------------------------------------------------------------------------------------

    System.out.println();
    // The value is INVALID_VALUE_LENGTH (12000) bytes long. The test passes only if the server
    // rejects it.
    TestStatus invalidValue = TestsPool.testInvalidValue(basicTestsNodes, INVALID_VALUE_LENGTH);
    System.out.println(invalidValue);

    resultsList.add(new KVSResultField("Stage 1 Single Front Node Invalid Value Test", TestUtils.statusToDouble(invalidValue)));
    
    if (invalidValue != TestStatus.TEST_PASSED) {
        System.err.println("[Error] Invalid Value Test Failed. Aborting!");
        return;
    }
    
    if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}
    
    //-----------------------------------------------------------------------------------------------------
    //Vary client loads for single instance test
    //-----------------------------------------------------------------------------------------------------
    for (final int clients : CLIENT_TYPES_SINGLE_SERVER) {
        Tests.testUtilStartTimer();

        KVSTestStats testSingleServerStats = new KVSTestStats();
        // The returned status is not checked. Single-server performance only contributes
        // statistics.
        TestsPool.testSinglePerformanceTimed(basicTestsNodes.get(0), clients, testSingleServerStats, MAX_TEST_TIME_MS);

		// Statistics fields are added only when some responses arrived. A run with zero responses
		// adds no fields and changes the total field count.
		if (testSingleServerStats.getResponseCount() != 0) { // if some responses are received
			testSingleServerStats.printAggregateSummaryStats(resultsList, "Stage 1 Single Front-End");
		}
		else{
			System.err.println("[Warning] No response statistics collected!");
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return; 
		}

		Tests.testUtilElapsedTime();
        // The wipeout comes before the pause, so the cache wait starts after the store is already
        // empty.
        System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
    }

    //-----------------------------------------------------------------------------------------------------
    // 		In this test, the client crashes
    //-----------------------------------------------------------------------------------------------------
    System.out.println();
	// The crash test result is recorded but never aborts the run.
	TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(basicTestsNodes);
	System.out.println(multiClientCrash);
	resultsList.add(new KVSResultField("Stage 1 Single Front Node Multi-Client Crash", TestUtils.statusToDouble(multiClientCrash)));
    

	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		return; 
	}
    
    // ---------------------------------------------------
    // Step 7.
    // Distributed Tests
    // ---------------------------------------------------    
    Tests.testUtilElapsedTime(); // time elapsed since last call, this ends the single host test
    // The timer is restarted here so the distributed basic tests are timed separately from the
    // single-node phase.
    Tests.testUtilStartTimer(); // re-starts the timer

    // ---------------------------------------------------
    // Step 8.
    // Distributed Tests - Basic Tests 
    // ---------------------------------------------------    
    TestStatus testBasic = TestStatus.TEST_PASSED;
    // Keys are spread over all nodes here, unlike the single-node tests above.
    for(final int valueLength: BASIC_TESTS_VALUE_LENGTHS) {
        testBasic = TestsPool.testDistributedBasic(nodes, valueLength);
        System.out.println(testBasic);
		if(testBasic != TestStatus.TEST_PASSED){
		    System.err.println("[Error] Failed in first basic distributed tests. Potentially buggy implementation. Aborting!");
		    return;
		}
	}

	// Log result for future reference  
	resultsList.add(new KVSResultField("Stage 1 Random Front-End Basic", TestUtils.statusToDouble(testBasic)));

    Tests.testUtilElapsedTime(); // Elapsed time since last start (ends basic tests)
    
	// ---------------------------------------------------
    // Step 9.
    // Distributed Tests - Performance Tests 
    // ---------------------------------------------------

  	if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Unsuccessful wipeout. Aborting.");
	    return; 
	}

	System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
	// A pause before the first distributed performance run lets the cache from the basic tests
	// clear.
	TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

    // Vary client loads for Distributed Tests
    for (final int clients : CLIENT_TYPES) {
        Tests.testUtilStartTimer(); // New timer start (ends when run)

        KVSTestStats testStats = new KVSTestStats(); // Keeps track of a number of statistics
        
		// The condition reduces to clients == 256 && exclude256clients. Submit mode rejects
		// exclude256clients at the start, so nothing is skipped when submitting.
		if(clients == 256 && (clients != 256 ||  exclude256clients))
			continue; // the submit mode will run all performance tests

 		TestStatus status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);
        System.out.println(status);

		String s = "NA";
		// Load average is sampled only for runs with at least 32 clients, which here is every
		// entry except 1.
		if (clients >= 32){
			s = OSUtils.loadavg();
		}
	
	    if(testStats.getResponseCount() != 0){ // if some responses are received
	    	testStats.printAggregateSummaryStats(resultsList, "Stage 1 Random Front-End Performance", s);
	    }
	    else{
	        System.err.println("[Warning] No response statistics collected!");
	    }

		// Statistics are recorded before this check, so a failing run still logs its numbers
		// before aborting.
		if(status != TestStatus.TEST_PASSED){ // Did not make satisfactory throughput / latency in test.
		    System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
		    return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
		    System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		    return; 
		}

		Tests.testUtilElapsedTime(); // End Timer
    	System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
    }

    // -------------------------------------------------------------------------------------------
    // 										Checkpoint 2 Tests
    // ------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------

	// Concurrent Store/Verify/Load Test.
    String stage = "0";
    // Stage 0 items start at key offset 0.
    int stage_0_keyOffset = 0;

    // Generate the random values to be used for this test
    ArrayList<StoredDataItem> stage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
    
    Tests.testUtilStartTimer(); // New timer start (ends when run)
    // Run a concurrent store and verify test
    TestStatus stage_0_status = TestsPool.testNewConcurrentStoreLoad(stage_0_data, nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT,
            INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, stage_0_keyOffset, resultsList);
    System.out.println(stage_0_status);
	if (stage_0_status != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
	    return;
	}

    Tests.testUtilElapsedTime(); // Elapsed time since last start (ends Concurrent Store Load)
    
    // ---------------------------------------------------
    // Step 14.
    // Suspend Tests Stage 1
    //
    // Suspend a random set of nodes and verify the data stored in Stage 0.
    // ---------------------------------------------------

	if( submit && ServerNode.ServersAreLocal(nodes)) {
		System.out.println("[Error] Unable to continue to the suspend test. Aborting!");
		System.out.println("The test can only continue if: ");
		System.out.println("a) You are running in submit mode with your secret code using a non-PlanetLab/non-local deployment");
		System.out.println("b) You are running in test mode with your secret code using a non-PlanetLab deployment");
		System.out.println("c) You are running in test mode using a local deployment");
		return;
	}
	
    // The stage and key offset for Stage 1 of the Suspend Test.
    stage = "1";
    int stage_1_keyOffset = 0;

	System.out.println();
	System.out.println("[Info] Preparing for Stage 1 of the Suspend Test");
    
    // Suspend between STAGE_1_SUSPEND_NODE_MIN and STAGE_1_SUSPEND_NODE_MAX nodes
    final int STAGE_1_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_1_SUSPEND_NODE_MIN, STAGE_1_SUSPEND_NODE_MAX + 1);
    resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(STAGE_1_SUSPEND_NODE_COUNT)));

    System.out.println("[Info] To suspend " + STAGE_1_SUSPEND_NODE_COUNT + " node(s) in Stage " + stage + ".");

    // At least one node beyond those suspended must remain alive. With 20 or more nodes this
    // always holds.
    int numRequiredNodes = STAGE_1_SUSPEND_NODE_COUNT + 1;
    if (nodes.size() < numRequiredNodes) {
        System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
        return;
    }

    
	ArrayList<ServerNode> stage_1_dead_nodes = new ArrayList<ServerNode>();
	ArrayList<ServerNode> stage_1_alive_nodes = new ArrayList<ServerNode>();
    
    // Shuffle a copy of the node list and split it into nodes to suspend and nodes to keep alive
    ArrayList<ServerNode> tempList = new ArrayList<ServerNode>(nodes); // copy the nodes list
    Collections.shuffle(tempList);

    // The copy keeps the 'nodes' list unchanged throughout the test
    for (int i = 0; i < tempList.size(); i++) {
        ServerNode node = tempList.get(i);
        // After the shuffle, the first STAGE_1_SUSPEND_NODE_COUNT entries are suspended and the
        // rest stay alive, so the two lists never share a node.
        if (i < STAGE_1_SUSPEND_NODE_COUNT) {
            stage_1_dead_nodes.add(node);
            System.out.println("[Info] Will suspend " + node);
        } else {
            stage_1_alive_nodes.add(node);
            System.out.println("[Info] Will keep alive " + node);
        }
    }

	TestsPool.testSuspendList(stage_1_dead_nodes, secret);

	System.out.println("Waiting 60 seconds after suspending nodes");
	// Fixed 60-second wait. It has the same value as SUSPEND_RESUME_PAUSE_TIME_SECONDS but does
	// not read it.
	Tests.pause(60);

	System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_1_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());
	Tests.testUtilStartTimer(); // New timer start (ends when run)
	// Run a suspend/verify test at Stage 1.
	double stage_1_expected_key_retrieval_percent = ((stage_1_alive_nodes.size() * 100.0) / (stage_1_alive_nodes.size() + stage_1_dead_nodes.size()));
	// Arguments after the timer are the key offset, the timeout ceiling (10%), the minimum success
	// percent (expected * 0.5) and the expected percent.
	TestStatus stage_1_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_1_alive_nodes, stage_1_dead_nodes,
	        CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_1_keyOffset, STAGE_1_MAX_GET_PERCENT_TIMEOUT, stage_1_expected_key_retrieval_percent*STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO, stage_1_expected_key_retrieval_percent, resultsList);
	System.out.println(stage_1_status);
	if (stage_1_status != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
	    return;
	}

    Tests.testUtilElapsedTime(); // Elapsed time since last start (ends suspend test)


    // ---------------------------------------------------
    // Step 17.
    // Suspend Tests Stage 2a
    //
    // Store more data on the nodes still alive, then pick random nodes from the list of suspended nodes
    //  from Stage 1 and resume them.
    //-----------------------------------------------------------------------------------------------------

    stage = "2a";
    // The offset equals the number of Stage 0 items, for example 40000, so Stage 2a's offset
    // starts where the Stage 0 range ends.
    int stage_2_keyOffset = stage_1_keyOffset + stage_0_data.size();
    ArrayList<StoredDataItem> stage_2_data = null;
    
    // Number of suspended nodes to resume; never more than were suspended in Stage 1
    final int STAGE_2_RESUME_NODE_COUNT = ThreadLocalRandom.current().nextInt(Math.min(STAGE_2_RESUME_NODE_MIN, STAGE_1_SUSPEND_NODE_COUNT), STAGE_1_SUSPEND_NODE_COUNT+1);
    resultsList.add(new KVSResultField("Stage 2 Resumed Node Count", Integer.toString(STAGE_2_RESUME_NODE_COUNT)));

	System.out.println();
	System.out.println("[Info] Preparing for Stage 2a of the Suspend/Resume Test");    
    // We output here the nodes that are expected to be alive/stopped before we insert data.
    System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_1_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());

    // Generate the random data to be inserted for this test
    stage_2_data = TestsPool.generateRandomData(CAPACITY_INPUT_STAGE_2, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
    // Stage 2a stores data only on the nodes that stayed alive in Stage 1. The suspended nodes
    // receive none of it.
    Tests.testUtilStartTimer(); // New timer start (ends when run)
    // Run a concurrent store and verify test on the nodes that are alive only
    TestStatus stage_2a_status = TestsPool.testNewConcurrentStoreLoad(stage_2_data, stage_1_alive_nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT,
            SUSPEND_TEST_TIMER, 90,
            90, stage_2_keyOffset, resultsList);
    System.out.println(stage_2a_status);
	if (stage_2a_status != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
	    return;
	}
	Tests.testUtilElapsedTime(); // Elapsed time since last start (ends Concurrent Store Load)

	// ---------------------------------------------------
    // Step 18.
    // Suspend Tests Stage 2b
    // ---------------------------------------------------
	System.out.println();
	System.out.println("[Info] Preparing for Stage 2b of the Suspend/Resume Test");
    System.out.println("[Info] To resume " + STAGE_2_RESUME_NODE_COUNT + " node(s) in Stage " + stage + ".");

    // Randomly shuffle the lists of suspended nodes and alive lists
    Collections.shuffle(stage_1_alive_nodes);
    Collections.shuffle(stage_1_dead_nodes);

	ArrayList<ServerNode> stage_2_dead_nodes = new ArrayList<ServerNode>();
	ArrayList<ServerNode> stage_2_alive_nodes = new ArrayList<ServerNode>();

    // Split the suspended nodes into nodes to resume and nodes to keep suspended
	for (int i=0; i < stage_1_dead_nodes.size(); i++) {
		final ServerNode node = stage_1_dead_nodes.get(i);
		// The first STAGE_2_RESUME_NODE_COUNT shuffled suspended nodes are resumed. Any others
		// stay suspended and make up the final dead list.
		if (i < STAGE_2_RESUME_NODE_COUNT) {
			System.out.println("[Info] Will resume " + node);
			stage_2_alive_nodes.add(node);
		} else {
			System.out.println("[Info] Will keep suspended " + node);
			stage_2_dead_nodes.add(node);
		}
	}

	// Resume Specified List of Nodes
    stage = "2b";
	// Only the newly resumed nodes are in the list at this point, so no resume command goes to
	// nodes that were never suspended.
	TestsPool.testResumeList(stage_2_alive_nodes, secret);

	System.out.println("Waiting 60 seconds after resuming nodes");
	Tests.pause(60);
    
    // The alive nodes are the resumed nodes plus the nodes alive in Stage 1
	stage_2_alive_nodes.addAll(stage_1_alive_nodes);
    
  	System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_2_alive_nodes.size() + ". Dead Nodes: " + stage_2_dead_nodes.size());

	Tests.testUtilStartTimer(); // New timer start (ends when run)
	// Run a verify test of the Stage 0 data at Stage 2b.
	double stage_2b_expected_key_retrieval_percent = ((stage_2_alive_nodes.size() * 100.0) / (stage_2_alive_nodes.size() + stage_2_dead_nodes.size()));

	// Stage 0 data is read back with offset 0, the value that both stage_0_keyOffset and
	// stage_1_keyOffset hold.
	TestStatus stage_2b_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_2_alive_nodes, stage_2_dead_nodes,
	        CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_1_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, stage_2b_expected_key_retrieval_percent*STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO, stage_2b_expected_key_retrieval_percent, resultsList);
	System.out.println(stage_2b_status);
	if (stage_2b_status != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
	    return;
	}

    Tests.testUtilElapsedTime(); // Elapsed time since last start (ends suspend test)

    // ---------------------------------------------------
    // Step 19.
    // Suspend Tests Stage 2c
    // ---------------------------------------------------
    
    // Verify the data stored in Stage 2a.
    stage = "2c";
    
	System.out.println();
	System.out.println("[Info] Preparing for Stage 2c of the Suspend/Resume Test");
    
    // We print the status of alive/dead nodes for information purposes, should be consistent with Stage 2b
    System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_2_alive_nodes.size() + ". Dead Nodes: " + stage_2_dead_nodes.size());

	Tests.testUtilStartTimer(); // New timer start (ends when run)
	// Stage 2a data went only to nodes that are still alive, so every item is expected. The pass
	// floor is 100 * 0.9 = 90%.
	double stage_2c_expected_key_retrieval_percent = 100;

	TestStatus stage_2c_status = TestsPool.testNewSuspendVerify(stage, stage_2_data, stage_2_alive_nodes, stage_2_dead_nodes,
	        CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_2_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, (stage_2c_expected_key_retrieval_percent*0.9), stage_2c_expected_key_retrieval_percent, resultsList);
	System.out.println(stage_2c_status);
	if (stage_2c_status != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
	    return;
	}
 
	Tests.testUtilElapsedTime(); // Elapsed time since last start (ends suspend test data)
    
    // -----------------------------------------------------------
    // Step 20.
	// Checkpoint 2 Final Tests
    // -----------------------------------------------------------
    // At this step, we wipeout servers and then we execute several sub-scenarios of Checkpoint 1
    // Basic, One-Server, Membership Tests

    ArrayList<ServerNode> stage_last_alive_nodes = stage_2_alive_nodes;
    ArrayList<ServerNode> stage_last_dead_nodes = stage_2_dead_nodes;

    //-----------------------------------------------------------------------------------------------------
    // * Wipeout alive nodes
    //-----------------------------------------------------------------------------------------------------							
	Tests.testUtilStartTimer(); // New timer start (ends when run)
	if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Unsuccessful wipeout. Aborting.");
	    return; 
	}
	Tests.testUtilElapsedTime(); // Elapsed time since last start (ends wipeout)
    
	System.out.println("Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
	TestsPool.pause(TestsConfig.getInterTestsPausePeriod());	
	
    //-----------------------------------------------------------------------------------------------------
    // Verify the membership count of the alive nodes
    //-----------------------------------------------------------------------------------------------------
	System.out.println();
	Tests.testUtilStartTimer(); // New timer start (ends when run)
    // Only the alive nodes are checked, and each must report exactly that many members.
    if (TestsPool.testGetMembershipCountAll(stage_last_alive_nodes, stage_last_alive_nodes.size()) != TestStatus.TEST_PASSED) {
	System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
	return;
    }    
	Tests.testUtilElapsedTime();

	Tests.testUtilStartTimer();
    TestStatus testBasic2 = TestStatus.TEST_PASSED;
    for(final int valueLength: BASIC_TESTS_VALUE_LENGTHS) {
        testBasic2 = TestsPool.testDistributedBasic(stage_last_alive_nodes, valueLength);
        System.out.println(testBasic2);
        if(testBasic2 != TestStatus.TEST_PASSED){
            System.err.println("[Error] Failed in second basic distributed tests. Potentially buggy implementation. Aborting!");
            return;
        }
    }

	// Log result for future reference  
	resultsList.add(new KVSResultField("Stage 2 Random Front-End Basic", TestUtils.statusToDouble(testBasic2)));

    Tests.testUtilElapsedTime(); // Elapsed time since last start (ends basic tests)
    
	if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED) {
	    System.err.println("[Error] Unsuccessful wipeout. Aborting.");
	    return; 
	}

	// Vary client loads Stage last test - single node
    for (final int clients : CLIENT_TYPES_SINGLE_SERVER) {
        Tests.testUtilStartTimer(); // New timer start (ends when run)
        KVSTestStats testSingleServerStats = new KVSTestStats();
        // The single front end is the first entry of the alive list, which is a resumed node
        // whenever any were resumed.
        TestsPool.testSinglePerformanceTimed(stage_last_alive_nodes.get(0), clients, testSingleServerStats, MAX_TEST_TIME_MS);
		if(testSingleServerStats.getResponseCount() != 0){ // if some responses are received
			testSingleServerStats.printAggregateSummaryStats(resultsList, "Stage 2 Single Front-End");
		}
		else{
			System.err.println("[Error] No response statistics collected!");
		}
		if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED) {
		    System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		    return; 
		}
		Tests.testUtilElapsedTime(); // Elapsed time since last start (ends single node run)
    	System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
    }

	// Vary client loads Stage last test - multiple nodes
    for (final int clients : CLIENT_TYPES) {
        Tests.testUtilStartTimer(); // New timer start (ends when run)
        KVSTestStats testStats = new KVSTestStats(); // Keeps track of a number of statistics
        
		// Same reduced condition as in Stage 1: only the 256-client run is skipped, and only when
		// exclude256clients is set.
		if(clients == 256 && (clients != 256 ||  exclude256clients)) { // only skip 256 clients
			System.out.println("[Info] Skipping Distributed Performance Test for " + clients + " clients.");
			continue; 
		}

 		TestStatus status = TestsPool.testDistributedPerformanceTimed(stage_last_alive_nodes, clients, testStats, MAX_TEST_TIME_MS);
        System.out.println(status);

		String s = "NA";
		if (clients >= 32){
			s = OSUtils.loadavg();
		}
	
	   if(testStats.getResponseCount() != 0){ // if some responses are received
	    	testStats.printAggregateSummaryStats(resultsList, "Stage 2 Random Front-End", s);
	   }
	   else {
	        System.err.println("[Error] No response statistics collected!");
	    }

		// Unlike Stage 1, a failing status here is only logged, and the loop goes on to wipe out,
		// pause and run the next client count.
		if(status != TestStatus.TEST_PASSED){ // Did not make satisfactory throughput / latency in test.
		    System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
		}

		if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED) {
		    System.err.println("[Error] Unsuccessful wipeout. Aborting.");
		    return; 
		}

		Tests.testUtilElapsedTime(); // End Timer
	    System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());	
    }

    System.out.println();

	// Checks the nodes left suspended after Stage 2. With these constants that list is empty.
	TestStatus shutdown = TestsPool.testIfAllDead(stage_last_dead_nodes);

    resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured", TestUtils.statusToDouble(shutdown)));

    if (shutdown != TestStatus.TEST_PASSED) {
        System.out.println("[Error] Server is still up after being issued shutdown command!");
        return;
    }
    
    // ** Print the verification code and add it to the results.
	System.out.println();
	// The code is computed before it is appended, so it covers every other field but not itself.
	// The size check below does count it.
	final String code = TestUtils.printResultMapSummary(resultsList);
	resultsList.add(new KVSResultField("Verification Code", code)); // add it to the list and then report the size	
    System.out.println("[Info] Number of collected result fields: " + resultsList.size());

    // The count check applies only in submit mode. Test mode skips both the check and the posting.
    if (resultsList.size() != TOTAL_NUM_RESULT_FIELDS && submit) {
	    System.err.println("[Error] There are " + (TOTAL_NUM_RESULT_FIELDS - resultsList.size()) + " missing from the results report. Cannot submit results. ");
	    System.out.println("[Info] The correct number of results is: " + TOTAL_NUM_RESULT_FIELDS);
	    System.out.println("[Info] Please include the log file for this run and make sure to include in the repository shared with the TAs.");
	} 
    // Submit the results to the server  

    else if (submit) { 
   	    if (postResultsJSON(secret, resultsList)) {
	        System.out.println("[Info] Results server is up. Secret is valid.");
   	    	System.out.println("[Info] Results successfully submitted.");
        }
   	    else {
   	    	System.err.println("[Error] Either the results server is down or secret is invalid.");
            System.err.println("[Error] Failed to submit results!");
   	    }
	}

    // ** Done with tests
	System.out.println("[Info] Completed A" + assignmentID + " Tests.");
	System.out.println();

	// Resume any nodes that are still suspended.
	System.out.println("[TA-Note] Resuming any remaining dead nodes (so you do not have to redeploy your service)!");
	// Only reached when every earlier step ran through. Any abort above returns before nodes left
	// suspended are resumed.
	TestsPool.testResumeList(stage_last_dead_nodes, secret);
	System.out.println();
	return;
}
}
