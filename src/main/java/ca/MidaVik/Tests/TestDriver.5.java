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
	public static final String assignmentID = Integer.toString(11);

	// Runs the full A11 test sequence, from the single front-end checks through the staged
	// suspend/resume and performance tests, and then records and submits the results.
	private static void executeTestsTen(String serversFileName, String secret, boolean submitMode, boolean ExcludePerformance256Clients) throws IOException
	{

		long MAX_TEST_TIME_MS = 60000; // 1 minute

		// Basic Tests Parameters Values

		int[] BASIC_TESTS_VALUE_LENGTHS = { 8, 32, 512, 1024 }; // Mandatory value sizes.

		int VALUE_LENGTH = 32; // In bytes.

		// Performance Testing Parameters Values
		int[] CLIENT_TYPES = new int[] { 1, 16, 256, 512, 1024 };

		int INVALID_KEY_LENGTH = 128;
		int INVALID_VALUE_LENGTH = 12000;

		// Expected number of result fields
		int TOTAL_NUM_RESULT_FIELDS = 281;

		long INSERT_CAPACITY_TEST_TIMER = 1800000; // 30 minutes

		// Min values
		double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90.0;
		int CONCURRENT_LOAD_STORE_CLIENT_COUNT = 64; // same as test client threads

		// Suspend Test Parameters Values
		// 30 min.
		long CRASH_TEST_TIMER = 1800000; // 30 minutes.
		long SUSPEND_TEST_TIMER = 1800000; // 30 minutes.
		long SUSPEND_RESUME_PAUSE_TIME_SECONDS = 60;

		// Capacity/Load Increase Test Parameter Values
		int CAPACITY_INPUT = 40000;
		int CAPACITY_INPUT_STAGE_2 = 20000;

		int CAPACITY_REQ_VALUE_SIZE_MIN = 1;
		int CAPACITY_REQ_VALUE_SIZE_MAX = 1000;

		int EXACT_NODE_COUNT_submit_mode = 40;
		int MIN_NODE_COUNT_test_mode = 30;

		int SUSPEND_STEPS = 6;
		int SUSPEND_NODES_PER_ROUND = 4;

		// Stage 1
		int STAGE_1_SUSPEND_NODE_MIN = 24;
		int STAGE_1_SUSPEND_NODE_MAX = 24;

		// Min values
		double STAGE_1_MAX_GET_PERCENT_TIMEOUT = 10.0;
		double STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;

		// Stage 2
		int STAGE_2_RESUME_NODE_MIN = 24;

		// Min values
		double STAGE_2_MAX_GET_PERCENT_TIMEOUT = 10.0;
		double STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;

		String AMAZON_INSTANCE_TYPE_CLIENT_START = "c";
		String AMAZON_INSTANCE_TYPE_CLIENT_END = ".8xlarge";

		String AMAZON_INSTANCE_TYPE_SERVER_START = "c";
		String AMAZON_INSTANCE_TYPE_SERVER_END = ".8xlarge";
		String AMAZON_IMAGE_TYPE_SERVER = "Ubuntu 22.04";

		String SERVER_NETEM_CONFIG = "delay 5.0ms loss 0.25%";

		// 512 * 1024 * 1024 = 536870912 bytes. The product is computed in int, where it fits, and
		// is then widened to long.
		long memoryLimit = 512 * (1024 * 1024);

		// Retry timeouts used by the request/reply client
		int[] timeoutSequence = new int[] { 40, 80, 160, 240, 480 };
		RRClientAPI.setTimeoutSequence(timeoutSequence);

		TestsConfig.setMinCacheDuration(1);

		System.out.println("[Info] Starting A" + assignmentID + " Tests");
		System.out.println();
		if (submitMode)
		{
			String currentAssignmentClientVersion = "2";
			if (!TestDriver.postClientInfo(assignmentID, currentAssignmentClientVersion, secret))
				return;

			// Performance tests cannot be excluded in submit mode
			if (ExcludePerformance256Clients)
			{
				System.out.println("[Error] Can not exclude performance tests in submit mode!");
				return;
			}
		}

		ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();
		resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));
		resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
		resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

		// Getting and checking the client type
		if (submitMode)
		{
			System.out.println("[Info] Checking if the test client is running on AWS");
			String instanceType = TestUtils.getAWSInstanceType();
			if (instanceType.equals("NA"))
			{
				System.err.println("[Warning] Unable to determine instance type.");
				System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");
			}
			else
			{
				System.out.println("[Info] Detected instance type: " + instanceType);
			}

			System.out.println();

			// An undetected type ("NA") also fails the "c" prefix check, so in submit mode the
			// warning above is always followed by this abort.
			if (!instanceType.startsWith(AMAZON_INSTANCE_TYPE_CLIENT_START) || !instanceType.endsWith(AMAZON_INSTANCE_TYPE_CLIENT_END))
			{
				System.err.println("[Error] Need to run the test client on a " + AMAZON_INSTANCE_TYPE_CLIENT_START + "*" + AMAZON_INSTANCE_TYPE_CLIENT_END + " EC2 instance to be able to submit results!");
				return;
			}

			resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
		}

		// A null list returns without printing anything here.
		ArrayList<ServerNode> nodes = TestUtils.parseNodesList(serversFileName);
		if (nodes == null)
		{
			return;
		}

		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");

		// A secret of "0" skips the SSH check entirely.
		if (!secret.equals("0") && !(TestsPool.testSSH(nodes, secret) == TestStatus.TEST_PASSED))
		{
			System.err.println("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
			return;
		}

		// Ensure servers are using the correct server image type and netem config
		if (submitMode)
		{
			for (ServerNode mNode : nodes)
			{
				// Every node is compared against the first node's host name, so all nodes must
				// share one host.
				if (!nodes.get(0).getHostName().equals(mNode.getHostName()))
				{
					System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
					System.err.println("" + nodes.get(0).getHostName() + " is not equal to " + mNode.getHostName());
					return;
				}
			}

			System.out.println("[Info] Checking server deployment.");
			TestStatus instanceCheck = TestsPool.testCompareInstanceAndNetemA10(nodes.get(0), secret, AMAZON_INSTANCE_TYPE_SERVER_START, AMAZON_INSTANCE_TYPE_SERVER_END, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);
			if (!(instanceCheck == TestStatus.TEST_PASSED))
			{
				System.err.println("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
				return;
			}
		}

		System.out.println();

		// Local deployment check (submit mode only)
		if (submitMode)
		{
			TestStatus localDeploymentTests = TestsPool.testLocalDeployment(memoryLimit, resultsList);

			if (localDeploymentTests != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Local deployment failed. Aborting.");
				System.out.println("[Info] You must have a local deployment of your KVS on 127.0.0.1 (localhost), port 43100 to run in submit mode!");
				return;
			}
		}
		else
		{
			System.out.println("[Info] Skipping tests of local deployment since not running in submit mode.");
		}

		System.out.println();

		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");

		// The 30-node minimum applies in both modes; submit mode then also requires exactly 40.
		if (nodes.size() < MIN_NODE_COUNT_test_mode)
		{
			System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT_test_mode + " nodes to submit the tests.");
			return;
		}

		if (submitMode && (nodes.size() != EXACT_NODE_COUNT_submit_mode))
		{
			System.err.println("[Error] Need to run on exactly " + EXACT_NODE_COUNT_submit_mode + " nodes to submit the tests.");
			return;
		}

		// Check if able to get PID for servers before staring
		if (submitMode)
		{
			// SSH mode
			if (TestsPool.testPIDPoPAll(nodes, secret) != TestStatus.TEST_PASSED)
			{
				System.err.println("[Warning] Servers Process ID retrieval was unsuccessful. Aborting.");
				return;
			}
		}
		else
		{
			if (TestsPool.testGetPIDAll(nodes) != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
				return;
			}
		}

		System.out.println();

		if (TestsPool.testGetMembershipCountAll(nodes, nodes.size()) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
			return;
		}

		resultsList.add(new KVSResultField("Server List", getFileName(nodes)));
		resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		if (TestsPool.testIfSingleServerAlive(nodes.get(0)) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Server node " + nodes.get(0).getHostName() + " is not behaving as expected.");
			System.err.println("[Error] First server is down. Aborting.");
			return;
		}

		// Single node testing

		// Start timer latest run to track execution times
		Tests.testUtilStartTimer();

		ArrayList<ServerNode> basicTestsNodes = new ArrayList<ServerNode>();
		basicTestsNodes.add(nodes.get(0));

		TestStatus testPutGet = TestStatus.TEST_UNDECIDED;

		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{

			System.out.println();

			testPutGet = TestsNewThree.testPutGet(basicTestsNodes, valueLength);
			System.out.println(testPutGet);
			if (testPutGet != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in single front-end basic put-get. Potentially buggy implementation. Aborting!");
				return;
			}
		}

		// testPutGet holds the status of the last value length only. Since any failure returned
		// above, it is always TEST_PASSED here.
		resultsList.add(new KVSResultField("Single Front Node Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		TestStatus testPutGetWithVersion = TestStatus.TEST_UNDECIDED;

		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{
			System.out.println();

			testPutGetWithVersion = TestsPool.testPutGetWithVersion(basicTestsNodes.get(0), valueLength);
			System.out.println(testPutGetWithVersion);
			if (testPutGetWithVersion != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in single front-end basic put-get with version. Potentially buggy implementation. Aborting!");
				return;
			}

		}

		resultsList.add(new KVSResultField("Single Front Node Double PUT with version", TestUtils.statusToDouble(testPutGetWithVersion)));

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, 32);
		System.out.println(testPutGetRemGet);
		if (testPutGetRemGet != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Remove Operation Test Failed. Aborting!");
			return;
		}
		resultsList.add(new KVSResultField("Single Front Node Remove Operation", TestUtils.statusToDouble(testPutGetRemGet)));

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, 32);
		System.out.println(testPutRem);
		// From here on, tests add their result field before checking the status, so a failure is
		// recorded just before the abort.
		resultsList.add(new KVSResultField("Single Front Node Double Remove", TestUtils.statusToDouble(testPutRem)));
		if (testPutRem != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Double Remove Operation Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus invalidCommand = TestsTwo.testInvalidCommand(basicTestsNodes);
		System.out.println(invalidCommand);
		resultsList.add(new KVSResultField("Single Front Node Invalid Command", TestUtils.statusToDouble(invalidCommand)));
		if (invalidCommand != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Invalid Command Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(basicTestsNodes);
		System.out.println(statusAtMostOnce);
		resultsList.add(new KVSResultField("Single Front Node (At-Most-Once) Policy", TestUtils.statusToDouble(statusAtMostOnce)));
		if (statusAtMostOnce != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus statusAtMostOnceEmptyREMs = TestsPool.testAtMostOncePolicyEmptyREMs(basicTestsNodes);
		System.out.println(statusAtMostOnceEmptyREMs);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Empty REMs", TestUtils.statusToDouble(statusAtMostOnceEmptyREMs)));
		if (statusAtMostOnceEmptyREMs != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
		System.out.println(statusAtMostOnceAdvanced);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test", TestUtils.statusToDouble(statusAtMostOnceAdvanced)));
		if (statusAtMostOnceAdvanced != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
			return;
		}

		System.out.println();

		// No wipeout separates this test from the previous one, so it starts on whatever data that
		// test left.
		TestStatus statusAtMostOnceErrorReturnCode = TestsPool.testAtMostOncePolicyErrorReturnCode(basicTestsNodes);
		System.out.println(statusAtMostOnceErrorReturnCode);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Error Return Code", TestUtils.statusToDouble(statusAtMostOnceErrorReturnCode)));
		if (statusAtMostOnceErrorReturnCode != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		// This test adds no result field, so it does not count toward the 281 expected fields.
		TestStatus statusAtMostOncePuts = TestsPool.testAtMostOncePolicyPuts(basicTestsNodes);
		System.out.println(statusAtMostOncePuts);
		if (statusAtMostOncePuts != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus invalidKey = TestsPool.testInvalidKey(basicTestsNodes, INVALID_KEY_LENGTH);
		System.out.println(invalidKey);
		resultsList.add(new KVSResultField("Single Front Node Invalid Key Test", TestUtils.statusToDouble(invalidKey)));
		if (invalidKey != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Invalid Key Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus invalidValue = TestsPool.testInvalidValue(basicTestsNodes, INVALID_VALUE_LENGTH);
		System.out.println(invalidValue);
		resultsList.add(new KVSResultField("Single Front Node Invalid Value Test", TestUtils.statusToDouble(invalidValue)));
		if (invalidValue != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Invalid Value Test Failed. Aborting!");
			return;
		}

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println();

		TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(basicTestsNodes);
		System.out.println(multiClientCrash);
		resultsList.add(new KVSResultField("Single Front Node Multi-Client Crash", TestUtils.statusToDouble(multiClientCrash)));
		// A failed multi-client crash test is recorded but does not abort; the run continues after
		// the wipeout.
		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();
		Tests.testUtilStartTimer();

		// Distributed Testing

		// Run variable sized basic test #1 to ensure that nodes can properly store and retrieve data

		TestStatus testBasic = TestStatus.TEST_PASSED;
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{
			testBasic = TestsPool.testDistributedBasic(nodes, valueLength);
			System.out.println(testBasic);
			if (testBasic != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in first basic distributed tests. Potentially buggy implementation. Aborting!");
				return;
			}
		}

		resultsList.add(new KVSResultField("Stage 1 Random Front-End Basic", TestUtils.statusToDouble(testBasic)));

		Tests.testUtilElapsedTime();

		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// Running performance test on the stage of all nodes are alive to get a baseline on read/write performance
		for (int clients : CLIENT_TYPES)
		{
			Tests.testUtilStartTimer();

			KVSTestStats testStats = new KVSTestStats();

			TestStatus status;

			// This check excludes the tests with 256 or more clients
			if (clients >= 256 && ExcludePerformance256Clients)
			{
				// Exclusion drops 256, 512 and 1024 clients, leaving 1 and 16. It can only take
				// effect in test mode, because submit mode returns earlier when the flag is set.
				continue;
			}

			status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);

			System.out.println(status);

			String uptimeStats = "NA";
			// Of CLIENT_TYPES only 256, 512 and 1024 reach 32, so the 1 and 16 client runs record
			// "NA" as the load average.
			if (clients >= (32))
			{
				// Record the load average for runs with at least 32 clients
				uptimeStats = OSUtils.loadavg();
			}

			// Before defaulting, check if statistics were actually collected
			if (testStats.getResponseCount() != 0)
			{
				// Summary fields are added only when responses arrived. A run with none adds no
				// fields, which later shows up as a result count below 281.
				testStats.printAggregateSummaryStats(resultsList, "Stage 1 Random Front-End", uptimeStats);
			}
			else
			{
				System.err.println("[Warning] No response statistics collected!");
			}

			if (status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
				return;
			}

			if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}

			Tests.testUtilElapsedTime();

			System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
		}

		String stage = "0";

		// Load the initial data set into the service
		int stage_0_keyOffset = 0;

		ArrayList<StoredDataItem> stage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);

		Tests.testUtilStartTimer();

		TestStatus stage_0_status = TestsPool.testNewConcurrentStoreLoad(stage_0_data, nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 0, resultsList);

		System.out.println(stage_0_status);

		if (stage_0_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		// Local deployments cannot continue to the suspend stages in submit mode
		if (submitMode && ServerNode.ServersAreLocal(nodes))
		{
			// Only submit mode stops here for local servers; test mode with local servers
			// continues into the suspend stages.
			System.out.println("[Error] Unable to continue to the suspend test. Aborting!");
			System.out.println("The test can only continue if: ");
			System.out.println("a) You are running in submit mode with your secret code using a non-PlanetLab/non-local deployment");
			System.out.println("b) You are running in test mode with your secret code using a non-PlanetLab deployment");
			System.out.println("c) You are running in test mode using a local deployment");
			return;
		}

		// Sequences of stages 1,2a, 2b, 2c

		stage = "1";

		// Stage 1 verifies the stage 0 data, so its key offset must equal the 0 that stage 0
		// stored with.
		int stage_1_keyOffset = 0;

		System.out.println();
		System.out.println("[Info] Preparing for Stage 1 of the Suspend Test");
		// Stage 1
		// 1a. Choose a random number of nodes to suspend using stage parameter ranges
		int STAGE_1_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_1_SUSPEND_NODE_MIN, STAGE_1_SUSPEND_NODE_MAX + 1);

		// nextInt excludes its upper bound, so adding 1 to the max makes the range inclusive. With
		// min and max both 24, the count is always 24.
		resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(STAGE_1_SUSPEND_NODE_COUNT)));

		System.out.println("[Info] To suspend " + STAGE_1_SUSPEND_NODE_COUNT + " node(s) in Stage " + stage + ".");

		// 1b. Ensure there are enough nodes to run the test
		// 1c. Suspend that number of nodes
		int numRequiredNodes = STAGE_1_SUSPEND_NODE_COUNT + 1;

		// The 24 suspended nodes plus at least one node left alive gives 25.
		if (nodes.size() < numRequiredNodes)
		{
			System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
			return;
		}

		ArrayList<ServerNode> stage_1_dead_nodes = new ArrayList<>();
		ArrayList<ServerNode> stage_1_alive_nodes = new ArrayList<>();

		// Getting a temp shuffled list to choose from
		ArrayList<ServerNode> tempList = new ArrayList<>(nodes);
		// The shuffle works on a copy so that nodes keeps its original order.
		Collections.shuffle(tempList);

		// Iterate over mandatory suspension steps
		for (int suspendStepCount = 0; suspendStepCount < SUSPEND_STEPS; suspendStepCount++)
		{
			// This lists are used to track the intermediate alive lists
			ArrayList<ServerNode> step_alive_nodes = new ArrayList<>();
			ArrayList<ServerNode> step_dead_nodes = new ArrayList<>();

			// Each step suspends STAGE_1_SUSPEND_NODE_COUNT / SUSPEND_STEPS nodes (24 / 6 = 4,
			// integer division). The window for each step starts SUSPEND_NODES_PER_ROUND positions
			// further into the shuffled list. These two numbers must be equal for every chosen
			// node to be suspended exactly once. With 40 nodes, step 0 suspends indices 0-3, step
			// 5 suspends 20-23, and indices 24-39 stay alive. Any remainder left by the division
			// is never suspended.
			int suspendedNodes = 0;
			// Iterate over the list step by step.
			for (int i = suspendStepCount * SUSPEND_NODES_PER_ROUND; i < tempList.size(); i++)
			{
				// Once desired node count is suspended, to stop suspension.
				if (suspendedNodes < STAGE_1_SUSPEND_NODE_COUNT / SUSPEND_STEPS)
				{
					// Get the next node in the list to suspend
					ServerNode node = tempList.get(i);

					// Add it to dead nodes
					stage_1_dead_nodes.add(node);
					step_dead_nodes.add(node);

					// Increase suspended nodes counter to determine when suspension should stop in the round
					suspendedNodes++;

					System.out.println("[Info] Will suspend " + node);
				}
				else
				{
					ServerNode node = tempList.get(i);
					step_alive_nodes.add(node);
					System.out.println("[Info] Will keep alive " + node);
				}
			}

			// Suspend the intermediate dead nodes
			TestsPool.testSuspendList(step_dead_nodes, secret);

			// Pause
			System.out.println("Waiting 60 seconds after suspending nodes");
			Tests.pause(60);

			System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + step_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());

			// Only the last step's alive list is kept. Each later window starts past the nodes
			// suspended in earlier steps, so only the last one excludes all 24 of them.
			if (suspendStepCount == SUSPEND_STEPS - 1)
			{
				// This list is set to use after the loop
				stage_1_alive_nodes = step_alive_nodes;
			}
		}

		Tests.testUtilStartTimer();

		double stage_1_expected_key_retrieval_percent;

		// For 40 nodes, 16 alive and 24 dead give 100 * 16 / 40 = 40.0 percent, and the minimum
		// passed below is 40.0 * 0.5 = 20.0 percent. With 30 nodes, 6 stay alive, giving 20.0 and
		// 10.0.
		stage_1_expected_key_retrieval_percent = 100.0 * (double) stage_1_alive_nodes.size() / (double) (stage_1_alive_nodes.size() + stage_1_dead_nodes.size());

		TestStatus stage_1_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_1_alive_nodes, stage_1_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, stage_1_keyOffset, STAGE_1_MAX_GET_PERCENT_TIMEOUT, stage_1_expected_key_retrieval_percent * STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO, stage_1_expected_key_retrieval_percent, resultsList);

		System.out.println(stage_1_status);

		if (stage_1_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		stage = "2a";

		// Stage 2 keys start where the stage 0 set ends: 0 + 40000 = 40000. Stage 2a stores with
		// this offset and Stage 2c reads with it, so both must use the same value.
		int stage_2_keyOffset = stage_1_keyOffset + stage_0_data.size();

		// Stage 2a
		// 1a. Using parameter range, choose a random number of nodes to resume
		int STAGE_2_RESUME_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_2_RESUME_NODE_MIN, STAGE_1_SUSPEND_NODE_COUNT + 1); // Range is [min,max)

		// The resume count above is drawn from [24, stage 1 count], so it is always 24 here and
		// every suspended node is resumed. nextInt throws IllegalArgumentException if
		// STAGE_2_RESUME_NODE_MIN exceeds the stage 1 suspend count.
		resultsList.add(new KVSResultField("Stage 2 Resumed Node Count", Integer.toString(STAGE_2_RESUME_NODE_COUNT)));

		System.out.println();
		System.out.println("[Info] Preparing for Stage 2a of the Suspend/Resume Test");

		System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_1_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());

		ArrayList<StoredDataItem> stage_2_data = TestsPool.generateRandomData(CAPACITY_INPUT_STAGE_2, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);

		Tests.testUtilStartTimer();

		// Stage 2a stores the new 20000 items while nodes are still suspended, using only the
		// Stage 1 alive nodes as front ends.
		TestStatus stage_2a_status = TestsPool.testNewConcurrentStoreLoad(stage_2_data, stage_1_alive_nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, stage_2_keyOffset, resultsList);

		System.out.println(stage_2a_status);

		if (stage_2a_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		System.out.println();
		System.out.println("[Info] Preparing for Stage 2b of the Suspend/Resume Test");
		// Resume some nodes
		System.out.println("[Info] To resume " + STAGE_2_RESUME_NODE_COUNT + " node(s) in Stage " + stage + ".");

		// Shuffle both the current alive and dead node lists
		Collections.shuffle(stage_1_alive_nodes);
		Collections.shuffle(stage_1_dead_nodes);

		ArrayList<ServerNode> stage_2_dead_nodes = new ArrayList<>();
		ArrayList<ServerNode> stage_2_alive_nodes = new ArrayList<>();

		// With 24 suspended and 24 to resume, every index is below the resume count, so
		// stage_2_dead_nodes ends up empty.
		for (int i = 0; i < stage_1_dead_nodes.size(); i++)
		{
			ServerNode node = stage_1_dead_nodes.get(i);
			if (i < STAGE_2_RESUME_NODE_COUNT)
			{
				System.out.println("[Info] Will resume " + node);
				stage_2_alive_nodes.add(node);
			}
			else
			{
				System.out.println("[Info] Will keep suspended " + node);
				stage_2_dead_nodes.add(node);
			}
		}

		stage = "2b";
		TestsPool.testResumeList(stage_2_alive_nodes, secret);

		// Pause
		System.out.println("Waiting 60 seconds after resuming nodes");
		Tests.pause(60);

		// The resumed nodes are joined to the nodes that stayed alive only after testResumeList,
		// so the resume request goes to the resumed nodes alone. After resuming all 24, this gives
		// 40 alive and 0 dead, an expected retrieval of 100.0 percent and a minimum of 50.0
		// percent.
		stage_2_alive_nodes.addAll(stage_1_alive_nodes);

		System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_2_alive_nodes.size() + ". Dead Nodes: " + stage_2_dead_nodes.size());

		Tests.testUtilStartTimer();

		double stage_2b_expected_key_retrieval_percent;

		stage_2b_expected_key_retrieval_percent = 100.0 * (double) stage_2_alive_nodes.size() / (double) (stage_2_alive_nodes.size() + stage_2_dead_nodes.size());

		// Stage 2b checks the stage 0 data again, using stage 1's key offset, now that nodes are
		// back.
		TestStatus stage_2b_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_2_alive_nodes, stage_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, stage_1_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, stage_2b_expected_key_retrieval_percent * STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO, stage_2b_expected_key_retrieval_percent, resultsList);

		System.out.println(stage_2b_status);

		if (stage_2b_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		// Stage 2c
		// Check that the data stored in Stage 2a is still retrievable
		stage = "2c";

		System.out.println();
		System.out.println("[Info] Preparing for Stage 2c of the Suspend/Resume Test");
		System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_2_alive_nodes.size() + ". Dead Nodes: " + stage_2_dead_nodes.size());

		Tests.testUtilStartTimer();

		double stage_2c_expected_key_retrieval_percent = 100.0;

		// Stage 2c reads back only the Stage 2a data. The 0.5 factor here has the same value as
		// STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO but is written out separately, so changing
		// that constant does not change this check.
		TestStatus stage_2c_status = TestsPool.testNewSuspendVerify(stage, stage_2_data, stage_2_alive_nodes, stage_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, stage_2_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, stage_2c_expected_key_retrieval_percent * 0.5, stage_2c_expected_key_retrieval_percent, resultsList);

		System.out.println(stage_2c_status);

		if (stage_2c_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		// Start of final portion of tests, basic functionality after using the scalability suite

		ArrayList<ServerNode> stage_last_alive_nodes = stage_2_alive_nodes;
		// From here only the alive nodes are wiped and tested. The dead list is used only for the
		// shutdown check and the final resume.
		ArrayList<ServerNode> stage_last_dead_nodes = stage_2_dead_nodes;

		Tests.testUtilStartTimer();

		// Wipeout all nodes before running the remaining distributed tests
		if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		// Pause to let the cache clear before continuing
		System.out.println("Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		System.out.println();

		Tests.testUtilStartTimer();

		// After stage 2b the expected membership equals the alive node count, which is 40 when
		// every suspended node was resumed.
		if (TestsPool.testGetMembershipCountAll(stage_last_alive_nodes, stage_last_alive_nodes.size()) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		Tests.testUtilStartTimer();

		TestStatus testBasic2 = TestStatus.TEST_PASSED;
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS)
		{
			testBasic2 = TestsPool.testDistributedBasic(stage_last_alive_nodes, valueLength);
			System.out.println(testBasic2);
			if (testBasic2 != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Failed in second basic distributed tests. Potentially buggy implementation. Aborting!");
				return;
			}
		}

		resultsList.add(new KVSResultField("Stage 2 Random Front-End Basic", TestUtils.statusToDouble(testBasic2)));

		Tests.testUtilElapsedTime();

		if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		for (int clients : CLIENT_TYPES)
		{
			Tests.testUtilStartTimer();

			KVSTestStats testStats = new KVSTestStats();

			TestStatus status;

			// Skip the performance test for too many clients if specified
			if (clients >= 256 && ExcludePerformance256Clients)
			{
				System.out.println("[Info] Skipping Distributed Performance Test for " + clients + " clients.");
				continue;
			}

			status = TestsPool.testDistributedPerformanceTimed(stage_last_alive_nodes, clients, testStats, MAX_TEST_TIME_MS);

			System.out.println(status);

			String uptimeStats = "NA";
			if (clients >= (32))
			{
				uptimeStats = OSUtils.loadavg();
			}

			// Before defaulting, check if statistics were actually collected
			if (testStats.getResponseCount() != 0)
			{
				testStats.printAggregateSummaryStats(resultsList, "Stage 2 Random Front-End", uptimeStats);
			}
			else
			{
				System.err.println("[Error] No response statistics collected!");
			}

			// Unlike the Stage 1 loop, a failed run here is only reported; the wipeout and the
			// remaining client counts still run.
			if (status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
			}

			if (TestsPool.testWipeoutAll(stage_last_alive_nodes) != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}

			Tests.testUtilElapsedTime();

			System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
		}

		System.out.println();
		TestStatus shutdown = TestsPool.testIfAllDead(stage_last_dead_nodes);
		resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured", TestUtils.statusToDouble(shutdown)));
		if (shutdown != TestStatus.TEST_PASSED)
		{
			System.out.println("[Error] Server is still up after being issued shutdown command!");
			return;
		}

		System.out.println();

		// The verification code is computed before its own field is added, so it covers every
		// field except itself.
		String code = TestUtils.printResultMapSummary(resultsList);
		resultsList.add(new KVSResultField("Verification Code", code));

		System.out.println("[Info] Number of collected result fields: " + resultsList.size());

		// The count is taken after the verification code field is added, so a full run has 281
		// fields including it. A skipped summary (no responses collected) or an extra field
		// changes the count and blocks submission. Outside submit mode a mismatch is not reported
		// and nothing is posted.
		if (resultsList.size() != TOTAL_NUM_RESULT_FIELDS && submitMode)
		{
			System.err.println("[Error] There are " + (TOTAL_NUM_RESULT_FIELDS - resultsList.size()) + " missing from the results report. Cannot submit results. ");
			System.out.println("[Info] The correct number of results is: " + TOTAL_NUM_RESULT_FIELDS);
			System.out.println("[Info] Please include the log file for this run and make sure to include in the repository shared with the TAs.");
		}
		else
		{
			if (submitMode)
			{
				if (TestDriver.postResultsJSON(secret, resultsList))
				{
					System.out.println("[Info] Results server is up. Secret is valid.");
					System.out.println("[Info] Results successfully submitted.");
				}
				else
				{
					System.err.println("[Error] Either the results server is down or secret is invalid.");
					System.err.println("[Error] Failed to submit results!");
				}
			}
		}

		System.out.println("[Info] Completed A" + assignmentID + " Tests.");
		System.out.println();

		System.out.println("[TA-Note] Resuming any remaining dead nodes (so you do not have to redeploy your service)!");
		TestsPool.testResumeList(stage_last_dead_nodes, secret);
		System.out.println();

		return;

	}

}
