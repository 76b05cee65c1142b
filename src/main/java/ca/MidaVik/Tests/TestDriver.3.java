package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.ServerNode;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestDriver {

    public static final String assignmentID = "11";

	/**
	 * Runs the whole sequence against the nodes listed in fileName. Every stage that gates the run
	 * returns on its first failure, and the store is wiped across all nodes between stages so each
	 * test starts empty. Results are posted only in submit mode and only when the field count is
	 * exact.
	 */
	private static void executeTestsSix(String fileName, String secret, boolean submit) throws IOException {
		// Defining variables for easy access
		// Configuration Parameters
		final long MAX_TEST_TIME_MS = 1 * 60 * 1000;
		final int[] CLIENT_TYPES_SINGLE_SERVER = new int[] { 1, 2, 8, 32, 128 };
		final int[] BASIC_TESTS_VALUE_LENGTHS = new int[] { 8, 32, 2048, 10000 };
		final int VALUE_LENGTH = 32;
		final int[] CLIENT_TYPES_DISTRIBUTED = new int[] { 1, 2, 8, 32, 128 };
		final int MIN_NODE_COUNT = 3;
		final int INVALID_KEY_LENGTH = 128;
		final int INVALID_VALUE_LENGTH = 12000;
		// This must equal the final size of resultsList, including the verification code added
		// last. Any added or removed KVSResultField, a change to a client-count array, or a
		// performance run that collects no responses changes the count and blocks submission.
		final int TOTAL_NUM_RESULT_FIELDS = 208;
		// 30 * 60 * 1000 = 1,800,000 ms, a 30-minute limit for the capacity test.
		final long INSERT_CAPACITY_TEST_TIMER = 30 * 60 * 1000;
		final int CAPACITY_INPUT = 20000;
		final int CAPACITY_INPUT_SIZE = 1000;
		// 64 * 1024 * 1024 = 67,108,864 bytes, the memory limit given to the local deployment
		// test.
		final long memoryLimit = 64 * 1024 * 1024;

		// Modified timings for the client retransmissions
		RRClientAPI.setTimeoutSequence(new int[] {
			40, 80, 160, 240, 480
		});
		TestsConfig.setMinCacheDuration(1);

		// matches() must cover the whole string. "c5.xlarge" and "c5n.xlarge" pass, while
		// "c5.2xlarge" fails because "\\." must directly follow the word characters.
		final Pattern AMAZON_INSTANCE_TYPE_PATTERN = Pattern.compile("c\\w*\\.xlarge");
		// Display form of the pattern above, used only in the error message.
		final String AMAZON_INSTANCE_TYPE = "c*.xlarge";

		System.out.println("[Info] Starting A6 Tests");
		System.out.println();
		// Storing results in a list
		ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();
		resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));
		resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
		resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

		// Asking for validation
		if (submit && ! postClientInfo(assignmentID, "2", secret)) {
			return;
		}
		
		if (submit) {	
			System.out.println("[Info] Checking if the test client is running on AWS");
			String instanceType = TestUtils.getAWSInstanceType();
			// "NA" means the type could not be determined. That alone only warns, but the pattern
			// check below then rejects it unless the secret is "0".
			if (instanceType.equals("NA")) {
				System.err.println("[Warning] Unable to determine instance type.");
				System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");

			} else {
				System.out.println("[Info] Detected instance type: " + instanceType);
			}
			System.out.println();

			Matcher instanceMatch = AMAZON_INSTANCE_TYPE_PATTERN.matcher(instanceType);
			// A secret of "0" skips the instance-type requirement. Any other secret requires a
			// full-string match, so "NA" or a larger size such as "c5.2xlarge" aborts here.
			if (!secret.equals("0")){
				if (!instanceMatch.matches()) {
					System.err.println("Error! Need to run the test client on a " + AMAZON_INSTANCE_TYPE
							+ " EC2 instance to be able to submit results!");
					return;
				}
			}
			// Recorded even when the type is "NA" and the secret is "0".
			resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
		}
		TestStatus localDeploymentTests;
		// Outside submit mode, the local deployment is assumed rather than tested.
		if (submit) {
			localDeploymentTests = TestsPool.testLocalDeployment(memoryLimit, resultsList);
			if (localDeploymentTests != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Local deployment failed. Aborting.");
				return;
			}
		} else {
			System.out.println("[Info] Skipping tests of local deployment since not running in submit mode.");
			System.out.println("[Info] You must have a local deployment of your KVS on 127.0.0.1 (localhost), port 43100 to run in submit mode!");
		}

		System.out.println();
		ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);
		// A null list ends the run with no further message here.
		if (nodes == null) {
			return;
		}
		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");
		// The node minimum applies only in submit mode; other runs proceed with any count.
		if (submit && nodes.size() < MIN_NODE_COUNT) {
			System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT + " nodes to submit the tests.");
			return;
		}

		resultsList.add(new KVSResultField("Server List", getFileName(nodes)));
		resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));

		// Using the first node from now

		if (TestsPool.testIfSingleServerAlive(nodes.get(0)) != TestStatus.TEST_PASSED) {
			System.err.println(
					"[Error]" + " Server node " + nodes.get(0).getHostName() + " is not behaving as expected.");
			System.err.println("[Error] First server is down. Aborting.");
			return;
		}
		TestStatus status;
		// Clears every node before the timed tests begin.
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		Tests.testUtilStartTimer();
		/* Single Front Node Basic Tests */

		ArrayList<ServerNode> basicTestsNodes = new ArrayList<ServerNode>();
		basicTestsNodes.add(nodes.get(0));

		// Test Basic Get and Put
		TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
		// Stops at the first failing length. The single recorded field therefore holds PASSED only
		// if all four lengths passed.
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS) {
			System.out.println();
			testPutGet = TestsNewThree.testPutGet(basicTestsNodes, valueLength);
			System.out.println(testPutGet);
			if (testPutGet != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Failed in single front-end basic put-get. Potentially buggy implementation. Aborting!");
				return;
			}
		}
		resultsList.add(new KVSResultField("Single Front Node Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		TestStatus testPutGetWithVersion = TestStatus.TEST_UNDECIDED;
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS) {
			System.out.println();
			testPutGetWithVersion = TestsPool.testPutGetWithVersion(basicTestsNodes.get(0), valueLength);
			System.out.println(testPutGetWithVersion);
			if (testPutGetWithVersion != TestStatus.TEST_PASSED) {
				System.err.println(
					"[Error] Failed in single front-end basic put-get with version. Potentially buggy implementation. Aborting!");
				return;
			}
		}
		resultsList.add(new KVSResultField("Single Front Node Double PUT with version",
				TestUtils.statusToDouble(testPutGetWithVersion)));
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Test Remove Get
		System.out.println();

		TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, VALUE_LENGTH);
		System.out.println(testPutGetRemGet);
		if (testPutGetRemGet != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Remove Operation Test Failed. Aborting!");
			return;
		}
		resultsList.add(new KVSResultField("Single Front Node Remove Operation",
				TestUtils.statusToDouble(testPutGetRemGet)));
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Test for Double Remove
		System.out.println();
		TestStatus testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, VALUE_LENGTH);
		System.out.println(testPutRem);
		// Unlike the remove-get test, this field is added before the pass check.
		resultsList.add(new KVSResultField("Single Front Node Double Remove", TestUtils.statusToDouble(testPutRem)));
		if (testPutRem != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Double Remove Operation Test Failed. Aborting!");
			return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Test Invalid Command
		System.out.println();
		TestStatus invalidCommand = TestsTwo.testInvalidCommand(basicTestsNodes);
		System.out.println(invalidCommand);
		resultsList.add(new KVSResultField("Single Front Node Invalid Command",
				TestUtils.statusToDouble(invalidCommand)));
		if (invalidCommand != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Invalid Command Test Failed. Aborting!");
            return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Test At-Most-Once Policy
		System.out.println();
		TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(basicTestsNodes);
		System.out.println(statusAtMostOnce);
		resultsList.add(new KVSResultField("Single Front Node (At-Most-Once) Policy",
			TestUtils.statusToDouble(statusAtMostOnce)));
		if (statusAtMostOnce != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		// Empty REMs
		System.out.println();
		TestStatus statusAtMostOnceEmptyREMs = TestsPool.testAtMostOncePolicyEmptyREMs(basicTestsNodes);
		System.out.println(statusAtMostOnceEmptyREMs);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Empty REMs",
			TestUtils.statusToDouble(statusAtMostOnceEmptyREMs)));
		if (statusAtMostOnceEmptyREMs != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Error Return Code
		System.out.println();
		TestStatus statusAtMostOnceErrorReturnCode = TestsPool.testAtMostOncePolicyErrorReturnCode(basicTestsNodes);
		System.out.println(statusAtMostOnceErrorReturnCode);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Error Return Code",
			TestUtils.statusToDouble(statusAtMostOnceErrorReturnCode)));
		if (statusAtMostOnceErrorReturnCode != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Advanced Test at MOO
		System.out.println();
		// A failure here is recorded but does not stop the run, and no wipeout follows before the
		// next test.
		TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
		System.out.println(statusAtMostOnceAdvanced);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test",
			TestUtils.statusToDouble(statusAtMostOnceAdvanced)));

		// PUT at MOO
		System.out.println();
		// This status only gates the run; it adds no result field.
		TestStatus statusAtMostOncePuts = TestsPool.testAtMostOncePolicyPuts(basicTestsNodes);
		System.out.println(statusAtMostOncePuts);
		if (statusAtMostOncePuts != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Test Invalid Key
		System.out.println();
		TestStatus invalidKey = TestsPool.testInvalidKey(basicTestsNodes, INVALID_KEY_LENGTH);
		System.out.println(invalidKey);
		resultsList.add(new KVSResultField("Single Front Node Invalid Key Test", 
			TestUtils.statusToDouble(invalidKey)));
		if (invalidKey != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Invalid Key Test Failed. Aborting!");
            return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Test Invalid Value
		System.out.println();
		TestStatus invalidValue = TestsPool.testInvalidValue(basicTestsNodes, INVALID_VALUE_LENGTH);
		System.out.println(invalidValue);
		resultsList.add(new KVSResultField("Single Front Node Invalid Value Test",
			TestUtils.statusToDouble(invalidValue)));
		if (invalidValue != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Invalid Value Test Failed. Aborting!");
            return;
		}
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Initiating tests for single front end performance
		for (int clients : CLIENT_TYPES_SINGLE_SERVER) {

			Tests.testUtilStartTimer();
			KVSTestStats testSingleServerStats = new KVSTestStats();
			TestsPool.testSinglePerformanceTimed(basicTestsNodes.get(0), clients, testSingleServerStats,
					MAX_TEST_TIME_MS);

			if (testSingleServerStats.getResponseCount() != 0) {
				testSingleServerStats.printAggregateSummaryStats(resultsList, "Single Front-End");
			} else {
				System.err.println("[Warning] No response statistics collected!");
			}

			status = TestsPool.testWipeoutAll(nodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
		}

		// Test Multi-Client Crash
		System.out.println();
		// A crash-test failure is recorded but does not stop the run.
		TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(basicTestsNodes);
		System.out.println(multiClientCrash);
		resultsList.add(new KVSResultField("Single Front Node Multi-Client Crash", TestUtils.statusToDouble(multiClientCrash)));
		Tests.testUtilElapsedTime();

		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		////////////////////////////////////////////////////////////////////////////
		///// Multi-Front End Tests /////
		////////////////////////////////////////////////////////////////////////////
		Tests.testUtilStartTimer();
		TestStatus testBasic = TestStatus.TEST_UNDECIDED;
		for (int valueLength : BASIC_TESTS_VALUE_LENGTHS) {
			testBasic = TestsPool.testDistributedBasic(nodes, valueLength);
			System.out.println(testBasic);
			if (testBasic != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Failed in basic distributed tests. Potentially buggy implementation. Aborting!");
                return;
			}
		}
		resultsList.add(new KVSResultField("Test Random Front-End Basic", TestUtils.statusToDouble(testBasic)));
		Tests.testUtilElapsedTime();

		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		for (int clients : CLIENT_TYPES_DISTRIBUTED) {
			Tests.testUtilStartTimer();
			KVSTestStats testStats = new KVSTestStats();
			status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);
			System.out.println(status);
			String s1 = "NA";
			// Load average is sampled only for the 32 and 128 client runs; the other runs report
			// "NA".
			if (clients >= 32) {
				s1 = OSUtils.loadavg();
			}
			// Statistics are recorded before the status check, so a failing run still prints what
			// it collected before aborting.
			if (testStats.getResponseCount() != 0) {
				testStats.printAggregateSummaryStats(resultsList, "Random Front-End Performance", s1);
			} else {
				System.err.println("[Warning] No response statistics collected!");
			}
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
				return;
			}
			status = TestsSix.testWipeoutAll(nodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
		}

		Tests.testUtilStartTimer();
		// Runs for up to 30 minutes with the configured client count. resultsList is passed in so
		// the test adds its own fields.
		TestStatus capStatus = TestsPool.testInsertCapacity(nodes,
				CAPACITY_INPUT_SIZE, CAPACITY_INPUT, INSERT_CAPACITY_TEST_TIMER, resultsList, TestsConfig.getClientsCount());
		if (capStatus != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
			return;
		}
		resultsList.add(new KVSResultField("Concurrent Store/Load Test", TestUtils.statusToDouble(capStatus)));
		System.out.println(capStatus);

		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Runs while the servers are still up, between two wipeouts and before shutdown.
		status = TestsPool.testGetPIDAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
			return;
		}

		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		System.out.println();
		
		TestsPool.testShutdownList(nodes);
		// Gives the servers time to exit before the liveness check. An interruption is ignored, so
		// the check still runs, possibly early.
		try {
			Thread.sleep(5000);
		}
		catch (InterruptedException ie) {
			// Do nothing
		}
		// Check that all servers are down after the shutdown command
		TestStatus shutdown = TestsPool.testIfAllDead(nodes);
		resultsList.add(new KVSResultField("Distributed Shutdown Test", TestUtils.statusToDouble(shutdown)));
		// A server still alive after shutdown only warns; its field is already recorded and counts
		// toward the total.
		if (shutdown != TestStatus.TEST_PASSED) {
			System.out.println("[Warning] Server is still up after being issued shutdown command!");
		}
		
		System.out.println();
		// The code is computed before its own field is added, so it covers every other result and
		// is always the last entry.
		String code = TestsSix.printResultMapSummary(resultsList);
		resultsList.add(new KVSResultField("Verification Code", code));
		if (resultsList.size() != TOTAL_NUM_RESULT_FIELDS) {
			if (submit) {
				System.err.println("[Error] There are " + (TOTAL_NUM_RESULT_FIELDS - resultsList.size())
						+ " missing from the results report. Cannot submit results. ");
				System.out.println("[Info] Please include the log file for this run and "
						+ "make sure to include in the repository shared with the TAs.");
			}
		} else {
			// Posting the results to the results server.
			if (submit) {
				if (TestDriver.postResultsJSON(secret, resultsList)) {
					System.out.println("[Info] Results server is up. Secret is valid.");
					System.out.println("[Info] Results successfully submitted.");
				} else {
					System.err.println("[Error] Either the results server is down or secret is invalid.");
					System.err.println("[Error] Failed to submit results!");
				}
				
			} 
		} 

		System.out.println("[Info] Completed A6 Tests.");
	}

}
