package ca.MidaVik.Tests;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.ServerNode;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the A4 key-value test sequences against the servers listed in a nodes file. assignmentID is
 * sent as a string when client info is posted during evaluation.
 */
public class TestDriver 
{
	public final static String assignmentID = Integer.toString(11);

	// -------------------------------------------------------------------------------------
	//
	// A4 OPERATIONS
	//
	// -------------------------------------------------------------------------------------
	
	private static void executeFourthAssignmentBasicTests(
			String nodesListPath
			)
	{		
		// Basic run: the tests are ordered so that a failed liveness check or a failed PUT/GET
		// check stops everything before later tests depend on a working server. Each result is
		// appended to resultMap in run order.
		int MAX_CLIENTS 								= 8;								// Maximum number of clients in the multi-client test.
		int MAX_PROTOCOL_CAPACITY_VALUE_BYTES 			= 500;								// Maximum supported value size, used in the protocol capacity test.
		// 64 * 1024 * 1024 = 67108864 bytes. This is passed to the capacity tests as the memory
		// limit.
		long memory_limit								= 67108864L; 						// 64 MB value.
		// 70 * 1024 * 1024 = 73400320 bytes. It is divided by a value size to get the count passed
		// to the capacity tests.
		long MAX_CAPACITY_MEM_BYTES 					= 73400320;							// Actually 70 Mb
		long MAX_TEST_TIME_MS 							= 60000;							// 60 seconds
		// 60000 * 9.0 = 540000 ms. The cast truncates the double back to a long.
		long MAX_CAPACITY_TEST_TIME_MS 					= (long) (MAX_TEST_TIME_MS * 9.0);	// 540 seconds (9 minutes)
		int MAX_CAPACITY_VALUE_BYTES 					= 10000;							// Large value size to be PUT.
		int VALUE_LENGTH 								= 32;								// Moderate value size used by some tests.
		// The largest size equals MAX_CAPACITY_VALUE_BYTES. INVALID_VALUE_LENGTH (12000) is larger
		// than every size here.
		int[] VALUE_LENGTH_LIST 						= {8, 32, 2048, 10000};				// Value sizes used by the basic correctness tests.
		int INVALID_KEY_LENGTH 							= 128;								// Key size used by the invalid-key test.
		int INVALID_VALUE_LENGTH 						= 12000;							// Value size used by the invalid-value test.		
		
		// Relax the protocol timeouts.
		
		RRClientAPI.setTimeoutSequence(new int[] {40, 80, 160, 240, 480});

		// Speed up the cache cleanup process 
		TestsConfig.setMinCacheDuration(1);
		
		System.out.println("[A4 BASIC TESTS - THIS IS A BASIC TEST CLIENT NOT THE FINAL EVALUATION CLIENT]");
		System.out.println();
		
		TestsConfig.setMinCacheDuration(1);
		
		ArrayList<ServerNode> nodesList;
		try
		{
			nodesList = ServerNode.buildServerNodeList(nodesListPath);
			System.out.println("[Info] Created server list successfully.");
		}
		catch (Exception ex)
		{
			System.err.println("Error building server list file!");
			return;
		}

		ArrayList<KVSResultField> resultMap = new ArrayList<KVSResultField>();

		TestStatus testStatus;
		
		// TEST 0: Is Alive Test
		System.out.println();
		testStatus = TestsTwo.testIsAlive(nodesList);
		// Only TEST_FAILED and TEST_UNDECIDED stop the run. FAIL_IMMEDIATELY and any other status
		// fall through to the PUT/GET tests.
		switch(testStatus)
		{
		case TEST_PASSED:
			System.out.println("TEST PASSED");
			break;
		case TEST_FAILED:
			System.err.println("Server not responding correctly. Aborting!");
			return;
		case TEST_UNDECIDED:
			System.err.println("Server is down. Aborting!");
			return;
		case FAIL_IMMEDIATELY:
			break;
		default:
			break;
		}

		// TEST 01: Basic PUT GET Test
		System.out.println();
		boolean basicProtocolOk 			= true;
		TestStatus testPutGet 				= TestStatus.TEST_UNDECIDED;

		for(int valueLength : VALUE_LENGTH_LIST)
		{
			testPutGet = TestsNewThree.testPutGet(nodesList, valueLength);
			System.out.println(testPutGet);
			// The test call comes before the &&, so every size is still tested after one fails.
			// The flag stays false once any size fails.
			basicProtocolOk = basicProtocolOk && (testPutGet == TestStatus.TEST_PASSED);
			System.out.println();
		}

		if(!basicProtocolOk)
		{
			System.err.println("Potentially buggy implementation. Aborting!");
			return;
		}

		// testPutGet holds only the last size's status. That status is TEST_PASSED here, because
		// any failure returned above.
		resultMap.add(new KVSResultField("Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));
		
		// Pool Tests
		// TEST 02: Basic PUT GET with Versions Test
		System.out.println();
		basicProtocolOk = true;
		for(int valueLength : VALUE_LENGTH_LIST)
		{
			// Only the first node is used.
			testStatus = TestsPool.testPutGetWithVersion(nodesList.get(0), valueLength);
			System.out.println(testStatus);
			basicProtocolOk = basicProtocolOk && (testStatus == TestStatus.TEST_PASSED);
			// One entry is added per value size (four in all), and they are added before the abort
			// check. The eval run adds a single entry instead.
			resultMap.add(new KVSResultField("Double PUT with version", TestUtils.statusToDouble(testStatus)));
		}

		if(!basicProtocolOk)
		{
			System.err.println("Potentially buggy implementation. Aborting!");
			return;
		}

		// TEST 03: Basic PUT - REM - GET Test
		System.out.println();
		testStatus = TestsTwo.testPutGetRemGet(nodesList, VALUE_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Remove Operation", TestUtils.statusToDouble(testStatus)));

		// TEST 04: Double REM Test
		System.out.println();
		testStatus = TestsTwo.testPutRemRem(nodesList, VALUE_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Double Remove", TestUtils.statusToDouble(testStatus)));

		// TEST 05: Invalid Command
		System.out.println();
		testStatus = TestsTwo.testInvalidCommand(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Invalid Command", TestUtils.statusToDouble(testStatus)));

		// TEST 06: At Most Once Policy
		System.out.println();
		testStatus = TestsNewThree.testAtMostOncePolicy(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy", TestUtils.statusToDouble(testStatus)));
		
		// TEST 07: At Most Once Policy with sequence of empty REM requests
		System.out.println();
		testStatus = TestsPool.testAtMostOncePolicyEmptyREMs(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy Empty REMs", TestUtils.statusToDouble(testStatus)));
		
		// TEST 08: At Most Once Policy with error return code
		System.out.println();
		testStatus = TestsPool.testAtMostOncePolicyErrorReturnCode(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy Error Return Code", TestUtils.statusToDouble(testStatus)));

		// TEST 09: A series of Multi-Client Performance Tests
		System.out.println();
		// Runs with c = 1, 2, 4, 8, doubling until MAX_CLIENTS.
		for(int c = 1; c <= MAX_CLIENTS; c *= 2)
		{
			KVSTestStats testStats = new KVSTestStats();

			testStatus = TestsNewThree.testMultiClientPerformanceTimed(nodesList, c, testStats, MAX_TEST_TIME_MS);
			// resultMap is handed to the stats only when at least one response arrived.
			if (testStats.getResponseCount() != 0)
			{
				testStats.printAggregateSummaryStats(resultMap);
			}
			else
			{
				System.err.println("No response statistics collected!");
			}

			if(testStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("Test did not pass. Aborting. Maximum Clients = " + c);
				// Ends only this client series. The crash and capacity tests still run.
				break;
			}
			System.out.println();
		}

		// TEST 10: Multi-Client crash test.
		System.out.println();
		testStatus = TestsTwo.testMultiClientCrash(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Multi-Client Crash", TestUtils.statusToDouble(testStatus)));

		System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
		// Gives server cache entries time to expire before the capacity test. The minimum cache
		// duration was set to 1 above.
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// TEST 11: Single Client Capacity Test 
		System.out.println();
		// 73400320 / 10000 = 7340 with long division. 7340 values of 10000 bytes come to 73400000
		// bytes, just under MAX_CAPACITY_MEM_BYTES.
		testStatus = TestsTwo.testSingleClientCapacity(nodesList, MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_MEM_BYTES / MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_TEST_TIME_MS, memory_limit, resultMap);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Single Client Capacity Test 1", TestUtils.statusToDouble(testStatus)));

		// FAIL_IMMEDIATELY skips every later test, including shutdown, and no summary is printed.
		if (testStatus == TestStatus.FAIL_IMMEDIATELY)
		{
			System.out.println("Your memory usage exceeded 64Mb. Abort");
			return;
		}

		System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// TEST 12: Single Client Capacity Test 
		System.out.println();
		// 73400320 / 500 = 146800 values of 500 bytes.
		testStatus = TestsTwo.testSingleClientCapacity(
				nodesList, 
				MAX_PROTOCOL_CAPACITY_VALUE_BYTES, 
				MAX_CAPACITY_MEM_BYTES / MAX_PROTOCOL_CAPACITY_VALUE_BYTES, 
				MAX_CAPACITY_TEST_TIME_MS, 
				memory_limit, 
				resultMap
				);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Single Client Capacity Test 2", TestUtils.statusToDouble(testStatus)));

		if (testStatus == TestStatus.FAIL_IMMEDIATELY)
		{
			System.out.println("Your memory usage exceeded 64Mb. Abort");
			return;
		}

		// TEST 13: Invalid Key
		System.out.println();		
		testStatus = TestsPool.testInvalidKey(nodesList, INVALID_KEY_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Invalid Key Test", TestUtils.statusToDouble(testStatus)));

		// TEST 14: Invalid Value
		System.out.println();
		testStatus = TestsPool.testInvalidValue(nodesList, INVALID_VALUE_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Invalid Value Test", TestUtils.statusToDouble(testStatus)));

		// TEST 15: Shutdown Test

		System.out.println();
		TestsPool.testShutdownList(nodesList);

		// Wait for the servers to finish
		try
		{
			// Gives the servers time to exit before the liveness check. An interrupt cuts the wait
			// short, and the check then runs early.
			Thread.sleep(5000);
		} 
		catch (InterruptedException e)
		{ }

		testStatus = TestsPool.testIfAllDead(nodesList);
		resultMap.add(new KVSResultField("Shutdown Test", TestUtils.statusToDouble(testStatus)));

		if (testStatus != TestStatus.TEST_PASSED)
			System.out.println("Warning: Server is still up after being issued shutdown command!");

		double code = TestsNewThree.printResultMapSummary(resultMap);

		// Appended after the summary is computed, so the summary does not include this entry.
		resultMap.add(new KVSResultField("Verification Code", code));

		System.out.println();
		System.out.println("Completed A4 Tests.");
	} // end method executeFourthAssignmentBasicTests



	// -------------------------------------------------------------------------------------
	//
	// A4 EVALUATION TESTS
	//
	// -------------------------------------------------------------------------------------


	@SuppressWarnings("unused")
	private static void executeFourthAssignmentEvalTests(
			String nodesListPath, 
			String secret, 
			boolean submitResults
			) 
			throws IOException 
	{		
		// Number of threads to be spawned in the pool (multi-client performance test).
		int[] CONCURRENT_CLIENTS 						= {1, 2, 8, 32, 128};	

		// Evaluation run with submission. With secret "0", nothing is posted and the instance-type
		// check is bypassed. With submitResults false, the deployment checks and client-detail
		// entries are skipped. Here the value size is 5000, so 73400320 / 5000 = 14680 values are
		// used in capacity test 2.
		int MAX_PROTOCOL_CAPACITY_VALUE_BYTES 			= 5000;						// Maximum supported value size, used in the protocol capacity test.
		long memory_limit 								= 67108864L; 				// 64 MB value.
		long MAX_CAPACITY_MEM_BYTES 					= 73400320;					// Actually 70 Mb
		long MAX_TEST_TIME_MS							= 60000;						// 60 seconds
		// 9 * 60000 = 540000 ms.
		long MAX_CAPACITY_TEST_TIME_MS_1 				= 9 * MAX_TEST_TIME_MS;			// 540 seconds (9 minutes)
		// 18 * 60000 = 1080000 ms. This is twice the first capacity test, because the value count
		// is larger.
		long MAX_CAPACITY_TEST_TIME_MS_2 				= 18 * MAX_TEST_TIME_MS;		// 1080 seconds (18 minutes)
		int MAX_CAPACITY_VALUE_BYTES 					= 10000;						// Large value size to be PUT.
		int VALUE_LENGTH 								= 32;							// Moderate value size used by some tests.
		int[] VALUE_LENGTH_LIST 						= {8, 32, 2048, 10000};			// Value sizes used by the basic correctness tests.
		int INVALID_KEY_LENGTH 							= 128;							// Key size used by the invalid-key test.
		int INVALID_VALUE_LENGTH 						= 12000;						// Value size used by the invalid-value test.
		// matches() needs the whole string to match. "c5.xlarge" and "c5n.xlarge" pass, but
		// "c5.2xlarge" fails. AMAZON_INSTANCE_TYPE is only message text.
		Pattern AMAZON_INSTANCE_TYPE_PATTERN			= Pattern.compile("c\\w*\\.xlarge");
		String AMAZON_INSTANCE_TYPE						= "c*.xlarge";
		
		// Relax the protocol timeouts.
		RRClientAPI.setTimeoutSequence(new int[] {40, 80, 160, 240, 480});

		// Speed up the cache cleanup process 
		TestsConfig.setMinCacheDuration(1);

		System.out.println();

		ArrayList<ServerNode> nodesList;

		try
		{
			nodesList = ServerNode.buildServerNodeList(nodesListPath);
			System.out.println("[Info] Created server list successfully.");
		}
		catch (Exception ex)
		{
			System.err.println("Error building server list file!");
			return;
		}

		ArrayList<KVSResultField> resultMap = new ArrayList<KVSResultField>();		
		TestStatus testStatus;

		// Submission - check the deployment and record the client details
		if (submitResults)
		{	
			System.out.println("[Info] Checking co-deployment violation.");
			// Only checked when submitting. Local runs are allowed otherwise.
			if (TestUtils.isLocalDeployment(nodesList))
			{
				System.err.println("[Error] Server and client are running on the same machine. Aborting.");
				return;
			}

			System.out.println("[Info] Checking if the test client is running on AWS");
			String instanceType = TestUtils.getAWSInstanceType();

			// "NA" only prints a warning here. It then fails the pattern check below unless the
			// secret is "0".
			if (instanceType.equals("NA"))
			{
				System.err.println("Unable to determine instance type.");
				System.err.println("Make sure you are running the test client on an AWS instance");
			}
			else
			{
				System.out.println("Detected instance type: " + instanceType);
			}
			System.out.println();

			Matcher instanceMatch = AMAZON_INSTANCE_TYPE_PATTERN.matcher(instanceType);

			if(!(secret.equals("0") || instanceMatch.matches()))
			{
				System.err.println("Error! Need to run the test client on a " + AMAZON_INSTANCE_TYPE + " EC2 instance to be able to submit results!");
				return;
			}

			resultMap.add(new KVSResultField("Test Start Time", new Date().toString()));

			resultMap.add(new KVSResultField("Client AWS Instance Type", instanceType));
			// getLocalHost can throw UnknownHostException, an IOException, which leaves this
			// method through its throws clause.
			resultMap.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
			resultMap.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

			// These six entries, together with the start time, count toward resultsCount. They are
			// only added when submitResults is true.
			resultMap.add(new KVSResultField("Server List", getFileName(nodesList)));
			resultMap.add(new KVSResultField("Server Count", Integer.toString(nodesList.size())));
		}



		// TEST 0: Is Alive Test
		System.out.println();
		testStatus = TestsTwo.testIsAlive(nodesList);
		switch(testStatus)
		{
		case TEST_PASSED:
			System.out.println("TEST PASSED");
			break;
		case TEST_FAILED:
			System.err.println("Server not responding correctly. Aborting!");
			return;
		case TEST_UNDECIDED:
			System.err.println("Server is down. Aborting!");
			return;
		case FAIL_IMMEDIATELY:
			break;
		default:
			break;
		}
		
		// Submission
		if(submitResults && !secret.equals("0"))
		{
			// A failed post ends the run before any correctness test.
			if(!postClientInfo(assignmentID, "2", secret)) 
			{
				return;
			}
		}
		

		// TEST 01: Basic PUT GET Test
		System.out.println();	
		boolean basicProtocolOk 			= true;
		TestStatus testPutGet 				= TestStatus.TEST_UNDECIDED;

		for(int valueLength : VALUE_LENGTH_LIST)
		{
			testPutGet = TestsNewThree.testPutGet(nodesList, valueLength);
			System.out.println(testPutGet);
			basicProtocolOk = basicProtocolOk && (testPutGet == TestStatus.TEST_PASSED);
			System.out.println();
		}

		if(!basicProtocolOk)
		{
			System.err.println("Potentially buggy implementation. Aborting!");
			return;
		}

		resultMap.add(new KVSResultField("Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));

		// Pool Tests
		// TEST 02: Basic PUT GET with Versions Test
		System.out.println();
		basicProtocolOk = true;
		
		// The loop always runs four times, so this initial value is always overwritten.
		testStatus = TestStatus.TEST_UNDECIDED;
		
		for(int valueLength : VALUE_LENGTH_LIST)
		{
			testStatus = TestsPool.testPutGetWithVersion(nodesList.get(0), valueLength);
			System.out.println(testStatus);
			basicProtocolOk = basicProtocolOk && (testStatus == TestStatus.TEST_PASSED);
		}
		
		if (!basicProtocolOk)
		{
			System.err.println("Potentially buggy implementation. Aborting!");
			return;
		}
		
		// A single entry for all sizes, holding the last size's status, which is TEST_PASSED by
		// this point.
		resultMap.add(new KVSResultField("Double PUT with version", TestUtils.statusToDouble(testStatus)));
		
		// TEST 03: Basic PUT - REM - GET Test
		System.out.println();
		testStatus = TestsTwo.testPutGetRemGet(nodesList, VALUE_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Remove Operation", TestUtils.statusToDouble(testStatus)));

		// TEST 04: Double REM Test
		System.out.println();
		testStatus = TestsTwo.testPutRemRem(nodesList, VALUE_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Double Remove", TestUtils.statusToDouble(testStatus)));

		// TEST 05: Invalid Command
		System.out.println();
		testStatus = TestsTwo.testInvalidCommand(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Invalid Command", TestUtils.statusToDouble(testStatus)));

		// TEST 06: At Most Once Policy
		System.out.println();
		testStatus = TestsNewThree.testAtMostOncePolicy(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy", TestUtils.statusToDouble(testStatus)));
		
		// TEST 07: At Most Once Policy with sequence of empty REM requests
		System.out.println();
		testStatus = TestsPool.testAtMostOncePolicyEmptyREMs(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy Empty REMs", TestUtils.statusToDouble(testStatus)));
		
		// TEST 08: At Most Once Policy with error return code
		System.out.println();
		testStatus = TestsPool.testAtMostOncePolicyErrorReturnCode(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy Error Return Code", TestUtils.statusToDouble(testStatus)));
		
		// TEST 09: A full suite of the at-most-once policy
		System.out.println();
		testStatus = TestsNewThree.testAtMostOncePolicyAdvanced(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy Full Test", TestUtils.statusToDouble(testStatus)));
		
		// TEST 10: At Most Once Policy with PUT requests; aborts on failure
		System.out.println();
		testStatus = TestsPool.testAtMostOncePolicyPuts(nodesList);
		
		System.out.println(testStatus);
		
		// This test adds no entry to resultMap. It only gates the rest of the run.
		if (testStatus != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}

		// TEST 11: A series of Multi-Client Performance Tests
		System.out.println();
		// Unlike the basic run, a failing client count does not stop the series. All five counts
		// run.
		for(int c : CONCURRENT_CLIENTS)
		{
			KVSTestStats testStats = new KVSTestStats();

			testStatus = TestsNewThree.testMultiClientPerformanceTimed(nodesList, c, testStats, MAX_TEST_TIME_MS);
			if (testStats.getResponseCount() != 0)
			{
				testStats.printAggregateSummaryStats(resultMap);
			}
			else
			{
				System.err.println("No response statistics collected!");
			}

			if(testStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("Test did not pass for clients = " + c);
			}
			System.out.println();
		}

		// TEST 12: Multi-Client crash test.
		System.out.println();
		testStatus = TestsTwo.testMultiClientCrash(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Multi-Client Crash", TestUtils.statusToDouble(testStatus)));

		System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// TEST 13: Single Client Capacity Test 
		System.out.println();
		testStatus = TestsTwo.testSingleClientCapacity(nodesList, MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_MEM_BYTES / MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_TEST_TIME_MS_1, memory_limit, resultMap);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Single Client Capacity Test 1", TestUtils.statusToDouble(testStatus)));

		if (testStatus == TestStatus.FAIL_IMMEDIATELY)
		{
			System.out.println("Your memory usage exceeded 64Mb. Abort");
			return;
		}

		System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// TEST 14: Single Client Capacity Test 
		System.out.println();
		testStatus = TestsTwo.testSingleClientCapacity(
				nodesList, 
				MAX_PROTOCOL_CAPACITY_VALUE_BYTES, 
				MAX_CAPACITY_MEM_BYTES / MAX_PROTOCOL_CAPACITY_VALUE_BYTES, 
				MAX_CAPACITY_TEST_TIME_MS_2, 
				memory_limit, 
				resultMap
				);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Single Client Capacity Test 2", TestUtils.statusToDouble(testStatus)));

		if (testStatus == TestStatus.FAIL_IMMEDIATELY)
		{
			System.out.println("Your memory usage exceeded 64Mb. Abort");
			return;
		}

		// TEST 15: Invalid Key
		System.out.println();		
		testStatus = TestsPool.testInvalidKey(nodesList, INVALID_KEY_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Invalid Key Test", TestUtils.statusToDouble(testStatus)));

		// TEST 16: Invalid Value
		System.out.println();
		testStatus = TestsPool.testInvalidValue(nodesList, INVALID_VALUE_LENGTH);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Invalid Value Test", TestUtils.statusToDouble(testStatus)));

		// TEST 17: Shutdown Test

		System.out.println();
		TestsPool.testShutdownList(nodesList);

		// Wait for the servers to finish
		try
		{
			Thread.sleep(5000);
		} 
		catch (InterruptedException e)
		{ }

		testStatus = TestsPool.testIfAllDead(nodesList);
		resultMap.add(new KVSResultField("Shutdown Test", TestUtils.statusToDouble(testStatus)));

		if (testStatus != TestStatus.TEST_PASSED)
			System.out.println("Warning: Server is still up after being issued shutdown command!");

		double code = TestsNewThree.printResultMapSummary(resultMap);

		resultMap.add(new KVSResultField("Verification Code", code));

		// Must equal the number of entries in resultMap at this point. Adding or removing any
		// resultMap.add, or any entry added through the stats or capacity calls, changes the
		// total.
		final int resultsCount = 49;

		// Check the number of results
		if (!secret.equals("0"))
		{
			// On a count mismatch, nothing is posted, even with a valid secret.
			if (resultMap.size() == resultsCount)
			{
				if (postResultsJSON(secret, resultMap))
				{
					System.out.println("Results server is up. Secret is valid.");
					System.out.println("Results successfully submitted.");
				}
				else
				{
					System.err.println("Either the results server is down or secret is invalid.");
					System.err.println("Failed to submit results!");
				}
			}
			else
			{
				System.out.println("[Error] Invalid results statistics size. Results no submitted.");
			}
		}



		System.out.println();
		System.out.println("Completed A4 Tests."); 
	} // end method executeFourthAssignmentEvalTests

}
