package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.ServerNode;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

/**
 * Drives the key-value store test runs against a server list file and reports results to a central
 * results service over HTTP with JSON bodies.
 */
public class TestDriver {
    /* Configuration Options */
    private static final int PORT_BASE = 43100;
    /**
     * The assignment number is sent as a string in every login and submission, so the results
     * service must expect "11".
     */
    private static final int ASSIGNMENT_NUM = 11;
    private static final String RESULT_SERVER_IP = "203.0.113.10";
    public static final String clientVersion = "2";

    private static final String TEST_TYPE = "F";
    public static final String assignmentID = Integer.toString(ASSIGNMENT_NUM);

    /**
     * The results service port is fixed at 43111 and does not come from PORT_BASE; the "/submit"
     * and "/login" paths are appended to this base.
     */
    private static final String resultServiceURL = "http://%s:%d".formatted(RESULT_SERVER_IP, 43111);

    /**
     * Posts every collected result field in one JSON object, making up to 10 attempts, and returns
     * true only on HTTP 200. The result is never null.
     */
    public static Boolean postResultsJSON(String secret, List<KVSResultField> resultMap) {
        // Any status other than 200, and any exception, counts as a failed attempt and leads to
        // the pause below. Ten failures give about ten minutes of waiting before false is
        // returned.
        for (int i = 0; i < 10; i++) {
            try {
                JSONObject request_json = new JSONObject();
                request_json.put("Secret",secret);
                request_json.put("Assignment ID", assignmentID);
                request_json.put("Client Version", TestDriver.clientVersion);
                // JSONObject.put replaces an existing key, so only the last of several fields with
                // the same name reaches the server. A field named "Secret", "Assignment ID" or
                // "Client Version" would replace the value set above. Every list entry still
                // counts toward the size checked before submission.
                for (KVSResultField result : resultMap) {
                    request_json.put(result.key, result.value);
                }

                // The body is encoded with the platform default charset.
                byte[] request_bytes = request_json.toString().getBytes();

                URL url = new URL(resultServiceURL + "/submit");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                OutputStream os = conn.getOutputStream();
                os.write(request_bytes);
                os.flush();

                int response_code = conn.getResponseCode();
                conn.disconnect();

                if (response_code == 200) {
                    System.out.println("[Info] Submission Successful!");
                    return true;
                } else {
                    System.out.println("[Info] Submission Unsuccessful! Maybe there is a temporary network problem. HTTP code: " + response_code);
                }
            } catch (Exception e) {
                System.out.println("[Info] Submission Unsuccessful! Exception: " + e.getMessage());
            }
            // Reached after every failed attempt, including the last, so a run that ends in false
            // also waits through a final pause.
            System.out.println("[Info] Will try to re-submit after 60 seconds!");
            Tests.pause(60L);
        }

        return false;
    }

    /**
     * Validates the secret, assignment ID and client version with a single attempt and no retry.
     * The parameters hide the static fields of the same name; callers pass those fields.
     */
    public static Boolean postClientInfo(String assignmentID, String clientVersion, String secret) {
        try {
            JSONObject request_json = new JSONObject();
            request_json.put("Assignment ID", assignmentID);
            request_json.put("Client Version", clientVersion);
            request_json.put("Secret",secret);

            byte[] request_bytes = request_json.toString().getBytes();

            URL url = new URL(resultServiceURL + "/login");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            OutputStream os = conn.getOutputStream();
            os.write(request_bytes);
            os.flush();

            int response_code = conn.getResponseCode();

            // 401 means the secret was rejected and 400 means the version or assignment ID was
            // rejected. Both return false, and the evaluation run stops before any test traffic.
            if (response_code == 401) {
                System.err.println("[Error] Invalid secret code. Aborting.");
                return false;
            } else if ( response_code == 400) {
                System.err.println("[Error] Client version or assignment ID is incorrect. Assignment ID: " + assignmentID + " Client version: " + clientVersion);
                System.err.println("[Error] You are not using the latest client version. Please check Piazza.");
                return false;
            } else if (response_code == 200) {
                System.out.println("[Info] Correct submission information.");
                conn.disconnect();
                return true;
            } else {
                System.out.println("[Error] Unable to submit. Error code: " + response_code);
                System.out.println("[Error] Contact the TAs");
                return false;
            }
        } catch (Exception e) {
            // A network failure is treated like a rejection, so an unreachable results service
            // also stops the evaluation run.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins host and port for each node, each followed by "_". For example, nodes h1:43100 and
     * h2:43101 give "h1_43100_h2_43101_". An empty list gives an empty string.
     */
    public static String getFileName(List<ServerNode> serverNodes) {
        String fileName = "";
        for (ServerNode s : serverNodes) {
            fileName = fileName + s.getHostName() + "_" + s.getPortNumber() + "_";
        }
        return fileName;
    }


    /**
     * Practice run that sends nothing to the results service. Only a failed single put-get aborts
     * it; the later stages just print their status.
     */
    private static void executeThirdAssignmentBasicTests(String nodesListPath) {
        final int MAX_CLIENTS = 1;
        final int MAX_CLIENT_LOOPS = 100;
        final int VALUE_LENGTH = 32; // bytes
        final long MAX_TEST_TIME_MS = 300000;  // milliseconds --> max test time is 5 minute
        System.out.println("[A3 BASIC TESTS - THIS IS A BASIC TEST CLIENT NOT THE FINAL EVALUATION CLIENT]");
        System.out.println();

		/*
        ========================================================
						INITIALIZATION STAGE
        ========================================================
		 */

        // Assemble list of server nodes
        ArrayList<ServerNode> bigListServerNodes;

        try {
            bigListServerNodes = ServerNode.buildServerNodeList(nodesListPath);
            System.out.println("[Info] Created server list successfully.");
        } catch (Exception e) {
            System.err.println("Error building server list file!");
            return;
        }

        // The evaluation run has no matching check for an empty server list.
        if (bigListServerNodes.size() <= 0) {
            System.err.println("Error in the server list file!");
            return;
        }

        System.out.println();

        /*
        ========================================================
						 READINESS STAGE
        ========================================================
         */
        // Ping the server to see if it is alive

        TestStatus ping = TestsTwo.testIsAlive(bigListServerNodes);

        // A status not listed here matches no case, and the run goes on.
        switch (ping) {
            case TEST_PASSED:  // Test is done and passed
                System.out.println("TEST PASSED");
                break;
            case TEST_FAILED:  // Test is done and failed
                System.err.println("Server not responding correctly. Aborting!");
                return;  // This is a fatal error for the test, stop now.
            case TEST_UNDECIDED:  // Test ran into non-fatal error
                System.err.println("Server is down. Aborting!");
                return;
        }

        System.out.println();

        /*
        ========================================================
   				   BASIC PROTOCOL TEST STAGE
        ========================================================
         */

        // Ensure basic protocol works with a single key value pair.  If not, then completly bail!

        boolean basicProtocolOk = true;

        TestStatus testPutGet = TestsNewThree.testPutGet(bigListServerNodes, VALUE_LENGTH);
        System.out.println(testPutGet);

        // Track whether our basic protocol appears functional
        basicProtocolOk = basicProtocolOk && (testPutGet == TestStatus.TEST_PASSED);

        if (!basicProtocolOk) {
            System.err.println("Potentially buggy implementation. Aborting!");
            return;
        }

        System.out.println();

        // Remove test: put first, then remove

        System.out.println(TestsTwo.testPutGetRemGet(bigListServerNodes, VALUE_LENGTH));

        System.out.println();

        // Put-put test: put first, then put again, then get

        System.out.println(TestsTwo.testPutPutGet(bigListServerNodes, VALUE_LENGTH));

        System.out.println();

        // Put-rem-rem test

        System.out.println(TestsTwo.testPutRemRem(bigListServerNodes, VALUE_LENGTH));

        System.out.println();

        // Invalid command test

        System.out.println(TestsTwo.testInvalidCommand(bigListServerNodes));

        System.out.println();

        /*
        ========================================================
                        MULTI-CLIENT PERFORMANCE TEST STAGE
        ========================================================
         */

        KVSTestStats testStats = new KVSTestStats();
        // 1 client, 100 loops, capped at 300000 ms (5 minutes). A failure is reported but nothing
        // is skipped, because this is the last stage.
        TestStatus status = TestsNewThree.testMultiClientPerformance(bigListServerNodes, MAX_CLIENTS, MAX_CLIENT_LOOPS, testStats, MAX_TEST_TIME_MS);

        if (testStats.getResponseCount() != 0){
            testStats.printAggregateSummaryStats();
        } else {
            System.err.println("No response statistics collected!");
        }

        // Abort if we concluded that the test did not yield PASS results
        if (status != TestStatus.TEST_PASSED) {
            System.err.println("Test did not pass. Aborting. Maximum Clients = " + MAX_CLIENTS);
        }

        System.out.println();

        /*
        ========================================================
                                 DONE
        ========================================================
         */
        System.out.println("Completed A3 BASIC Tests.");
    }

    /**
     * Full evaluation run. When secret is "0", the instance-type requirement, the login and the
     * final submission are all skipped, but every test still runs.
     */
    private static void executeThirdAssignmentEvalTests(String nodesListPath, String secret, boolean submitResults) throws IOException {

        // Global test configuration options

        final int MAX_CLIENTS = 8;
        final int MAX_PROTOCOL_CAPACITY_VALUE_BYTES = 500; // 500 bytes value length used
        // 67108864 = 64 × 1024 × 1024, the 64 MiB limit named in the FAIL_IMMEDIATELY messages.
        final long memory_limit = 67108864;


        // 73400320 = 70 × 1024 × 1024. The capacity stages divide this by the value size with long
        // division that truncates: 7340 for 10000 bytes and 146800 for 500 bytes. This target is 6
        // MiB above memory_limit.
        final long MAX_CAPACITY_MEM_BYTES = 73400320; // 70Mb



        final long MAX_TEST_TIME_MS = 60_000; // milliseconds --> max test time is 1 minute for performance
        final long MAX_CAPACITY_TEST_TIME_MS = 540_000; // milliseconds --> max test time is 9 minutes

        final int MAX_CAPACITY_VALUE_BYTES = 10000;

        final int VALUE_LENGTH = 32; // bytes
        // The largest value length matches MAX_CAPACITY_VALUE_BYTES. INVALID_VALUE_LENGTH (12000)
        // is set above it.
        final int[] VALUE_LENGTH_LIST = new int[]{8,32, 2048, MAX_CAPACITY_VALUE_BYTES};
        final int INVALID_KEY_LENGTH = 128; // bytes
        final int INVALID_VALUE_LENGTH = 12000; // bytes
        /*
        ========================================================
                        INITIALIZATION STAGE
        ========================================================
         */

        System.out.println();
        // Set before any request so that every stage runs with the same minimum cache duration.
        TestsConfig.setMinCacheDuration(1);


        // Assemble list of server nodes
        ArrayList<ServerNode> nodesList;

        try {
            nodesList = ServerNode.buildServerNodeList(nodesListPath);
            System.out.println("[Info] Created server list successfully.");
        } catch (Exception e) {
            System.err.println("Error building server list file!");
            return;
        }

        ArrayList<KVSResultField> resultMap = new ArrayList<KVSResultField>();

        // These six metadata fields are added only when submitResults is true, yet they count
        // toward resultsCount. Submission therefore needs both this flag and a secret other than
        // "0".
        if (submitResults) {
            System.out.println("[Info] Checking if the test client is running on AWS");

            String instanceType = TestUtils.getAWSInstanceType();
            // "NA" only prints a warning here. With a real secret, the t2.micro check below then
            // ends the run.
            if (instanceType.equals("NA")) {
                System.err.println("Unable to determine instance type.");
                System.err.println("Make sure you are running the test client on an AWS instance");

            } else {
                System.out.println("Detected instance type: " + instanceType);
            }

            System.out.println();



            if (!secret.equals("0") && !instanceType.equals("t2.micro")) {
                System.err.println("Error! Need to run the test client on a t2.micro EC2 instance to be able to submit results!");
                return;
            }

            resultMap.add(new KVSResultField("Test Start Time", (new Date()).toString()));
            resultMap.add(new KVSResultField("Client AWS Instance Type", instanceType));
            resultMap.add(new KVSResultField("Client Local IP", (InetAddress.getLocalHost()).toString()));
            resultMap.add(new KVSResultField("Client Local Hostname", (InetAddress.getLocalHost()).getHostName()));
            resultMap.add(new KVSResultField("Server List", TestDriver.getFileName(nodesList)));
            resultMap.add(new KVSResultField("Server Count", Integer.toString(nodesList.size())));
        }


        System.out.println();

        /*
        ========================================================
                      READINESS STAGE
        ========================================================
         */

        TestStatus isAlive = TestsTwo.testIsAlive(nodesList);
        switch (isAlive) {
            case TEST_PASSED:  // Test is done and passed
                System.out.println("TEST PASSED");
                break;
            case TEST_FAILED:  // Test is done and failed
                System.err.println("Server not responding correctly. Aborting!");
                return;  // This is a fatal error for the test, stop now.
            case TEST_UNDECIDED:  // Test ran into non-fatal error
                System.err.println("Server is down. Aborting!");
                return;
        }

        // Login comes after the liveness check, so an unreachable server stops the run before the
        // secret is ever validated.
        if (submitResults && !secret.equals("0")) {
            if (!TestDriver.postClientInfo(assignmentID, clientVersion, secret)) {
                return;
            }
        }


        System.out.println();



        /*
        ========================================================
           BASIC PROTOCOL TEST STAGE and VALUE LENGTH TEST
        ========================================================
         */

        // Ensure basic protocol works with a single key value pair.  If not, then completely bail!

        boolean basicProtocolOk = true;

        TestStatus testPutGet = TestStatus.TEST_UNDECIDED;

        // Every length runs before the abort check, so all four statuses are printed even after an
        // early failure.
        for (int valueLength: VALUE_LENGTH_LIST) {
            testPutGet = TestsNewThree.testPutGet(nodesList, valueLength);
            System.out.println(testPutGet);

            // Track whether our basic protocol appears functional
            basicProtocolOk = basicProtocolOk && (testPutGet == TestStatus.TEST_PASSED);
            System.out.println();
        }


        if (!basicProtocolOk) {
            System.err.println("Potentially buggy implementation. Aborting!");
            return;
        }

        // Only the status of the last length is recorded. Any failure has already returned, so
        // this field is always TEST_PASSED.
        resultMap.add(new KVSResultField("Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));

        System.out.println();


        /*
        ========================================================
                   PUT with version Test
        ========================================================
         */

        // Ensure basic protocol works with a single key value pair.  If not, then completely bail!

        basicProtocolOk = true;

        for (int valueLength: VALUE_LENGTH_LIST) {
            // Runs against the first node only, unlike the other stages, which get the whole list.
            TestStatus testPutGetWithVersion = TestsPool.testPutGetWithVersion(nodesList.get(0), valueLength);
            System.out.println(testPutGetWithVersion);

            // Track whether our basic protocol appears functional
            basicProtocolOk = basicProtocolOk && (testPutGetWithVersion == TestStatus.TEST_PASSED);

            // One field per value length, so four entries share this name. JSON keeps only the
            // last, but the list size grows by four.
            resultMap.add(new KVSResultField("Double PUT with version", TestUtils.statusToDouble(testPutGetWithVersion)));
        }

        // Checked after all four lengths, so a failure still leaves its fields in resultMap before
        // returning.
        if (!basicProtocolOk) {
            System.err.println("Potentially buggy implementation. Aborting!");
            return;
        }
        System.out.println();

        /*
        ========================================================
                        REMOVE TEST STAGE
        ========================================================
         */

        // Remove test: put first, then remove

        TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(nodesList, VALUE_LENGTH);
        System.out.println(testPutGetRemGet);
        resultMap.add(new KVSResultField("Remove Operation", TestUtils.statusToDouble(testPutGetRemGet)));


        System.out.println();


        /*
        ========================================================
                        REMOVE REMOVE TEST STAGE
        ========================================================
         */

        // Put-rem-rem test

        TestStatus testPutRem = TestsTwo.testPutRemRem(nodesList, VALUE_LENGTH);
        System.out.println(testPutRem);
        resultMap.add(new KVSResultField("Double Remove", TestUtils.statusToDouble(testPutRem)));


        System.out.println();

        /*
        ========================================================
                        INVALID COMMAND TEST STAGE
        ========================================================
         */

        // Invalid command test

        TestStatus invalidCommand = TestsTwo.testInvalidCommand(nodesList);
        System.out.println(invalidCommand);
        resultMap.add(new KVSResultField("Invalid Command", TestUtils.statusToDouble(invalidCommand)));

        System.out.println();


        /*
        ========================================================
                        AT-MOST-ONCE POLICY TEST STAGE
        ========================================================
         */
        TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(nodesList);
        System.out.println(statusAtMostOnce);
        resultMap.add(new KVSResultField("At-Most-Once Policy", TestUtils.statusToDouble(statusAtMostOnce)));

        System.out.println();

        /*
        ========================================================
                       AT-MOST-ONCE POLICY EMPTY REMS
        ========================================================
         */
        TestStatus statusAtMostOnceEmptyREMs = TestsPool.testAtMostOncePolicyEmptyREMs(nodesList);
        System.out.println(statusAtMostOnceEmptyREMs);
        resultMap.add(new KVSResultField("At-Most-Once Policy Empty REMs", TestUtils.statusToDouble(statusAtMostOnceEmptyREMs)));

        System.out.println();

        /*
        ========================================================
                       AT-MOST-ONCE POLICY ERROR RETURN CODE
        ========================================================
         */
        TestStatus statusAtMostOnceErrorReturnCode = TestsPool.testAtMostOncePolicyErrorReturnCode(nodesList);
        System.out.println(statusAtMostOnceErrorReturnCode);
        resultMap.add(new KVSResultField("At-Most-Once Policy Error Return Code", TestUtils.statusToDouble(statusAtMostOnceErrorReturnCode)));

        System.out.println();



        /*
        ========================================================
                        MULTI-CLIENT PERFORMANCE TEST STAGE
        ========================================================
         */
        for (int c = 1; c <= MAX_CLIENTS; c *= 2) {
            // c takes the values 1, 2, 4 and 8. Each round gets fresh stats and at most 60000 ms.
            KVSTestStats testStats = new KVSTestStats();
            TestStatus status = TestsNewThree.testMultiClientPerformanceTimed(nodesList, c, testStats, MAX_TEST_TIME_MS);

            if (testStats.getResponseCount() != 0) {
                testStats.printAggregateSummaryStats(resultMap);
            } else {
                System.err.println("No response statistics collected!");
            }

            // Abort if we concluded that the test did not yield PASS results
            if (status != TestStatus.TEST_PASSED) {
                System.err.println("Test did not pass. Aborting. Maximum Clients = " + c);
               // Rounds with more clients are skipped. Any fields those rounds would have appended
               // are then absent, which affects the resultsCount check.
               break;
            }
            System.out.println();
        }
        System.out.println();


        /*
        ========================================================
                        MULTI-CLIENT CRASH STAGE
        ========================================================
         */
        TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(nodesList);
        System.out.println(multiClientCrash);
        resultMap.add(new KVSResultField("Multi-Client Crash", TestUtils.statusToDouble(multiClientCrash)));


        // The printed 10 seconds is only text; the real wait comes from TestsConfig. This pause
        // keeps crash-stage entries from counting against the capacity stage that follows.
        System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
        TestsPool.pause(TestsConfig.getInterTestsPausePeriod());


        System.out.println();


        /*
        ====================================================================
                   (!!WARNING MEMORY TEST!!) SINGLE-CLIENT CAPACITY TEST STAGE
        ====================================================================
         */


        TestStatus capacity1 = TestsTwo.testSingleClientCapacity(nodesList, MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_MEM_BYTES / MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_TEST_TIME_MS, memory_limit, resultMap);
        System.out.println(capacity1);
        resultMap.add(new KVSResultField("Single Client Capacity Test 1", TestUtils.statusToDouble(capacity1)));

        // Exceeding the memory limit ends the whole run, so shutdown and submission never happen.
        if (capacity1 == TestStatus.FAIL_IMMEDIATELY) {
            System.out.println("Your memory usage exceeded 64Mb. Abort");
            return;
        }


        System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
        TestsPool.pause(TestsConfig.getInterTestsPausePeriod());


        System.out.println();


        /*
        ====================================================================
                        SINGLE-CLIENT CAPACITY TEST STAGE
        ====================================================================
         */
        TestStatus capacity2 = TestsTwo.testSingleClientCapacity(nodesList, MAX_PROTOCOL_CAPACITY_VALUE_BYTES, MAX_CAPACITY_MEM_BYTES / MAX_PROTOCOL_CAPACITY_VALUE_BYTES, MAX_CAPACITY_TEST_TIME_MS, memory_limit, resultMap);
        System.out.println(capacity2);
        resultMap.add(new KVSResultField("Single Client Capacity Test 2", TestUtils.statusToDouble(capacity2)));
        // The pause before the invalid key and value stages is dropped only when this test has not
        // already ended the run.
        if (capacity2 == TestStatus.FAIL_IMMEDIATELY) {
            System.out.println("Your memory usage exceeded 64Mb. Abort");
            return;
        }


        System.out.println();


        /*
        ========================================================
                        INVALID KEY TEST STAGE
        ========================================================
         */

        TestStatus invalidKey = TestsPool.testInvalidKey(nodesList, INVALID_KEY_LENGTH);
        System.out.println(invalidKey);
        resultMap.add(new KVSResultField("Invalid Key Test",TestUtils.statusToDouble(invalidKey)));

        System.out.println();


        /*
        ========================================================
                        INVALID VALUE TEST STAGE
        ========================================================
         */

        TestStatus invalidValue = TestsPool.testInvalidValue(nodesList, INVALID_VALUE_LENGTH);
        System.out.println(invalidValue);
        resultMap.add(new KVSResultField("Invalid Value Test",TestUtils.statusToDouble(invalidValue)));
        System.out.println();


           /*
                ========================================================
                                SHUTDOWN TEST STAGE
                ========================================================
                 */
        // Shutdown during the test as the last task
        TestsPool.testShutdownList(nodesList);

 /*
        ========================================================
                    WAITING FOR THE SHUTDOWN TO FINISH
        ========================================================
         */
        // Wait 5 seconds

        try {
            // Gives the servers time to exit before the liveness check. An interrupt cuts the wait
            // short and the check runs anyway.
            Thread.sleep(5000);

        } catch (InterruptedException e) {
        }

        // Check that all servers are down
        TestStatus shutdown = TestsPool.testIfAllDead(nodesList);
        resultMap.add(new KVSResultField("Shutdown Test", TestUtils.statusToDouble(shutdown)));

        if (shutdown != TestStatus.TEST_PASSED) {
            System.out.println("Warning: Server is still up after being issued shutdown command!");
        }

         /*
        ========================================================
                         MEMORY CAPACITY A3 SUMMARY
        ========================================================
         */
        double code = TestsNewThree.printResultMapSummary(resultMap);
        // The code is computed from the fields collected so far, so it is added last and does not
        // cover itself.
        resultMap.add(new KVSResultField("Verification Code", code));

        // 24 fields are added directly in this method. The rest come from the calls that receive
        // resultMap, so adding or removing a stage, or changing the client loop, changes the
        // expected total.
        int resultsCount = 46;

        // Submit the results to the backend
        if (!secret.equals("0")) {
            // A size mismatch skips submission without a retry.
            if (resultMap.size() == resultsCount) {
                if (TestDriver.postResultsJSON(secret, resultMap)) {
                    System.out.println("Results server is up. Secret is valid.");
                    System.out.println("Results successfully submitted.");
                } else {
                    System.err.println("Either the results server is down or secret is invalid.");
                    System.err.println("Failed to submit results!");
                }
            } else {
                System.out.println("[Error] Invalid results statistics size. Results no submitted.");
            }
        }

        System.out.println();
        System.out.println("Completed A3 Tests.");
    }

    private static void executeForthAssignmentDummyTests(String nodesListPath) {
        // Global test configuration options

        final int MAX_CLIENTS = 1;
        final int MAX_CLIENT_LOOPS = 100;
        final int VALUE_LENGTH = 32; // bytes
        final long MAX_TEST_TIME_MS = 300000;  // milliseconds --> max test time is 5 minute

        // Timeout sequence for request retries: 40, 80, 160, 240, 480
        RRClientAPI.setTimeoutSequence(new int[]{40,80,160,240,480});


        // Set the minimum cache duration to 1
        TestsConfig.setMinCacheDuration(1);


        // The timeout sequence and the cache duration are set through static calls before the
        // server list is read, so they apply to every request in this run. The basic A3 run sets
        // neither.
        System.out.println("[A4 DUMMY TESTS - THIS IS A DUMMY TEST CLIENT NOT THE FINAL EVALUATION CLIENT]");
        System.out.println();

		/*
        ========================================================
						INITIALIZATION STAGE
        ========================================================
		 */

        // Assemble list of server nodes
        ArrayList<ServerNode> bigListServerNodes;

        try {
            bigListServerNodes = ServerNode.buildServerNodeList(nodesListPath);
            System.out.println("[Info] Created server list successfully.");
        } catch (Exception e) {
            System.err.println("Error building server list file!");
            return;
        }

        if (bigListServerNodes.size() <= 0) {
            System.err.println("Error in the server list file!");
            return;
        }

        System.out.println();

        /*
        ========================================================
						 READINESS STAGE
        ========================================================
         */
        // Ping the server to see if it is alive

        TestStatus ping = TestsTwo.testIsAlive(bigListServerNodes);

        switch (ping) {
            case TEST_PASSED:  // Test is done and passed
                System.out.println("TEST PASSED");
                break;
            case TEST_FAILED:  // Test is done and failed
                System.err.println("Server not responding correctly. Aborting!");
                return;  // This is a fatal error for the test, stop now.
            case TEST_UNDECIDED:  // Test ran into non-fatal error
                System.err.println("Server is down. Aborting!");
                return;
        }

        System.out.println();

        /*
        ========================================================
   				   BASIC PROTOCOL TEST STAGE
        ========================================================
         */

        // Ensure basic protocol works with a single key value pair.  If not, then completly bail!

        boolean basicProtocolOk = true;

        TestStatus testPutGet = TestsNewThree.testPutGet(bigListServerNodes, VALUE_LENGTH);
        System.out.println(testPutGet);

        // Track whether our basic protocol appears functional
        basicProtocolOk = basicProtocolOk && (testPutGet == TestStatus.TEST_PASSED);

        if (!basicProtocolOk) {
            System.err.println("Potentially buggy implementation. Aborting!");
            return;
        }

        System.out.println();

        // Remove test: put first, then remove

        System.out.println(TestsTwo.testPutGetRemGet(bigListServerNodes, VALUE_LENGTH));

        System.out.println();

        // Put-put test: put first, then put again, then get

        System.out.println(TestsTwo.testPutPutGet(bigListServerNodes, VALUE_LENGTH));

        System.out.println();

        // Put-rem-rem test

        System.out.println(TestsTwo.testPutRemRem(bigListServerNodes, VALUE_LENGTH));

        System.out.println();

        // Invalid command test

        System.out.println(TestsTwo.testInvalidCommand(bigListServerNodes));

        System.out.println();


        /*
        ========================================================
                        MULTI-CLIENT PERFORMANCE TEST STAGE
        ========================================================
         */

        KVSTestStats testStats = new KVSTestStats();
        TestStatus status = TestsNewThree.testMultiClientPerformance(bigListServerNodes, MAX_CLIENTS, MAX_CLIENT_LOOPS, testStats, MAX_TEST_TIME_MS);

        if (testStats.getResponseCount() != 0){
            testStats.printAggregateSummaryStats();
        } else {
            System.err.println("No response statistics collected!");
        }

        // Abort if we concluded that the test did not yield PASS results
        if (status != TestStatus.TEST_PASSED) {
            System.err.println("Test did not pass. Aborting. Maximum Clients = " + MAX_CLIENTS);
        }

        System.out.println();

        /*
        ========================================================
                                 DONE
        ========================================================
         */
        System.out.println("Completed A4 DUMMY Tests.");
    }

}
