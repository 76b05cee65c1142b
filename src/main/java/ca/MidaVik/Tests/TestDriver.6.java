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

public class TestDriver 
{
	// Test Parameters
		// Assignment ID:
		public static final String assignmentID = Integer.toString(11);

	/**
	 * Runs the whole assignment test sequence in a fixed order. Any failed check prints a message
	 * and returns, so later stages never run and nothing is posted. A return after a suspend step
	 * leaves the nodes suspended so far still suspended.
	 */
	private static void executeTestsTwelveToDelete(String fileName, String secret, boolean submit, boolean exclude256clients, boolean excludeSuspendTests) throws IOException
	{	
		////////////////////////////
		
		// Test Parameters
		long MAX_TEST_TIME_MS = 60000;
		int[] BASIC_TESTS_VALUE_LENGTHS = new int[] {8,32,512,1024 };
		int VALUE_LENGTH = 32;
		int CLIENT_TYPES[] = new int[] {1, 128, 512, 1024};
		int INVALID_KEY_LENGTH = 128;
		int INVALID_VALUE_LENGTH = 12000;
		int TOTAL_NUM_RESULT_FIELDS = 467;
		long INSERT_CAPACITY_TEST_TIMER = 1800000;
		double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90;
		int CONCURRENT_LOAD_STORE_CLIENT_COUNT = 64;
		long CRASH_TEST_TIMER = 1800000;
		long SUSPEND_TEST_TIMER = 1800000;
		long SUSPEND_RESUME_PAUSE_TIME_SECONDS = 60;
		long STAGE_3_PHASE_2_SUSPEND_RESUME_PAUSE_TIME_SECONDS = 30;
		
		int CAPACITY_INPUT = 40000;
		int CAPACITY_INPUT_STAGE_2 = 20000;
		int CAPACITY_REQ_VALUE_SIZE_MIN = 1;
		int CAPACITY_REQ_VALUE_SIZE_MAX = 1000;
		
		int EXACT_NODE_COUNT_submit_mode = 40;
		int MIN_NODE_COUNT_test_mode = 30;
		
		
		int STAGE_1_SUSPEND_NODE_MIN = 9;
		int STAGE_1_SUSPEND_NODE_MAX = 9;
		double STAGE_1_MAX_GET_PERCENT_TIMEOUT = 10;
		double STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;
	
		int STAGE_2_RESUME_NODE_MIN = 1;
		double STAGE_2_MAX_GET_PERCENT_TIMEOUT = 10;
		double STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;
		
		double STAGE_3_MAX_GET_PERCENT_TIMEOUT = 10;
		
		
		int STAGE_3_PHASE_1_SUSPEND_NODE_MAX = 4*1;
		int STAGE_3_PHASE_1_SUSPEND_NODE_MIN = 4*1;
		int STAGE_3_PHASE_1_SUSPEND_STEPS = 2;
		
		int STAGE_3_PHASE_2_SUSPEND_NODE_MAX = 4*1;
		int STAGE_3_PHASE_2_SUSPEND_NODE_MIN = 4*1;
		int STAGE_3_PHASE_2_SUSPEND_STEPS = 2;

				
		// Expected AWS Client-side VM configuration
		String AMAZON_INSTANCE_TYPE_CLIENT_START = "c6";
		String AMAZON_INSTANCE_TYPE_CLIENT_END = ".8xlarge";
		
		// Expected AWS Server-side VM configuration
		String AMAZON_INSTANCE_TYPE_SERVER_START = "c6";
		String AMAZON_INSTANCE_TYPE_SERVER_END = ".8xlarge";
		String AMAZON_IMAGE_TYPE_SERVER = "Ubuntu 22.04";
		String SERVER_NETEM_CONFIG = "delay 5.0ms loss 0.25%";
		
		
		// For testing on our servers and for submitting
		int MEMORY_LIMIT = 512;// In MB
		// 512 * 1024 * 1024 = 536,870,912 bytes. The product is computed as an int before the
		// cast, so MEMORY_LIMIT must stay below 2048.
		long memoryLimit = (long) (MEMORY_LIMIT * (1024 * 1024));// Converting limit to bytes
		
		
		// Set before any request is sent. The five entries add up to 1000 ms.
		int[] timeoutMillis = new int[] { 40, 80, 160, 240, 480 };
		RRClientAPI.setTimeoutSequence(timeoutMillis);
		
		TestsConfig.setMinCacheDuration(1);
		
		////////////////////////////
		System.out.println("[Info] Starting A" + assignmentID + " Tests");
		
		System.out.println();

		// Submit mode requires some special configuration
		if(submit == true)
		{
			// Check if the defaults are correctly inputed
			if(!TestDriver.postClientInfo(assignmentID, "2", secret))
			{
				return;
			}
			if(exclude256clients == true)
			{
				System.err.println("[Error] Can not exclude performance tests in submit mode!");
				return;
			}
			if(excludeSuspendTests == true)
			{
				System.err.println("[Error] Can not exclude suspend tests in submit mode!");
				return;
			}
		}
		
		// This is used to collect individual test performance details to analyze them 
		ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();
		
		// Log Client IP
		resultsList.add(new KVSResultField("Test Start Time", (new Date()).toString()));
		resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
		resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));
		
		// Check AWS
		if(submit == true)
		{
			System.out.println("[Info] Checking if the test client is running on AWS");
			String instanceType = TestUtils.getAWSInstanceType();
			if(instanceType.equals("NA"))
			{
				System.err.println("[Warning] Unable to determine instance type."); 
				System.err.println("[Check] Are you sure you are running the test client on an AWS instance?"); 
			} else {
				System.out.println("[Info] Detected instance type: " +instanceType); 
			}
			System.out.println();
			if(!(instanceType.startsWith(AMAZON_INSTANCE_TYPE_CLIENT_START) && instanceType.endsWith(AMAZON_INSTANCE_TYPE_CLIENT_END)))
			{
				System.err.println("[Error] Need to run the test client on a "+AMAZON_INSTANCE_TYPE_CLIENT_START+"*"+AMAZON_INSTANCE_TYPE_CLIENT_END+" EC2 instance to be able to submit results!");
				return;
			}
			resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
		}
		
		// SSH Connection Test
		ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);
		if(nodes == null)
		{
			return;
		}
		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");
		if(submit == true)
		{
			// In submit mode there should be exactly EXACT_NODE_COUNT_submit_mode server nodes
			if(nodes.size() != EXACT_NODE_COUNT_submit_mode)
			{
				System.err.println("[Error] Need to run on exactly "+EXACT_NODE_COUNT_submit_mode + " nodes to submit the tests.");
				return;
			}
		}
		
		
		// A secret of "0" skips the SSH reachability check.
		if(!secret.equals("0") && TestsPool.testSSH(nodes, secret) != TestStatus.TEST_PASSED)
		{
			System.err.println("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
			return;
		}
		
		if(submit == true)
		{
			// All servers should be on the same machine in submit mode.
			for(ServerNode mNode: nodes)
			{
				// The nodes list is non-empty here because the exact-count check above already
				// passed.
				if(!(nodes.get(0).getHostName().equals(mNode.getHostName())))
				{
					System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
					System.err.println(nodes.get(0).getHostName() +" is not equal to " +mNode.getHostName());
					return;
				}
			}
			
			// In submit mode the server machine must match the expected instance type, image and netem configuration
			System.out.println("[Info] Checking server deployment.");
			TestStatus instanceCheck = TestsPool.testCompareInstanceAndNetemA10(nodes.get(0), secret, AMAZON_INSTANCE_TYPE_SERVER_START, AMAZON_INSTANCE_TYPE_SERVER_END, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);
			if(instanceCheck != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
				return;
			}
		}
		
		
		
		System.out.println();

	
		/*
		 * Finished Initial Configuration checks
		 */
		
		
		/*
		 * In Submit Mode, Test Local Deployment 
		 */
		if(submit == true)
		{
			TestStatus localDeploymentTests = TestsPool.testLocalDeployment(memoryLimit,resultsList);// Do Tests
			if(!(localDeploymentTests==TestStatus.TEST_PASSED))
			{
				System.err.println("[Error] Local deployment failed. Aborting.");
				// If a submission is attempted we must test on localhost deployment
				System.out.println("[Info] You must have a local deployment of your KVS on 127.0.0.1 (localhost), port 43100 to run in submit mode!");
				return;
				
			}
		} else {
			System.out.println("[Info] Skipping tests of local deployment since not running in submit mode.");
		}
		System.out.println();
		
		
		
		//  First in non-submit mode we require between MIN_NODE_COUNT_test_mode and EXACT_NODE_COUNT_submit_mode nodes
		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");
		if(nodes.size() < MIN_NODE_COUNT_test_mode)
		{
			//  In test mode we require between MIN_NODE_COUNT_test_mode and EXACT_NODE_COUNT_submit_mode nodes
			System.err.println("[Error] Need to run on at least "+MIN_NODE_COUNT_test_mode+" nodes to submit the tests.");
			return;
		}

		// In submit mode we require exactly EXACT_NODE_COUNT_submit_mode nodes
		if(submit == true)
		{
			if(nodes.size() != EXACT_NODE_COUNT_submit_mode)
			{
				System.err.println("[Error] Need to run on exactly "+EXACT_NODE_COUNT_submit_mode + " nodes to submit the tests.");
				return;
			}
		}
		

		
		// PID PoP Tests
		// Get All PID
		if(submit)
		{
			if(TestsPool.testPIDPoPAll(nodes, secret)!=TestStatus.TEST_PASSED)
			{
				System.err.println("[Warning] Servers Process ID retrieval was unsuccessful. Aborting.");
				return;
			}
		}else {
			if(TestsPool.testGetPIDAll(nodes)!=TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
				return;
			}
		}

		// Memory Test
		if(submit)
		{
			if(TestsPool.testMemory(nodes, 512, secret, Integer.parseInt(assignmentID))!=TestStatus.TEST_PASSED)// test memory
			{
				System.err.println("[Error] -Xmx512m was not specified for running the servers.");
				return;
			}
		}
		
		

		// Every listed node must report the full list size as its membership count before any data
		// test runs.
		System.out.println();
		
		// Getting membership count with the number of nodes provided in the list
		if(TestsPool.testGetMembershipCountAll(nodes,nodes.size())!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
			return;
		}
		
		

		resultsList.add(new KVSResultField("Server List", getFileName(nodes)));
		resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));
		
		
		
		/////////////////////////////////
		// Wipeout 
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Checking if Single Server is alive 
		if(TestsPool.testIfSingleServerAlive(nodes.get(0))!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Server node " + nodes.get(0).getHostName() +" is not behaving as expected.");
			System.err.println("[Error] First server is down. Aborting.");
			return;
		}
		
		
		// KVS Single Front-End Functionality Tests 
		Tests.testUtilStartTimer();
		// The first listed node is the only front end for all single-node tests that follow.
		ArrayList<ServerNode> basicTestsNodes = new ArrayList<ServerNode>();
		basicTestsNodes.add(nodes.get(0));

		// Basic PUT and GET with a single front-end
		TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
		// Each failure returns at once, so after the loop the status is always TEST_PASSED. That
		// is the value recorded below.
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{
			System.out.println();
			testPutGet = TestsNewThree.testPutGet(basicTestsNodes, valueLength); 
			System.out.println(testPutGet);
			if(testPutGet != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in single front-end basic put-get. Potentially buggy implementation. Aborting!");
				return;
			}
		}
		// Only the value from the final loop pass is stored, which is TEST_PASSED whenever
		// execution reaches here.
		resultsList.add(new KVSResultField("Single Front Node Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// Basic PUT and GET with Version with a single front-end
		TestStatus testPutGetWithVersion = TestStatus.TEST_UNDECIDED;
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{
			System.out.println();
			testPutGetWithVersion = TestsPool.testPutGetWithVersion(basicTestsNodes.get(0), valueLength);
			System.out.println(testPutGetWithVersion);
			if(testPutGetWithVersion != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in single front-end basic put-get with version. Potentially buggy implementation. Aborting!");
				return;
			}
			
		}
		resultsList.add(new KVSResultField("Single Front Node Double PUT with version", TestUtils.statusToDouble(testPutGetWithVersion)));
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Single-server remove test
		// Put remove get with valid val
		System.out.println();
		TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, 32); 
		System.out.println(testPutGetRemGet);
		if(testPutGetRemGet != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Remove Operation Test Failed. Aborting!");
			return;
		}
		resultsList.add(new KVSResultField("Single Front Node Remove Operation", TestUtils.statusToDouble(testPutGetRemGet)));
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// Put rem rem get with valid val
		System.out.println();
		TestStatus testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, 32); 
		System.out.println(testPutRem);
		resultsList.add(new KVSResultField("Single Front Node Double Remove", TestUtils.statusToDouble(testPutRem)));
		if(testPutRem != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Double Remove Operation Test Failed. Aborting!");
			return;
		}
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// Invalid command, send random raw data to server!
		System.out.println();
		TestStatus invalidCommand = TestsTwo.testInvalidCommand(basicTestsNodes); 
		System.out.println(invalidCommand);
		resultsList.add(new KVSResultField("Single Front Node Invalid Command", TestUtils.statusToDouble(invalidCommand)));
		if(invalidCommand != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Invalid Command Test Failed. Aborting!");
			return;
		}
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// At most once policy
		System.out.println();
		TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(basicTestsNodes); 
		System.out.println(statusAtMostOnce);
		resultsList.add(new KVSResultField("Single Front Node (At-Most-Once) Policy", TestUtils.statusToDouble(statusAtMostOnce)));
		if(statusAtMostOnce != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		
		// At most once policy Full Test
		System.out.println();
		TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes); 
		System.out.println(statusAtMostOnceAdvanced);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test", TestUtils.statusToDouble(statusAtMostOnceAdvanced)));
		if(statusAtMostOnceAdvanced != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
			return;
		}

		System.out.println();
		// This result adds no field to resultsList. It still aborts on failure.
		TestStatus statusAtMostOncePuts = TestsPool.testAtMostOncePolicyPuts(basicTestsNodes); 
		System.out.println(statusAtMostOncePuts);
		if(statusAtMostOncePuts != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// Invalid Key Tests 
		System.out.println();
		TestStatus invalidKey = TestsPool.testInvalidKey(basicTestsNodes, INVALID_KEY_LENGTH); 
		System.out.println(invalidKey);
		resultsList.add(new KVSResultField("Single Front Node Invalid Key Test", TestUtils.statusToDouble(invalidKey)));
		if(invalidKey != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Invalid Key Test Failed. Aborting!");
			return;
		}
		
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// Invalid Value Tests 
		System.out.println();
		TestStatus invalidValue = TestsPool.testInvalidValue(basicTestsNodes, INVALID_VALUE_LENGTH); 
		System.out.println(invalidValue);
		resultsList.add(new KVSResultField("Single Front Node Invalid Value Test", TestUtils.statusToDouble(invalidValue)));
		if(invalidValue != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Invalid Value Test Failed. Aborting!");
			return;
		}
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// Multi Client Crash Test with Same ID, 
		System.out.println();
		// This status is recorded but not checked, so a failure here does not abort the run.
		TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(basicTestsNodes); 
		System.out.println(multiClientCrash);
		resultsList.add(new KVSResultField("Single Front Node Multi-Client Crash", TestUtils.statusToDouble(multiClientCrash)));
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		
		Tests.testUtilElapsedTime();
		
		
		// Distributed Basic tests, Randomly Select Front End 
		Tests.testUtilStartTimer();
		// Starts as TEST_PASSED, so the recorded value after the loop is always a pass.
		TestStatus testBasic = TestStatus.TEST_PASSED;
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{
			testBasic = TestsPool.testDistributedBasic(nodes, valueLength); 
			System.out.println(testBasic);
			if(testBasic != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in first basic distributed tests. Potentially buggy implementation. Aborting!");
				return;
			}
		}
		resultsList.add(new KVSResultField("Stage 1 Random Front-End Basic", TestUtils.statusToDouble(testBasic)));
		Tests.testUtilElapsedTime();

		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// The pause lets the server cache expire before the next test reuses the store.
		System.out.println("[Info] Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// Performance Tests
		Tests.testUtilStartTimer();
		TestsPool.testScanDistributedDeployment(nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, MAX_TEST_TIME_MS, resultsList);
		Tests.testUtilElapsedTime();
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		System.out.println("[Info] Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
		for(int clients: CLIENT_TYPES)
		{			
			Tests.testUtilStartTimer();
			// A fresh stats object per client count keeps each run's aggregates separate.
			KVSTestStats testStats = new KVSTestStats(); // COLLECTS CLIENT THREAD STATS AND MAINTAINS THEM HERE
			// Client counts of 256 and above are skipped when excluded
			if (clients < 256 || !exclude256clients)
			{
				// loadavg is sampled only for 32 or more clients. The 1-client run records "NA".
				TestStatus status1 = TestsPool.testDistributedPerformanceTimed(nodes,clients,testStats,MAX_TEST_TIME_MS);
				System.out.println(status1);
				String s1= "NA";
				if(clients >= 32)
				{
					s1 = OSUtils.loadavg();	
				}
				
				if(testStats.getResponseCount()!=0)
				{
					// After collecting all the stats across threads, print aggregate stats here
					testStats.printAggregateSummaryStats(resultsList,"Stage 1 Random Front-End",s1);
				} else {
					System.err.println("[Warning] No response statistics collected!");
				}
				if(status1 != TestStatus.TEST_PASSED)
				{
					System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " +clients);
					return;
				}
				if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
				{
					System.err.println("[Error] Unsuccessful wipeout. Aborting.");
					return;
				}
				Tests.testUtilElapsedTime();
				System.out.println("[Info] Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
				TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
			}
		}
		//
		// Stage 1 Suspend Test
		//
		int numRequiredNodes = 0; 
		int suspendStepCount = 0;
		// In submit mode a local deployment cannot run the suspend stages. The run stops here,
		// before any suspend.
		if(submit == true && ServerNode.ServersAreLocal(nodes))
		{
			System.out.println("[Error] Unable to continue to the suspend test. Aborting!");
			System.out.println("The test can only continue if: ");
			System.out.println("a) You are running in submit mode with your secret code using a non-PlanetLab/non-local deployment");
			System.out.println("b) You are running in test mode with your secret code using a non-PlanetLab deployment");
			System.out.println("c) You are running in test mode using a local deployment");
			return;
		}
		String stage;
		// Submit mode has already rejected excludeSuspendTests, so in submit mode this block
		// always runs.
		if(excludeSuspendTests == false || submit == true)
		{
			stage = "0";// First
			int stage_0_keyOffset = 0;
			// Generate data and do initial store load
			ArrayList<StoredDataItem> stage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
			Tests.testUtilStartTimer();
			// Stage 0 loads 40,000 items with values of 1 to 1000 bytes through 64 concurrent
			// clients. The same data is verified again in stages 1 and 2b.
			TestStatus stage_0_status= TestsPool.testNewConcurrentStoreLoad(stage_0_data, nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, stage_0_keyOffset, resultsList);
			System.out.println(stage_0_status);
			if(stage_0_status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();
			
			// Stage 1 Suspend Nodes and do verify with all data
			stage = "1";
			int stage_1_keyOffset = 0;
			
			System.out.println();
			System.out.println("[Info] Preparing for Stage 1 of the Suspend Test");
			int SUSPEND_STEPS = 3;
			// MIN and MAX are both 9, so the draw always yields 9.
			int STAGE_1_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_1_SUSPEND_NODE_MIN, STAGE_1_SUSPEND_NODE_MAX + 1);
			resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(STAGE_1_SUSPEND_NODE_COUNT)));
			System.out.println("[Info] To suspend " +STAGE_1_SUSPEND_NODE_COUNT + " node(s) in Stage 1.");
			// 9 suspended plus at least one alive gives 10 required nodes.
			numRequiredNodes = STAGE_1_SUSPEND_NODE_COUNT + 1;// at least 1 node must be alive
			if(nodes.size() < numRequiredNodes)
			{
				System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
				return;
			}
			ArrayList<ServerNode> stage_1_dead_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> stage_1_alive_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> tempList = new ArrayList<ServerNode>(nodes);
			Collections.shuffle(tempList);// Make random to prevent potentially correlated failure
			for(suspendStepCount = 0; suspendStepCount < SUSPEND_STEPS; suspendStepCount++)
			{
				ArrayList<ServerNode> step_alive_nodes = new ArrayList<ServerNode>();
				ArrayList<ServerNode> step_dead_nodes = new ArrayList<ServerNode>();
				
				// Step k starts at index k*9/3 and suspends 9/3 = 3 nodes, so the steps take
				// shuffled indices 0-2, 3-5 and 6-8 with no overlap. Integer division drops any
				// remainder: a count of 10 would still suspend only 3 per step, 9 in total. Keep
				// the count a multiple of SUSPEND_STEPS.
				int suspendedNodes = 0;
				// Be sure to make the portions disjoint 
				for(int i = suspendStepCount *STAGE_1_SUSPEND_NODE_COUNT/SUSPEND_STEPS; i < tempList.size(); i++)
				{
					if(suspendedNodes < STAGE_1_SUSPEND_NODE_COUNT/SUSPEND_STEPS)// one share of the nodes is suspended per step
					{
						ServerNode node= tempList.get(i);
						stage_1_dead_nodes.add(node);
						step_dead_nodes.add(node);
						suspendedNodes++;
						System.out.println("[Info] Will suspend " +node);
					}else {
						ServerNode node= tempList.get(i);
						step_alive_nodes.add(node);
						System.out.println("[Info] Will keep alive " +node);
					}
				}
				
				// Suspend this step's nodes
				TestsPool.testSuspendList(step_dead_nodes, secret);
				
				System.out.println("Waiting 60 seconds after suspending nodes");
				Tests.pause(60);
				System.out.println("[Info] Stage " + stage+" Scenario: Alive Nodes: " +step_alive_nodes.size() +". Dead Nodes: " +stage_1_dead_nodes.size());
				
				// Only the last step's alive list is kept: tempList indices 9 to the end, 31 nodes
				// with 40 servers. This index must equal SUSPEND_STEPS - 1. Earlier steps' alive
				// lists leave out the nodes before their start index.
				if(suspendStepCount == 2)
				{
					stage_1_alive_nodes = step_alive_nodes;
				}
			}
			
			Tests.testUtilStartTimer();
			// Expected share of stage 0 keys still reachable. With 40 nodes: 31*100/(31+9) =
			// 77.5%. The minimum passed on is 0.5 * 77.5 = 38.75%.
			double stage_1_expected_key_retrieval_percent = (double)(stage_1_alive_nodes.size()*100.0)/(double)(stage_1_alive_nodes.size() + stage_1_dead_nodes.size());
			// Stage 1 verifies stage 0 data against alive and dead sets. The minimum success
			// percent is the ratio times the expected percent.
			TestStatus stage_1_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_1_alive_nodes, stage_1_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_1_keyOffset, STAGE_1_MAX_GET_PERCENT_TIMEOUT, STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO *stage_1_expected_key_retrieval_percent, stage_1_expected_key_retrieval_percent, resultsList);
			System.out.println(stage_1_status);
			if(stage_1_status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Suspend/Resume test failed at Stage " +stage +". Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();
			

			//Resume Stage 2a
			stage = "2a";
			// Stage 2 items use key offsets starting after the 40,000 stage 0 items.
			int stage_2_keyOffset=0 + stage_0_data.size();
			// Resumes between 1 and 9 nodes, never more than stage 1 suspended.
			int STAGE_2_RESUME_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_2_RESUME_NODE_MIN, STAGE_1_SUSPEND_NODE_COUNT + 1);
			
			resultsList.add(new KVSResultField("Stage 2 Resumed Node Count", Integer.toString(STAGE_2_RESUME_NODE_COUNT)));
			
			System.out.println();
			System.out.println("[Info] Preparing for Stage 2a of the Suspend/Resume Test");
			
			System.out.println("[Info] Stage " + stage+" Scenario: Alive Nodes: " +stage_1_alive_nodes.size() +". Dead Nodes: " +stage_1_dead_nodes.size());
			
			// Store new data on the alive nodes only
			ArrayList<StoredDataItem> stage_2_data = TestsPool.generateRandomData(CAPACITY_INPUT_STAGE_2, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
			Tests.testUtilStartTimer();
			TestStatus stage_2a_status= TestsPool.testNewConcurrentStoreLoad(stage_2_data, stage_1_alive_nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, stage_2_keyOffset, resultsList);
			System.out.println(stage_2a_status);
			if(stage_2a_status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();
			//Resume Stage 2b 
			System.out.println();
			System.out.println("[Info] Preparing for Stage 2b of the Suspend/Resume Test");
			System.out.println("[Info] To resume " +STAGE_2_RESUME_NODE_COUNT + " node(s) in Stage " +stage +".");
			
			// Shuffling in place reorders stage_1_alive_nodes. stage_2_alive_nodes is built later
			// by appending it.
			Collections.shuffle(stage_1_alive_nodes);
			Collections.shuffle(stage_1_dead_nodes);
			
			ArrayList<ServerNode> stage_2_dead_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> stage_2_alive_nodes = new ArrayList<ServerNode>();

			// After the shuffle, the first STAGE_2_RESUME_NODE_COUNT dead nodes are resumed and
			// the rest stay suspended.
			for(int i=0;i<stage_1_dead_nodes.size();i++)
			{
				ServerNode node =stage_1_dead_nodes.get(i);
				
				if(i < STAGE_2_RESUME_NODE_COUNT)
				{
					System.out.println("[Info] Will resume " +node);
					stage_2_alive_nodes.add(node);
				}else {
					System.out.println("[Info] Will keep suspended " +node);
					stage_2_dead_nodes.add(node);
				}
			}
			
			stage = "2b";
			
			// Resume the selected nodes
			TestsPool.testResumeList(stage_2_alive_nodes, secret);
			
			System.out.println("Waiting 60 seconds after resuming nodes");
			Tests.pause(60);
			
			stage_2_alive_nodes.addAll(stage_1_alive_nodes);// Careful not to modify stage_1_alive list
			System.out.println("[Info] Stage " + stage+" Scenario: Alive Nodes: " +stage_2_alive_nodes.size() +". Dead Nodes: " +stage_2_dead_nodes.size());
			
			
			Tests.testUtilStartTimer();
			// Example: resuming 4 of 9 gives 35 alive and 5 dead, so 35*100/40 = 87.5% expected
			// and 43.75% minimum.
			double stage_2b_expected_key_retrieval_percent = (double)(stage_2_alive_nodes.size()*100.0)/(double)(stage_2_alive_nodes.size() + stage_2_dead_nodes.size());
			TestStatus stage_2b_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_2_alive_nodes, stage_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_1_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO *stage_2b_expected_key_retrieval_percent, stage_2b_expected_key_retrieval_percent, resultsList);
			System.out.println(stage_2b_status);
			if(stage_2b_status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Suspend/Resume test failed at Stage " +stage +". Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();
			
			// In Stage 2c, verify the data stored in stage 2a, now including the resumed nodes
			stage = "2c";
			
			System.out.println();
			System.out.println("[Info] Preparing for Stage 2c of the Suspend/Resume Test");
			
			System.out.println("[Info] Stage " + stage+" Scenario: Alive Nodes: " +stage_2_alive_nodes.size() +". Dead Nodes: " +stage_2_dead_nodes.size());
			
			Tests.testUtilStartTimer();
			double stage_2c_expected_key_retrieval_percent = 100;
			// Stage 2a data was written only while the alive set was up. It is checked against the
			// current sets with fixed thresholds of 50 and 100.
			TestStatus stage_2c_status = TestsPool.testNewSuspendVerify(stage, stage_2_data, stage_2_alive_nodes, stage_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_2_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, 50, 100, resultsList);
			System.out.println(stage_2c_status);
			if(stage_2c_status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Suspend/Resume test failed at Stage " +stage +". Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();
			
			// These are aliases of the stage 2 lists, not copies.
			ArrayList<ServerNode> stage_last_alive_nodes = stage_2_alive_nodes;
			ArrayList<ServerNode> stage_last_dead_nodes = stage_2_dead_nodes;
			
			Tests.testUtilStartTimer();
			
			// Only alive nodes are wiped, since suspended ones cannot answer.
			if(TestsPool.testWipeoutAll(stage_last_alive_nodes)!=TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}
			
			Tests.testUtilElapsedTime();
			
			System.out.println("Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
			
			System.out.println();
			// The count expected is the number of alive nodes. Suspended nodes must have left
			// membership by the end of the pause.
			Tests.testUtilStartTimer();
			// Membership count must match the number of nodes alive
			if(TestsPool.testGetMembershipCountAll(stage_last_alive_nodes, stage_last_alive_nodes.size()) != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
				return;
			}
			

			Tests.testUtilElapsedTime();
			Tests.testUtilStartTimer();
			
			
			
			// Distributed Basic tests, Randomly Select Front End 
			testBasic = TestStatus.TEST_PASSED;
			for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
			{
				testBasic = TestsPool.testDistributedBasic(stage_last_alive_nodes, valueLength); 
				System.out.println(testBasic);
				if(testBasic != TestStatus.TEST_PASSED)
				{
					System.err.println("[Error] Failed in second basic distributed tests. Potentially buggy implementation. Aborting!");
					return;
				}
			}
			resultsList.add(new KVSResultField("Stage 2 Random Front-End Basic", TestUtils.statusToDouble(testBasic)));
			Tests.testUtilElapsedTime();

			// WIPEOUT
			if(TestsPool.testWipeoutAll(stage_last_alive_nodes)!=TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}
			for(int clients: CLIENT_TYPES)
			{			
				Tests.testUtilStartTimer();
				KVSTestStats testStats = new KVSTestStats(); // COLLECTS CLIENT THREAD STATS AND MAINTAINS THEM HERE
				// Same as clients >= 256 && exclude256clients. With CLIENT_TYPES this skips 512
				// and 1024 only when excluded.
				if (clients >= 256 && (clients < 256 || exclude256clients))
				{
					// The 256 client count test is excluded
					System.out.println("[Info] Skipping Distributed Performance Test for "+clients +" clients.");
				} else {
					TestStatus status1 = TestsPool.testDistributedPerformanceTimed(stage_last_alive_nodes,clients,testStats,MAX_TEST_TIME_MS);
					System.out.println(status1);
					String s1= "NA";
					if(clients >= 32)
					{
						s1 = OSUtils.loadavg();	
					}
					
					if(testStats.getResponseCount()!=0)
					{
						// After collecting all the stats across threads, print aggregate stats here
						testStats.printAggregateSummaryStats(resultsList,"Stage 2 Random Front-End",s1);
					} else {
						System.err.println("[Error] No response statistics collected!");
					}
					// Unlike the stage 1 loop, a failed run here is only reported. The loop then
					// continues with wipeout and the next client count.
					if(status1 != TestStatus.TEST_PASSED)
					{
						System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " +clients);
					}
					if(TestsPool.testWipeoutAll(stage_last_alive_nodes)!=TestStatus.TEST_PASSED)
					{
						System.err.println("[Error] Unsuccessful wipeout. Aborting.");
						return;
					}
					Tests.testUtilElapsedTime();
					System.out.println("[Info] Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
					TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
				}
			}
			
			//distributed shutdown test
			System.out.println();
			// Runs against the nodes still suspended after stage 2b.
			TestStatus shutdown = TestsPool.testIfAllDead(stage_last_dead_nodes);
			resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured", TestUtils.statusToDouble(shutdown)));
			if(shutdown != TestStatus.TEST_PASSED)
			{
				System.out.println("[Error] Server is still up after being issued shutdown command!");
				return;
			}
			

			
			// Resume any nodes that are still suspended
			if(stage_last_dead_nodes.size() != 0)
			{
				// When all 9 nodes were resumed in stage 2, the list is empty and the 60-second
				// wait is skipped.
				TestsPool.testResumeList(stage_last_dead_nodes, secret);
				
				System.out.println("Waiting 60 seconds after resuming nodes");
				Tests.pause(60);
			}
		}

		// Runs for every node, including those just resumed, so stage 3 starts from an empty
		// store. In test mode with suspend tests excluded, this follows the stage 1 performance
		// loop directly.
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		////////////////////////////////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////////////////////////////////
		/// Sequentially Consistency Test 
		
		// Stage 3 Sequential consistency and suspend test 
		String seqConStageBaseName = "3";// First part
		int seqConStage_3_keyOffset = 0;
		// Generate data and do initial store load
		ArrayList<StoredDataItem> seqConStage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
		Tests.testUtilStartTimer();
		TestStatus seqConStage_3_status= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_0_data, nodes, seqConStageBaseName +" Phase 1", CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 0, resultsList);
		System.out.println(seqConStage_3_status);
		if(seqConStage_3_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Stage 3 phase 1 Concurrent Store/Load Failed. Aborting.");
			return;// Exit test 
		}
		Tests.testUtilElapsedTime();

		// Stage 3 phase 1: update values while suspending and then resuming nodes
		
		System.out.println();
		System.out.println("[Info] Preparing for the sequential consistency Test (Stage 3, Phase 1)");
		// MIN and MAX are both 4, so phase 1 always suspends 4 nodes.
		int STAGE_3_PHASE_1_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_3_PHASE_1_SUSPEND_NODE_MIN, STAGE_3_PHASE_1_SUSPEND_NODE_MAX + 1);
		
		resultsList.add(new KVSResultField("Sequential consistency test phase 1 Suspend Node Count", Integer.toString(STAGE_3_PHASE_1_SUSPEND_NODE_COUNT)));
		
		System.out.println("[Info] To suspend " +STAGE_3_PHASE_1_SUSPEND_NODE_COUNT + " total node(s) in sequential consistency test.");
		numRequiredNodes = STAGE_3_PHASE_1_SUSPEND_NODE_COUNT + 1;// must have at least 1 node alive
		if(nodes.size() < numRequiredNodes)
		{
			System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
			return;// Exit test 
		}
		
		ArrayList<ServerNode> stage_3_phase_1_dead_nodes = new ArrayList<ServerNode>();
		ArrayList<ServerNode> stage_3_phase_1_templist = new ArrayList<ServerNode>(nodes);
		Collections.shuffle(stage_3_phase_1_templist);
		
		// Lower-case letters used to name each step, e.g. "3a".
		char [] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase().toCharArray();
		
		// Suspend nodes in steps, then resume them in steps
		boolean suspendDone = false;
		// Starts as a copy of every node. It is replaced by the step's alive list after each
		// suspend step.
		ArrayList<ServerNode> stage_3_phase_1_alive_nodes = new ArrayList<ServerNode>(stage_3_phase_1_templist);// Set all as alive to start with 
		for(suspendStepCount = 0; suspendStepCount < STAGE_3_PHASE_1_SUSPEND_STEPS*2; suspendStepCount++)
		{
			ArrayList<ServerNode> step_alive_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> step_dead_nodes = new ArrayList<ServerNode>();
			String seqConStepName=seqConStageBaseName + letters[suspendStepCount];
			// Values for the returned indexes are regenerated in seqConStage_0_data. Only those
			// items are stored again in this step.
			int [] updatedItemsIndexes= TestsPool.regenerateValues(seqConStage_0_data, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX, CAPACITY_INPUT_STAGE_2, suspendStepCount);
			Tests.testUtilStartTimer();
			// Writes go only to nodes alive before this step's membership change. The second
			// success-percent argument is 10.0 here, not 90.
			TestStatus seqConStepPutStatus= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_0_data, updatedItemsIndexes, stage_3_phase_1_alive_nodes, seqConStepName, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 10.0, 0, resultsList);
			System.out.println(seqConStepPutStatus);
			if(seqConStepPutStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Stage 3, step " +suspendStepCount +" Concurrent Store/Load Failed. Aborting.");
				return;// Exit test 
			}
			Tests.testUtilElapsedTime();

			int suspendedNodes= 0;
			// The loop runs STEPS*2 = 4 iterations. Iterations 0 and 1 suspend 2 nodes each. At
			// iteration 2 the dead list reaches 4, so iterations 2 and 3 resume 2 nodes each. The
			// check runs after the store and before the membership change, so each step's updates
			// are written to the alive set before it changes.
			if(stage_3_phase_1_dead_nodes.size() == STAGE_3_PHASE_1_SUSPEND_NODE_COUNT)
			{
				suspendDone= true;
				Collections.shuffle(stage_3_phase_1_dead_nodes);
			}
			
			if(!suspendDone)
			{
				// Start offsets are 0*4/2 = 0 and 1*4/2 = 2, so the two suspend steps take
				// shuffled indices 0-1 and 2-3.
				for(int i = suspendStepCount *STAGE_3_PHASE_1_SUSPEND_NODE_COUNT/STAGE_3_PHASE_1_SUSPEND_STEPS; i < stage_3_phase_1_templist.size(); i++)// Start at index offset
				{
					if(suspendedNodes < STAGE_3_PHASE_1_SUSPEND_NODE_COUNT/STAGE_3_PHASE_1_SUSPEND_STEPS)// one share of the nodes is suspended per step
					{
						ServerNode node= stage_3_phase_1_templist.get(i);
						stage_3_phase_1_dead_nodes.add(node);
						step_dead_nodes.add(node);
						suspendedNodes++;
						System.out.println("[Info] Will suspend " +node);
					}else {
						ServerNode node= stage_3_phase_1_templist.get(i);
						step_alive_nodes.add(node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_1_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +String.valueOf(stage_3_phase_1_dead_nodes.get(sn))+ " was already suspended");
				}
				// Suspend nodes 
				TestsPool.testSuspendList(step_dead_nodes, secret);
				stage_3_phase_1_alive_nodes = step_alive_nodes;

				System.out.println("Waiting 60 seconds after suspending nodes");
				Tests.pause(60);
				System.out.println("[Info] Stage " + seqConStageBaseName+" Scenario: Alive Nodes: " +stage_3_phase_1_alive_nodes.size() +". Dead Nodes: " +stage_3_phase_1_dead_nodes.size());

			} else {
				// Resume one share of the suspended nodes
				int resumedNodes= 0;
				// Takes the first 4/2 = 2 entries of the shuffled dead list.
				for(int i = 0; i < stage_3_phase_1_dead_nodes.size(); i++)
				{
					if(resumedNodes < STAGE_3_PHASE_1_SUSPEND_NODE_COUNT/STAGE_3_PHASE_1_SUSPEND_STEPS)
					{
						ServerNode node= stage_3_phase_1_dead_nodes.get(i);
						// Resumed nodes are appended in place to the current alive list.
						stage_3_phase_1_alive_nodes.add(node);
						step_dead_nodes.add(node);
						resumedNodes++;
						System.out.println("[Info] Will resume " +node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_1_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +String.valueOf(stage_3_phase_1_dead_nodes.get(sn))+ " was already suspended");
				}
				// Resume nodes 
				TestsPool.testResumeList(step_dead_nodes, secret);
				// Removal comes after the resume call, so the dead list still holds these nodes
				// while they are being resumed.
				for(ServerNode deadNode: step_dead_nodes)
				{
					stage_3_phase_1_dead_nodes.remove(deadNode);
				}
				System.out.println("Waiting 60 seconds after resuming nodes");
				Tests.pause(60);
				System.out.println("[Info] Stage " + seqConStepName+" Scenario: Alive Nodes: " +stage_3_phase_1_alive_nodes.size() +". Dead Nodes: " +stage_3_phase_1_dead_nodes.size());
			} 
			Tests.testUtilElapsedTime();
			
			// Test with all seq data verify 
			TestStatus seqConsistencyTestStatus = TestsPool.verifySeqConsistency(seqConStage_0_data, stage_3_phase_1_alive_nodes, stage_3_phase_1_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, 0, seqConStepName, STAGE_3_MAX_GET_PERCENT_TIMEOUT, resultsList);
			// Checks all phase 1 data against the sets as they stand after this step's suspend or
			// resume.
			System.out.print(seqConsistencyTestStatus);
			if(seqConsistencyTestStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Sequential consistency test for stage "+ seqConStepName +" failed.");
				return;// Exit test 
			}
		} // End first suspend set
		System.out.println();
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// 2nd round of sequential consistency suspend with a new set of data 
		ArrayList<StoredDataItem> seqConStage_1_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
		Tests.testUtilStartTimer();
		TestStatus seqConStage_3_phase_2_status= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_1_data, nodes, seqConStageBaseName +" Phase 2", CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 0, resultsList);
		System.out.println(seqConStage_3_phase_2_status);
		if(seqConStage_3_phase_2_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Stage 3 phase 2 Concurrent Store/Load Failed. Aborting.");
			return;// Exit test 
		}
		
		// Stage 3 phase 2: update values while suspending and then resuming nodes
		
		System.out.println();
		System.out.println("[Info] Preparing for the sequential consistency Test (Stage 3, Phase 2)");
		int STAGE_3_PHASE_2_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_3_PHASE_2_SUSPEND_NODE_MIN, STAGE_3_PHASE_2_SUSPEND_NODE_MAX + 1);
		
		resultsList.add(new KVSResultField("Sequential consistency test phase 2 Suspend Node Count", Integer.toString(STAGE_3_PHASE_2_SUSPEND_NODE_COUNT)));
		
		System.out.println("[Info] To suspend " +STAGE_3_PHASE_2_SUSPEND_NODE_COUNT + " total node(s) in sequential consistency test.");
		numRequiredNodes = STAGE_3_PHASE_2_SUSPEND_NODE_COUNT + 1;// must have at least 1 node alive
		if(nodes.size() < numRequiredNodes)
		{
			System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
			return;// Exit test 
		}
		
		ArrayList<ServerNode> stage_3_phase_2_dead_nodes = new ArrayList<ServerNode>();
		ArrayList<ServerNode> stage_3_phase_2_templist = new ArrayList<ServerNode>(nodes);
		Collections.shuffle(stage_3_phase_2_templist);
		
		// Suspend nodes in steps, then resume them in steps
		suspendDone = false;
		ArrayList<ServerNode> stage_3_phase_2_alive_nodes = new ArrayList<ServerNode>(stage_3_phase_2_templist);// Set all as alive to start with 
		// Same four-step suspend/resume pattern as phase 1, on fresh data and a fresh shuffle. It
		// waits 30 seconds instead of 60.
		for(suspendStepCount = 0; suspendStepCount < STAGE_3_PHASE_2_SUSPEND_STEPS*2; suspendStepCount++)
		{
			ArrayList<ServerNode> step_alive_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> step_dead_nodes = new ArrayList<ServerNode>();
			// The offset of 4 makes phase 2 name its steps "3e".."3h", after phase 1's "3a".."3d".
			// This works only because the phase 1 node count equals its iteration count (4). The
			// index must stay below 26.
			String seqConStepName=seqConStageBaseName + letters[suspendStepCount + STAGE_3_PHASE_1_SUSPEND_NODE_COUNT];
			int [] updatedItemsIndexes= TestsPool.regenerateValues(seqConStage_1_data, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX, CAPACITY_INPUT_STAGE_2, suspendStepCount);
			Tests.testUtilStartTimer();
			TestStatus seqConStepPutStatus= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_1_data, updatedItemsIndexes, stage_3_phase_2_alive_nodes, seqConStepName, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 10.0, 0, resultsList);
			System.out.println(seqConStepPutStatus);
			if(seqConStepPutStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Stage 3, step " +suspendStepCount +" Concurrent Store/Load Failed. Aborting.");
				return;// Exit test 
			}
			Tests.testUtilElapsedTime();

			int suspendedNodes= 0;
			if(stage_3_phase_2_dead_nodes.size() == STAGE_3_PHASE_2_SUSPEND_NODE_COUNT)
			{
				suspendDone= true;
				Collections.shuffle(stage_3_phase_2_dead_nodes);
			}
			
			if(!suspendDone)
			{
				for(int i = suspendStepCount *STAGE_3_PHASE_2_SUSPEND_NODE_COUNT/STAGE_3_PHASE_2_SUSPEND_STEPS; i < stage_3_phase_2_templist.size(); i++)// Start at index offset
				{
					if(suspendedNodes < STAGE_3_PHASE_2_SUSPEND_NODE_COUNT/STAGE_3_PHASE_2_SUSPEND_STEPS)// one share of the nodes is suspended per step
					{
						ServerNode node= stage_3_phase_2_templist.get(i);
						stage_3_phase_2_dead_nodes.add(node);
						step_dead_nodes.add(node);
						suspendedNodes++;
						System.out.println("[Info] Will suspend " +node);
					}else {
						ServerNode node= stage_3_phase_2_templist.get(i);
						step_alive_nodes.add(node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_2_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +String.valueOf(stage_3_phase_2_dead_nodes.get(sn))+ " was already suspended");
				}
				// Suspend nodes 
				TestsPool.testSuspendList(step_dead_nodes, secret);
				stage_3_phase_2_alive_nodes = step_alive_nodes;

				System.out.println("Waiting 30 seconds after suspending nodes");
				Tests.pause(STAGE_3_PHASE_2_SUSPEND_RESUME_PAUSE_TIME_SECONDS);
				System.out.println("[Info] Stage " + seqConStageBaseName+" Scenario: Alive Nodes: " +stage_3_phase_2_alive_nodes.size() +". Dead Nodes: " +stage_3_phase_2_dead_nodes.size());

			} else {
				// Resume one share of the suspended nodes
				int resumedNodes= 0;
				for(int i = 0; i < stage_3_phase_2_dead_nodes.size(); i++)
				{
					if(resumedNodes < STAGE_3_PHASE_2_SUSPEND_NODE_COUNT/STAGE_3_PHASE_2_SUSPEND_STEPS)
					{
						ServerNode node= stage_3_phase_2_dead_nodes.get(i);
						stage_3_phase_2_alive_nodes.add(node);
						step_dead_nodes.add(node);
						resumedNodes++;
						System.out.println("[Info] Will resume " +node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_2_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +String.valueOf(stage_3_phase_2_dead_nodes.get(sn))+ " was already suspended");
				}
				// Resume nodes 
				TestsPool.testResumeList(step_dead_nodes, secret);
				for(ServerNode deadNode: step_dead_nodes)
				{
					stage_3_phase_2_dead_nodes.remove(deadNode);
				}
				System.out.println("Waiting 30 seconds after resuming nodes");
				Tests.pause(STAGE_3_PHASE_2_SUSPEND_RESUME_PAUSE_TIME_SECONDS);
				System.out.println("[Info] Stage " + seqConStepName+" Scenario: Alive Nodes: " +stage_3_phase_2_alive_nodes.size() +". Dead Nodes: " +stage_3_phase_2_dead_nodes.size());
			} 
			Tests.testUtilElapsedTime();
			
			// No checks
			TestStatus seqConsistencyTestStatus = TestsPool.verifySeqConsistencyNoChecks(seqConStage_1_data, stage_3_phase_2_alive_nodes, stage_3_phase_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, 0, seqConStepName, STAGE_3_MAX_GET_PERCENT_TIMEOUT, resultsList);
			// Uses the no-checks verify variant for every phase 2 step.
			System.out.print(seqConsistencyTestStatus);
			if(seqConsistencyTestStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Sequential consistency test for stage "+ seqConStepName +" failed.");
				return;// Exit test 
			}
		} // End second suspend set
		System.out.println();
		
		// After four phase 2 iterations, 4 nodes were suspended and 2+2 resumed, so this list is
		// normally empty here.
		if(stage_3_phase_2_dead_nodes.size() != 0)
		{
			System.out.println();
			// Nodes must be running again before the final sequential consistency test, which is
			// given the full node list.
			TestsPool.testResumeList(stage_3_phase_2_dead_nodes, secret);
			System.out.println();
		}
		
		// Final sequential consistency tests
		SequentialConsistency2019.sequentialConsistencyTest(nodes,resultsList,secret);
		
		
		// Finally show the result map output 
		String code = TestUtils.printResultMapSummary(resultsList);
		// The code is computed from the fields collected so far and then added as one more field,
		// which counts toward the 467 total.
		resultsList.add(new KVSResultField("Verification Code", code));
		
		// Check total number of fields before submitting
		System.out.println("[Info] Number of collected result fields: " + resultsList.size());
		// The field count is enforced only in submit mode. In test mode the else branch runs but
		// posts nothing. A surplus of fields makes the printed missing count negative.
		if(resultsList.size()!=TOTAL_NUM_RESULT_FIELDS && submit)
		{
			System.err.println("[Error] There are " + (TOTAL_NUM_RESULT_FIELDS - resultsList.size())+" missing from the results report. Cannot submit results. ");
			System.out.println("[Info] The correct number of results is: " + TOTAL_NUM_RESULT_FIELDS);
			System.out.println("[Info] Please include the log file for this run and make sure to include in the repository shared with the TAs.");
		} else {
			if(submit)
			{
				if(TestDriver.postResultsJSON(secret,resultsList))
				{
					System.out.println("[Info] Results server is up. Secret is valid.");
					System.out.println("[Info] Results successfully submitted.");
				} else {
					System.err.println("[Error] Either the results server is down or secret is invalid.");
					System.err.println("[Error] Failed to submit results!");
				}
			}
		}
		// Printed whether or not results were submitted.
		System.out.println("[Info] Completed A" + assignmentID + " Tests.");
		// Resume any remaining suspended nodes
		if(stage_3_phase_2_dead_nodes.size() != 0)
		{
			System.out.println();
			System.out.println("[TA-Note] Resuming any remaining dead nodes (so you do not have to redeploy your service)!");
			TestsPool.testResumeList(stage_3_phase_2_dead_nodes, secret);
			System.out.println();
		} else {
			System.out.println();
			System.out.println("[Info] All nodes are supposedly resumed (so you do not have to redeploy your service)");
			// With an empty list this call has no nodes to resume.
			TestsPool.testResumeList(stage_3_phase_2_dead_nodes, secret);
			System.out.println();
		}
	}
}
