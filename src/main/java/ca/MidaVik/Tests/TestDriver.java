/*
 * Drives a command-line test client for a deployment of key-value store servers. main picks one
 * runner from the assignment number plus TEST_TYPE. Each runner parses options with Apache Commons
 * CLI, sends System.out and System.err to a log file, calls one execute method and then restores
 * the console streams. The execute methods run checks in a fixed order and append KVSResultField
 * entries to one list; most of them first set the shared RRClientAPI retry timeouts and the
 * TestsConfig cache duration. In submit mode postClientInfo is called before the bulk of the
 * tests, and postResultsJSON only once the list has its expected size.
 */
package ca.MidaVik.Tests;

import ca.MidaVik.Assignments.AssignmentEleven;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.JSONObject;

/**
 * Holds only static members, and nothing here creates an instance. Every run method reads the same
 * static configuration fields, and the execute methods change settings held by RRClientAPI and
 * TestsConfig for the whole process, so two runs started in one JVM would see each other's
 * timeouts, cache duration and client count.
 */
public class TestDriver {
    /* Configuration Options */
    private static final int PORT_BASE = 43100;
    /**
     * Single source of the assignment number. assignmentID is derived from it as the string "11",
     * which main joins with TEST_TYPE into the switch key "11F". The run methods use the same
     * string in log file names such as "A11.log", and the memory checks parse it back into the int
     * 11 before passing it on.
     */
    private static final int ASSIGNMENT_NUM = 11;
    /**
     * Read once, when the class is initialised, from the JVM system property result.server, so a
     * run can point at another results host with -Dresult.server=<host>. Setting the property
     * later in the process has no effect, because resultServiceURL is built from this value during
     * the same initialisation.
     */
    private static final String RESULT_SERVER_IP = System.getProperty("result.server", "203.0.113.10");
    /**
     * Version string sent to the results service. postResultsJSON reads this field, while
     * postClientInfo is mostly called with a literal "2" instead; both carry the same value at
     * present, and a 400 reply from the login call is reported as a wrong client version or
     * assignment ID.
     */
    public static final String clientVersion = "2";

    /**
     * Selects the kind of run. "C" sends main straight to runClosedLoopTest; any other value
     * becomes the suffix of the switch key, where "B", "D" and "F" are the suffixes that have
     * cases, so changing it to another letter makes main print the invalid-ID message.
     */
    private static final String TEST_TYPE = "F";
    /**
     * String form of ASSIGNMENT_NUM. It is sent as the "Assignment ID" key in both JSON bodies, so
     * the results service sees the same number that the switch in main used to choose the runner.
     */
    public static final String assignmentID = Integer.toString(ASSIGNMENT_NUM);

    /**
     * Base address of the results service, port 43111 on RESULT_SERVER_IP; postClientInfo appends
     * "/login" and postResultsJSON appends "/submit". String.formatted needs Java 15 or later, and
     * the value is fixed when the class is initialised.
     */
    private static final String resultServiceURL = "http://%s:%d".formatted(RESULT_SERVER_IP, 43111);

    /**
     * Submits the collected result fields as one JSON object and reports whether the service
     * answered HTTP 200. Each attempt rebuilds the body and opens a new connection, so a retry
     * sends exactly what the first attempt sent and never reuses a failed connection.
     */
    public static Boolean postResultsJSON(String secret, List<KVSResultField> resultMap) {
        // Up to ten attempts. Every failed attempt, including the tenth, is followed by a pause
        // that the log announces as 60 seconds, so a submission that never succeeds blocks for
        // about ten minutes before false is returned to the caller.
        for (int i = 0; i < 10; i++) {
            try {
                // The three identity keys go in first and the result fields after them.
                // JSONObject.put replaces an existing key, so a result key that repeats keeps only
                // its last value, and a result named "Secret", "Assignment ID" or "Client Version"
                // would overwrite the identity value placed here.
                JSONObject request_json = new JSONObject();
                request_json.put("Secret",secret);
                request_json.put("Assignment ID", assignmentID);
                request_json.put("Client Version", TestDriver.clientVersion);
                // Fields are added in list order. The list may hold the same key several times,
                // for example four "Double PUT with version" entries in some sequences, but the
                // JSON object ends up with one entry per distinct key, so the body can have fewer
                // keys than the list has entries.
                for (KVSResultField result : resultMap) {
                    request_json.put(result.key, result.value);
                }

                // getBytes without an argument encodes with the platform default charset, so any
                // non-ASCII text, for instance in a hostname or a date string, is encoded however
                // the client machine is configured, while the Content-Type header names no
                // charset.
                byte[] request_bytes = request_json.toString().getBytes();

                URL url = new URL(resultServiceURL + "/submit");
                // openConnection only prepares the request; the connection is made when the output
                // stream is requested. setDoOutput(true) has to come before getOutputStream,
                // because HttpURLConnection refuses to hand out a request body stream otherwise.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                // Writes the whole JSON body in one call and flushes it; the request is completed
                // and the reply read when the status code is requested below.
                OutputStream os = conn.getOutputStream();
                os.write(request_bytes);
                os.flush();

                // For 4xx and 5xx replies HttpURLConnection returns the code here rather than
                // throwing, so an error status reaches the else branch and is retried, while
                // network failures throw and reach the catch block instead.
                int response_code = conn.getResponseCode();
                conn.disconnect();

                // Only exactly 200 counts as success. Any other 2xx code, a redirect or an error
                // status is logged with its number and leads to another attempt after the pause.
                if (response_code == 200) {
                    System.out.println("[Info] Submission Successful!");
                    return true;
                } else {
                    System.out.println("[Info] Submission Unsuccessful! Maybe there is a temporary network problem. HTTP code: " + response_code);
                }
            } catch (Exception e) {
                System.out.println("[Info] Submission Unsuccessful! Exception: " + e.getMessage());
            }
            System.out.println("[Info] Will try to re-submit after 60 seconds!");
            Tests.pause(60L);
        }

        // Reached only after all ten attempts failed. The callers print their own failure message
        // and then finish normally, since no later step depends on the submission.
        return false;
    }

    /**
     * Checks the secret, assignment ID and client version with the results service before tests
     * run, in a single attempt with no retry. The parameters have the same names as the static
     * fields assignmentID and clientVersion and shadow them, so the values passed in are the ones
     * sent.
     */
    public static Boolean postClientInfo(String assignmentID, String clientVersion, String secret) {
        try {
            JSONObject request_json = new JSONObject();
            request_json.put("Assignment ID", assignmentID);
            request_json.put("Client Version", clientVersion);
            request_json.put("Secret",secret);

            byte[] request_bytes = request_json.toString().getBytes();

            // Posted to "/login", unlike the results, which go to "/submit"; the body holds only
            // the three identity keys and no test data.
            URL url = new URL(resultServiceURL + "/login");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            OutputStream os = conn.getOutputStream();
            os.write(request_bytes);
            os.flush();

            // The status alone decides the outcome: 401 means a rejected secret and 400 a wrong
            // client version or assignment ID, and both end the caller's run; only 200 lets the
            // caller continue.
            int response_code = conn.getResponseCode();
            conn.disconnect();

            if (response_code == 401) {
                System.err.println("[Error] Invalid secret code. Aborting.");
                return false;
            } else if ( response_code == 400) {
                System.err.println("[Error] Client version or assignment ID is incorrect. Assignment ID: " + assignmentID + " Client version: " + clientVersion);
                System.err.println("[Error] You are not using the latest client version. Please check Piazza.");
                return false;
            } else if (response_code == 200) {
                System.out.println("[Info] Correct submission information.");
                return true;
            } else {
                // Any other code, including other 2xx values, is treated as a failure, and the
                // caller stops just as it does for 401 or 400.
                System.out.println("[Error] Unable to submit. Error code: " + response_code);
                System.out.println("[Error] Contact the TAs");
                return false;
            }
        } catch (Exception e) {
            // The stack trace goes to System.err, which the run methods have already pointed at
            // the log file, so a connection problem during registration appears in the log rather
            // than on the console, and the caller stops.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds one string naming every node as host_port_ in list order, with a trailing underscore.
     * For example nodes hostA on 43100 and hostB on 43101 give "hostA_43100_hostB_43101_". The
     * execute methods record it as the "Server List" field, so the submitted value depends on the
     * order of the list file.
     */
    public static String getFileName(List<ServerNode> serverNodes) {
        String fileName = "";
        for (ServerNode node : serverNodes) {
            fileName = fileName + node.getHostName() + "_" + node.getPortNumber() + "_";
        }
        return fileName;
    }


    /**
     * Runs a short single-client check sequence with no result collection or submission. The
     * server list must load and be non-empty, every node must pass the liveness test, and one
     * 32-byte PUT/GET must pass; after that the remaining tests only print their status and none
     * can stop the run. It sets neither the retry timeouts nor the cache duration, so it runs with
     * whatever RRClientAPI and TestsConfig already hold.
     */
    private static void executeThirdAssignmentBasicTests(String nodesListPath) {
        // A single client looping 100 times for the performance stage, bounded by 300000 ms, which
        // is five minutes; VALUE_LENGTH is the value size for every PUT this method sends.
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
            // Any exception while reading or parsing the list file ends the method after one
            // message; the exception itself is not printed, so the log does not say which line of
            // the file was at fault.
            bigListServerNodes = ServerNode.buildServerNodeList(nodesListPath);
            System.out.println("[Info] Created server list successfully.");
        } catch (Exception e) {
            System.err.println("Error building server list file!");
            return;
        }

        // A list that loads but holds no nodes is rejected here, before any request is sent.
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

        // Only TEST_FAILED and TEST_UNDECIDED stop the run. Any other status, such as
        // FAIL_IMMEDIATELY, matches no case, and the method goes on as if the ping had passed.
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

        // The one gate of this method: a failed basic PUT/GET ends the run, while the remove,
        // put-put, put-rem-rem and invalid-command tests that follow have their status printed but
        // never checked.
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
        // Runs the load test with MAX_CLIENTS clients and MAX_CLIENT_LOOPS loops each. testStats
        // gathers the response data, and its summary is printed only when at least one response
        // arrived, since there is nothing to aggregate otherwise.
        TestStatus status = TestsNewThree.testMultiClientPerformance(bigListServerNodes, MAX_CLIENTS, MAX_CLIENT_LOOPS, testStats, MAX_TEST_TIME_MS);

        if (testStats.getResponseCount() != 0){
            testStats.printAggregateSummaryStats();
        } else {
            System.err.println("No response statistics collected!");
        }

        // Abort if we concluded that the test did not yield PASS results
        if (status != TestStatus.TEST_PASSED) {
            // Whatever the status, only the completion message follows, so the method ends in the
            // same way whether or not this stage passed.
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
     * Runs the graded sequence for one assignment and, when a secret other than "0" is given,
     * submits the results. It loads the node list, records client details in submit mode, checks
     * liveness, registers in submit mode, then runs correctness, at-most-once, performance, crash,
     * two memory-capacity, invalid key and value, and shutdown tests, adding a field after each. A
     * run that returns early submits nothing, and at the end the list must hold exactly 46 fields
     * before postResultsJSON is tried.
     */
    private static void executeThirdAssignmentEvalTests(String nodesListPath, String secret, boolean submitResults) throws IOException {

        // Global test configuration options

        final int MAX_CLIENTS = 8;
        // Value size for the second capacity test; MAX_CAPACITY_MEM_BYTES divided by it sets the
        // number of items that test stores.
        final int MAX_PROTOCOL_CAPACITY_VALUE_BYTES = 500; // 500 bytes value length used
        // 64 MiB: 64 × 1024 × 1024 = 67108864 bytes, passed to both capacity tests as the memory
        // limit; a FAIL_IMMEDIATELY result from either test is reported as memory use above 64Mb.
        final long memory_limit = 67108864;


        // 70 MiB, 70 × 1024 × 1024 = 73400320 bytes, the total payload each capacity test tries to
        // store, which is larger than the 64 MiB memory_limit passed with it.
        final long MAX_CAPACITY_MEM_BYTES = 73400320; // 70Mb



        // Each performance run is bounded by one minute and each capacity run by nine; the two
        // bounds are independent, so raising one does not affect the other.
        final long MAX_TEST_TIME_MS = 60_000; // milliseconds --> max test time is 1 minute for performance
        final long MAX_CAPACITY_TEST_TIME_MS = 540_000; // milliseconds --> max test time is 9 minutes

        final int MAX_CAPACITY_VALUE_BYTES = 10000;

        final int VALUE_LENGTH = 32; // bytes
        // Every basic PUT/GET size from 8 bytes up to the 10000-byte capacity value is tried. The
        // last entry is MAX_CAPACITY_VALUE_BYTES itself, so changing that constant also changes
        // the largest value in the basic tests.
        final int[] VALUE_LENGTH_LIST = new int[]{8,32, 2048, MAX_CAPACITY_VALUE_BYTES};
        // Lengths handed to the invalid-key and invalid-value tests; 12000 bytes is above the
        // 10000-byte values that the basic tests store successfully.
        final int INVALID_KEY_LENGTH = 128; // bytes
        final int INVALID_VALUE_LENGTH = 12000; // bytes
        /*
        ========================================================
                        INITIALIZATION STAGE
        ========================================================
         */

        System.out.println();
        // A setting held by TestsConfig for the whole process, made before any request; it stays
        // in force for every later test in this JVM.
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

        // Despite its name this is an ordered list, not a map: duplicate keys are kept, and its
        // size is compared with 46 before submission, so every add below, including those made
        // inside the called tests, counts towards that number.
        ArrayList<KVSResultField> resultMap = new ArrayList<KVSResultField>();

        if (submitResults) {
            System.out.println("[Info] Checking if the test client is running on AWS");

            // The value "NA" only prints a warning here; the t2.micro comparison below decides
            // whether the run can continue.
            String instanceType = TestUtils.getAWSInstanceType();
            if (instanceType.equals("NA")) {
                System.err.println("Unable to determine instance type.");
                System.err.println("Make sure you are running the test client on an AWS instance");

            } else {
                System.out.println("Detected instance type: " + instanceType);
            }

            System.out.println();



            // In submit mode the secret is the student ID, so this check applies to every
            // submitting run unless that ID is "0"; an "NA" instance type fails it too, ending the
            // run before any field is recorded.
            if (!secret.equals("0") && !instanceType.equals("t2.micro")) {
                System.err.println("Error! Need to run the test client on a t2.micro EC2 instance to be able to submit results!");
                return;
            }

            // Six identity fields are added only in submit mode, so a test-mode list is six
            // entries shorter; the size check at the end only runs when the secret is not "0",
            // which in practice means submit mode.
            resultMap.add(new KVSResultField("Test Start Time", (new Date()).toString()));
            resultMap.add(new KVSResultField("Client AWS Instance Type", instanceType));
            // InetAddress.getLocalHost().toString() yields the "hostname/address" form, and
            // getHostName gives the name alone. The lookup can throw UnknownHostException, which
            // this method passes on through its IOException clause.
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
        // The same readiness rule as the basic runs: a failed or undecided liveness test stops
        // here, before the client registers with the results service.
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

        // Registration happens only after the servers answered and only when results will be
        // submitted; a rejected secret or version ends the run before any correctness test.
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

        // Starts as TEST_UNDECIDED and is overwritten by each value length, so after the loop it
        // holds the status of the 10000-byte run. Because any failure aborts below, the field
        // recorded afterwards is the passed status whenever it is reached.
        TestStatus testPutGet = TestStatus.TEST_UNDECIDED;

        // All four lengths run even after one has failed; the flag only ANDs the results together,
        // and the decision to abort is made after the loop.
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

        // The key includes a trailing space, and the results service receives it exactly as
        // written, so renaming it changes the submitted field.
        resultMap.add(new KVSResultField("Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));

        System.out.println();


        /*
        ========================================================
                   PUT with version Test
        ========================================================
         */

        // Ensure basic protocol works with a single key value pair.  If not, then completely bail!

        basicProtocolOk = true;

        // Runs against the first node only and adds one field per value length, giving four
        // entries with the same key. The size check counts all four even though the JSON body
        // keeps only the last of them.
        for (int valueLength: VALUE_LENGTH_LIST) {
            TestStatus testPutGetWithVersion = TestsPool.testPutGetWithVersion(nodesList.get(0), valueLength);
            System.out.println(testPutGetWithVersion);

            // Track whether our basic protocol appears functional
            basicProtocolOk = basicProtocolOk && (testPutGetWithVersion == TestStatus.TEST_PASSED);

            resultMap.add(new KVSResultField("Double PUT with version", TestUtils.statusToDouble(testPutGetWithVersion)));
        }

        // Checked after all four lengths have been recorded, so a failing length still leaves its
        // fields in the list when the run ends.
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
        // From here the tests record their status but none stops the run; a failure only lowers
        // that field's value in the submitted results.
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
        // The at-most-once behaviour is checked three ways in a row: the basic policy test and the
        // two pool tests with empty REMs and with error return codes, each recorded under its own
        // key.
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
            // c doubles from 1, so the runs use 1, 2, 4 and 8 clients, each with a fresh
            // KVSTestStats and the 60000 ms bound. The first run that does not pass breaks out of
            // the loop and the larger counts are skipped; each run with responses adds its summary
            // fields to resultMap, so a shortened loop changes the final count.
            KVSTestStats testStats = new KVSTestStats();
            TestStatus status = TestsNewThree.testMultiClientPerformanceTimed(nodesList, c, testStats, MAX_TEST_TIME_MS);

            if (testStats.getResponseCount() != 0) {
                testStats.printAggregateSummaryStats(resultMap);
            } else {
                System.err.println("No response statistics collected!");
            }

            // Abort if we concluded that the test did not yield PASS results
            if (status != TestStatus.TEST_PASSED) {
                // The loop ends on the first failing client count, but the run itself continues
                // with the crash and capacity stages.
                System.err.println("Test did not pass. Aborting. Maximum Clients = " + c);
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


        System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
        // The printed ten seconds is fixed text; the actual wait is whatever
        // TestsConfig.getInterTestsPausePeriod() returns, and it is placed before the capacity
        // tests as the message about the cache describes.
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

        // FAIL_IMMEDIATELY ends the run at once, after its field was added; nothing is submitted,
        // because submission happens only at the end of the method.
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
            // A fixed five-second wait between the shutdown requests and the check that every node
            // is down; an interrupt ends the wait early, is ignored, and the liveness check still
            // runs.
            Thread.sleep(5000);

        } catch (InterruptedException e) {
        }

        // Check that all servers are down
        TestStatus shutdown = TestsPool.testIfAllDead(nodesList);
        // The shutdown result is recorded and only warned about; it does not block the summary or
        // the submission.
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
        resultMap.add(new KVSResultField("Verification Code", code));

        // Expected size of a full submit-mode list, including the verification code. An early
        // break in the performance loop or a different number of summary fields from the called
        // tests makes the size differ, and then nothing is submitted.
        int resultsCount = 46;

        // Submit the results to the backend
        if (!secret.equals("0")) {
            // Submission depends on the secret, not on submitResults; the run method passes "0" in
            // test mode, so only submit mode can reach postResultsJSON.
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

    /**
     * Same flow as the A3 basic run, but it first sets the retry timeouts and a one-second minimum
     * cache duration. As there, only the liveness check and the first PUT/GET can stop it; the
     * other tests print their status, and nothing is recorded or submitted.
     */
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
            // Same loading rules as the other runs: an exception or an empty list ends the method
            // before any request is sent.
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

        // FAIL_IMMEDIATELY and any other unlisted value fall through the switch, so the run
        // continues as if the ping had passed.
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

        // One 32-byte PUT/GET gates the rest of the run; the tests after it cannot stop it.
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
        // MAX_CLIENTS is 1 here, so this is a single-client run of 100 loops bounded by five
        // minutes, printed but not recorded.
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


	// -------------------------------------------------------------------------------------
	//
	// A4 OPERATIONS
	//
	// -------------------------------------------------------------------------------------
	
	private static void executeFourthAssignmentBasicTests(
			String nodesListPath
			)
	{		
		// Runs the A4 graded sequence in test form. Results are collected into resultMap and a
		// verification code is computed, but there is no registration, instance check or
		// submission, and the list is dropped when the method returns. The stages follow the A3
		// evaluation run, including both capacity tests and the shutdown check, with the retry
		// timeouts and cache duration set first.
		int MAX_CLIENTS 								= 8;								// Maximum number of clients in the multi-client test.
		int MAX_PROTOCOL_CAPACITY_VALUE_BYTES 			= 500;								// Maximum supported value size, used in the protocol capacity test.
		long memory_limit								= 67108864L; 						// 64 MB value.
		long MAX_CAPACITY_MEM_BYTES 					= 73400320;							// Actually 70 Mb
		long MAX_TEST_TIME_MS 							= 60000;							// 60 seconds
		long MAX_CAPACITY_TEST_TIME_MS 					= (long) (MAX_TEST_TIME_MS * 9.0);	// 540 seconds (9 minutes)
		int MAX_CAPACITY_VALUE_BYTES 					= 10000;							// Large value size to be PUT.
		int VALUE_LENGTH 								= 32;								// Moderate value size used by some tests.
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
		// FAIL_IMMEDIATELY and any other value only break out of the switch, so they let the run
		// continue like a pass; only TEST_FAILED and TEST_UNDECIDED stop it.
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

		// Each length is tried even after a failure; testPutGet ends holding the 10000-byte
		// result, which is the one recorded once all four passed.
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
		// One field per value length under the same key, so four entries are added for this test;
		// this method never compares the list size, so the repetition only shows in the summary.
		for(int valueLength : VALUE_LENGTH_LIST)
		{
			testStatus = TestsPool.testPutGetWithVersion(nodesList.get(0), valueLength);
			System.out.println(testStatus);
			basicProtocolOk = basicProtocolOk && (testStatus == TestStatus.TEST_PASSED);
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
		// Runs 1, 2, 4 and 8 clients; the loop stops at the first run that fails, leaving the
		// larger client counts untested, and the next stage starts anyway.
		for(int c = 1; c <= MAX_CLIENTS; c *= 2)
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
				System.err.println("Test did not pass. Aborting. Maximum Clients = " + c);
				break;
			}
			System.out.println();
		}

		// TEST 10: Multi-Client crash test.
		System.out.println();
		testStatus = TestsTwo.testMultiClientCrash(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Multi-Client Crash", TestUtils.statusToDouble(testStatus)));

		// The message is fixed text; the wait length comes from TestsConfig and separates the
		// crash test from the first capacity run.
		System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// TEST 11: Single Client Capacity Test 
		System.out.println();
		// 7340 items of 10000 bytes, the 540000 ms bound and the 64 MiB limit; the test receives
		// resultMap and may add fields of its own before this one is appended.
		testStatus = TestsTwo.testSingleClientCapacity(nodesList, MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_MEM_BYTES / MAX_CAPACITY_VALUE_BYTES, MAX_CAPACITY_TEST_TIME_MS, memory_limit, resultMap);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("Single Client Capacity Test 1", TestUtils.statusToDouble(testStatus)));

		if (testStatus == TestStatus.FAIL_IMMEDIATELY)
		{
			System.out.println("Your memory usage exceeded 64Mb. Abort");
			return;
		}

		System.out.println("Pausing for 10 seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// TEST 12: Single Client Capacity Test 
		System.out.println();
		// 146800 items of 500 bytes; a FAIL_IMMEDIATELY from either capacity run returns before
		// the invalid-key, invalid-value and shutdown stages.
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
		// The shutdown requests go to every listed node; the next steps only wait and then check
		// the nodes.
		TestsPool.testShutdownList(nodesList);

		// Wait for the servers to finish
		try
		{
			// Same fixed five-second wait between the shutdown requests and the check that all
			// nodes are down; an interrupt is ignored.
			Thread.sleep(5000);
		} 
		catch (InterruptedException e)
		{ }

		testStatus = TestsPool.testIfAllDead(nodesList);
		resultMap.add(new KVSResultField("Shutdown Test", TestUtils.statusToDouble(testStatus)));

		if (testStatus != TestStatus.TEST_PASSED)
			System.out.println("Warning: Server is still up after being issued shutdown command!");

		// The code and its field are added, but this method never submits, so they only appear in
		// the printed summary.
		double code = TestsNewThree.printResultMapSummary(resultMap);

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

		// Evaluation sizes differ from the basic run: 5000-byte values for the second capacity
		// test give 73400320 / 5000 = 14680 items, and that test gets twice the time bound of the
		// first.
		int MAX_PROTOCOL_CAPACITY_VALUE_BYTES 			= 5000;						// Maximum supported value size, used in the protocol capacity test.
		long memory_limit 								= 67108864L; 				// 64 MB value.
		long MAX_CAPACITY_MEM_BYTES 					= 73400320;					// Actually 70 Mb
		long MAX_TEST_TIME_MS							= 60000;						// 60 seconds
		long MAX_CAPACITY_TEST_TIME_MS_1 				= 9 * MAX_TEST_TIME_MS;			// 540 seconds (9 minutes)
		long MAX_CAPACITY_TEST_TIME_MS_2 				= 18 * MAX_TEST_TIME_MS;		// 1080 seconds (18 minutes)
		int MAX_CAPACITY_VALUE_BYTES 					= 10000;						// Large value size to be PUT.
		int VALUE_LENGTH 								= 32;							// Moderate value size used by some tests.
		int[] VALUE_LENGTH_LIST 						= {8, 32, 2048, 10000};			// Value sizes used by the basic correctness tests.
		int INVALID_KEY_LENGTH 							= 128;							// Key size used by the invalid-key test.
		int INVALID_VALUE_LENGTH 						= 12000;						// Value size used by the invalid-value test.
		// matches() must cover the whole instance-type string: "c5.xlarge" and "c6a.xlarge" pass,
		// but "c5.2xlarge" fails because \w cannot match the dot and "\.xlarge" must follow
		// directly, and "NA" fails too. AMAZON_INSTANCE_TYPE is only the text shown in the error
		// message.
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
			// Submit mode refuses a deployment whose servers run on the client machine, before any
			// other check; test mode skips this block entirely.
			if (TestUtils.isLocalDeployment(nodesList))
			{
				System.err.println("[Error] Server and client are running on the same machine. Aborting.");
				return;
			}

			System.out.println("[Info] Checking if the test client is running on AWS");
			String instanceType = TestUtils.getAWSInstanceType();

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

			// Passes when the secret is "0" or the type matches; in submit mode the secret is the
			// student ID, so normally the instance type decides.
			if(!(secret.equals("0") || instanceMatch.matches()))
			{
				System.err.println("Error! Need to run the test client on a " + AMAZON_INSTANCE_TYPE + " EC2 instance to be able to submit results!");
				return;
			}

			resultMap.add(new KVSResultField("Test Start Time", new Date().toString()));

			resultMap.add(new KVSResultField("Client AWS Instance Type", instanceType));
			resultMap.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
			resultMap.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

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
			// Registration happens after the liveness check and uses the literal "2" rather than
			// clientVersion; both hold the same value.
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
		
		testStatus = TestStatus.TEST_UNDECIDED;
		
		for(int valueLength : VALUE_LENGTH_LIST)
		{
			// Runs against the first node for each length. Unlike the basic run, one field is
			// recorded after the loop, holding the last status, which is TEST_PASSED whenever the
			// run reaches that point.
			testStatus = TestsPool.testPutGetWithVersion(nodesList.get(0), valueLength);
			System.out.println(testStatus);
			basicProtocolOk = basicProtocolOk && (testStatus == TestStatus.TEST_PASSED);
		}
		
		if (!basicProtocolOk)
		{
			System.err.println("Potentially buggy implementation. Aborting!");
			return;
		}
		
		// A single field for the versioned test here, so this sequence's list has three fewer
		// entries for it than the A4 basic run produces.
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
		// The full at-most-once suite is recorded but not checked; the PUT-based test that follows
		// is the one that can stop the run.
		testStatus = TestsNewThree.testAtMostOncePolicyAdvanced(nodesList);
		System.out.println(testStatus);
		resultMap.add(new KVSResultField("At-Most-Once Policy Full Test", TestUtils.statusToDouble(testStatus)));
		
		// TEST 10: At Most Once Policy with PUT requests; aborts on failure
		System.out.println();
		// This test adds no field of its own: it only gates the run, and a failure returns before
		// the performance stage, so nothing is submitted.
		testStatus = TestsPool.testAtMostOncePolicyPuts(nodesList);
		
		System.out.println(testStatus);
		
		if (testStatus != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-most-once Test Failed. Aborting!");
			return;
		}

		// TEST 11: A series of Multi-Client Performance Tests
		System.out.println();
		// Client counts 1, 2, 8, 32 and 128. A failed run is reported but the loop moves on to the
		// next count, and every run that got responses adds its summary fields.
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

			// No break here, unlike the basic runs; the remaining client counts still run after a
			// failure.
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
		// 7340 items of 10000 bytes within 540000 ms under the 64 MiB limit, as in the A3
		// evaluation.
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
		// 14680 items of 5000 bytes, from 73400320 / 5000 = 14680.064 truncated, with the doubled
		// bound of 1080000 ms.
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

		// Expected size of a complete submit-mode list for this sequence, including the
		// verification code.
		final int resultsCount = 49;

		// Check the number of results
		if (!secret.equals("0"))
		{
			// The count must match exactly; anything else prints an error and skips posting, and
			// test mode skips the whole block.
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



	/**
	 * Runs the A6 sequence: registration and instance checks in submit mode, a local-deployment
	 * check, single-front-end correctness and performance tests on the first node, distributed
	 * tests on all nodes, an insert-capacity test, a PID check and shutdown. Nearly every test is
	 * followed by a wipeout of all nodes, and most failing tests, like every failed wipeout, end
	 * the run, so a submittable list of 208 fields needs a run that got through every stage.
	 */
	private static void executeTestsSix(String fileName, String secret, boolean submit) throws IOException {
		// Defining variables for easy access
		// Configuration Parameters
		final long MAX_TEST_TIME_MS = 1 * 60 * 1000;
		// Client counts for the single-front-end and distributed performance loops; both loops run
		// every count from 1 to 128, each bounded by MAX_TEST_TIME_MS.
		final int[] CLIENT_TYPES_SINGLE_SERVER = new int[] { 1, 2, 8, 32, 128 };
		final int[] BASIC_TESTS_VALUE_LENGTHS = new int[] { 8, 32, 2048, 10000 };
		final int VALUE_LENGTH = 32;
		final int[] CLIENT_TYPES_DISTRIBUTED = new int[] { 1, 2, 8, 32, 128 };
		final int MIN_NODE_COUNT = 3;
		final int INVALID_KEY_LENGTH = 128;
		final int INVALID_VALUE_LENGTH = 12000;
		// Exact number of fields a complete submit-mode run produces, including the verification
		// code.
		final int TOTAL_NUM_RESULT_FIELDS = 208;
		// 30 × 60 × 1000 = 1800000 ms, thirty minutes, as the bound for the insert-capacity test.
		final long INSERT_CAPACITY_TEST_TIMER = 30 * 60 * 1000;
		// The insert-capacity test stores 20000 items of 1000 bytes each.
		final int CAPACITY_INPUT = 20000;
		final int CAPACITY_INPUT_SIZE = 1000;
		// 64 × 1024 × 1024 = 67108864, computed in int and widened to long, passed to the
		// local-deployment check.
		final long memoryLimit = 64 * 1024 * 1024;

		// Modified timings for the client retransmissions
		RRClientAPI.setTimeoutSequence(new int[] {
			40, 80, 160, 240, 480
		});
		TestsConfig.setMinCacheDuration(1);

		final Pattern AMAZON_INSTANCE_TYPE_PATTERN = Pattern.compile("c\\w*\\.xlarge");
		final String AMAZON_INSTANCE_TYPE = "c*.xlarge";

		System.out.println("[Info] Starting A6 Tests");
		System.out.println();
		// Storing results in a list
		ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();
		// These three fields are added in both modes, before any check, so even a test-mode list
		// starts with them.
		resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));
		resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
		resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

		// Asking for validation
		if (submit && ! postClientInfo(assignmentID, "2", secret)) {
			return;
		}
		
		// Registration comes before the instance check in this sequence, so a rejected secret
		// stops the run before the client type is inspected.
		if (submit) {	
			System.out.println("[Info] Checking if the test client is running on AWS");
			String instanceType = TestUtils.getAWSInstanceType();
			if (instanceType.equals("NA")) {
				System.err.println("[Warning] Unable to determine instance type.");
				System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");

			} else {
				System.out.println("[Info] Detected instance type: " + instanceType);
			}
			System.out.println();

			Matcher instanceMatch = AMAZON_INSTANCE_TYPE_PATTERN.matcher(instanceType);
			// A secret of "0" skips the instance check; in submit mode the secret comes from the
			// command line, so a real code needs a c*.xlarge client.
			if (!secret.equals("0")){
				if (!instanceMatch.matches()) {
					System.err.println("Error! Need to run the test client on a " + AMAZON_INSTANCE_TYPE
							+ " EC2 instance to be able to submit results!");
					return;
				}
			}
			resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
		}
		TestStatus localDeploymentTests;
		if (submit) {
			// Receives resultsList, so the local-deployment check can add its own fields; in test
			// mode it is skipped and only the two messages below are printed.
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
		// A null list ends the method without a further message.
		ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);
		if (nodes == null) {
			return;
		}
		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");
		// Three nodes are the minimum only for submitting; test mode accepts any count.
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
		// Wipes every node before the first test so no earlier data can affect a result; the same
		// check-and-wipe pattern follows almost every test below, and a failed wipeout always ends
		// the run.
		status = TestsPool.testWipeoutAll(nodes);
		if (status != TestStatus.TEST_PASSED) {
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		// testUtilStartTimer and testUtilElapsedTime are called in pairs around stages so that the
		// log shows how long each stage took.
		Tests.testUtilStartTimer();
		/* Single Front Node Basic Tests */

		ArrayList<ServerNode> basicTestsNodes = new ArrayList<ServerNode>();
		// A single-element list holding the first node, for tests that take a list but should talk
		// to one front end.
		basicTestsNodes.add(nodes.get(0));

		// Test Basic Get and Put
		TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
		// Unlike the A3 and A4 runs, the first failing value length ends the run at once, so the
		// recorded status is the pass from the 10000-byte run.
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
		// This field is added before the status is checked, so a failed double remove is still
		// recorded when the run ends; the remove test before it adds its field only after passing.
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
		// The full at-most-once suite is recorded but not checked, and no wipeout follows it
		// before the PUT-based test runs.
		TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
		System.out.println(statusAtMostOnceAdvanced);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test",
			TestUtils.statusToDouble(statusAtMostOnceAdvanced)));

		// PUT at MOO
		System.out.println();
		// Gates the run without adding a field, so its result appears only in the printed status.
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

			// Each client count gets a fresh timer and stats object against the first node.
			Tests.testUtilStartTimer();
			KVSTestStats testSingleServerStats = new KVSTestStats();
			// The call's status is discarded; only the collected responses decide whether summary
			// fields are added, so a count with no responses simply contributes no fields.
			TestsPool.testSinglePerformanceTimed(basicTestsNodes.get(0), clients, testSingleServerStats,
					MAX_TEST_TIME_MS);

			if (testSingleServerStats.getResponseCount() != 0) {
				testSingleServerStats.printAggregateSummaryStats(resultsList, "Single Front-End");
			} else {
				System.err.println("[Warning] No response statistics collected!");
			}

			// A failed wipeout is the only way this loop ends the run.
			status = TestsPool.testWipeoutAll(nodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
			// The message says six seconds, while the pause length actually comes from
			// TestsConfig.
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
		}

		// Test Multi-Client Crash
		System.out.println();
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
			// testDistributedBasic takes every node; the first failing value length ends the run.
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
			// All nodes serve as front ends; the status is printed before the statistics and
			// checked after them.
			status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);
			System.out.println(status);
			String uptimeStats = "NA";
			// uptimeStats stays "NA" for fewer than 32 clients; from 32 upward the client
			// machine's load average is recorded with the summary.
			if (clients >= 32) {
				uptimeStats = OSUtils.loadavg();
			}
			if (testStats.getResponseCount() != 0) {
				testStats.printAggregateSummaryStats(resultsList, "Random Front-End Performance", uptimeStats);
			} else {
				System.err.println("[Warning] No response statistics collected!");
			}
			// A run that does not pass ends the method after its statistics were recorded.
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
				return;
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

		Tests.testUtilStartTimer();
		// Stores 20000 items of 1000 bytes through all nodes within thirty minutes, with
		// TestsConfig.getClientsCount() clients; its field is added only after it passed, since a
		// failure returns first.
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

		// PID retrieval runs after the data tests and must pass; a wipeout follows before the
		// shutdown.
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
		try {
			// Five seconds between the shutdown requests and the liveness check; an interrupt is
			// ignored.
			Thread.sleep(5000);
		}
		catch (InterruptedException ie) {
			// Do nothing
		}
		// Check that all servers are down after the shutdown command
		TestStatus shutdown = TestsPool.testIfAllDead(nodes);
		resultsList.add(new KVSResultField("Distributed Shutdown Test", TestUtils.statusToDouble(shutdown)));
		if (shutdown != TestStatus.TEST_PASSED) {
			System.out.println("[Warning] Server is still up after being issued shutdown command!");
		}
		
		System.out.println();
		// TestUtils.printResultMapSummary returns the verification code as a string here, and it
		// is added as the final field.
		String code = TestUtils.printResultMapSummary(resultsList);
		resultsList.add(new KVSResultField("Verification Code", code));
		// A count mismatch blocks submission in submit mode and is silent in test mode; an exact
		// count posts only when submit is set.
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


/*-----------------------------------------------------------------------
 * TestDriver
 * ----------------------------------------------------------------------
 * Runs the test scenarios; their description is logged to standard output.
 * Test status is displayed as well as detailed statistics for performance tests.
 *
 ----------------------------------------------------------------------*/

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

    // Client counts for the single-front-end loops; each count runs for MAX_TEST_TIME_MS, one
    // minute.
    final int[] CLIENT_TYPES_SINGLE_SERVER = {1, 64, 256, 512}; // The single end performance test
	final int[] BASIC_TESTS_VALUE_LENGTHS = {8,32,512,1024};
	final int VALUE_LENGTH = 32;

	// The distributed loops use the same counts; 256 is the entry exclude256clients removes, and
	// only that exact value is skipped.
	final int[] CLIENT_TYPES = {1, 64, 256, 512}; // The multi host performance test
	final int INVALID_KEY_LENGTH = 128;
    final int INVALID_VALUE_LENGTH = 12000;
    // Exact field count for a full submit-mode run, including the verification code.
    final int TOTAL_NUM_RESULT_FIELDS = 359;

	//Configuration for Store/Load Tests
	final long INSERT_CAPACITY_TEST_TIMER = 1800000; // Timeout for the store/load test (30m)
	// Passed as both success thresholds of the Stage 0 store/load test; Stage 2a passes the
	// literal 90 for both instead.
	final double INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT = 90; // Minimum percentage of successful puts/gets
	// Client count for every store/load and suspend-verify call in this method.
	final int CONCURRENT_LOAD_STORE_CLIENT_COUNT = 32;
	
	//Configuration for Crash tests
	final long CRASH_TEST_TIMER = 1800000; // (30m)

	//Configuration for Suspend/Resume Tests
	final long SUSPEND_TEST_TIMER = INSERT_CAPACITY_TEST_TIMER; // Timeout for the suspend/resume tests (30m)
	// Passed to Tests.pause after each suspend or resume; the log announces it as 60 seconds.
	final long SUSPEND_RESUME_PAUSE_TIME_SECONDS = 60; // Number of seconds to wait after resuming/suspending
    
	// Stage 0 stores 40000 items; their count also fixes the Stage 2 key offset, and Stage 2a
	// stores 20000 more.
	final int CAPACITY_INPUT = 40000; 		// Number of items to insert into the KVS in Stage 0
	final int CAPACITY_INPUT_STAGE_2 = 20000; 		// Number of items to insert into the KVS in Stage 2a

	// Generated values are between 1 and 1000 bytes long.
	final int CAPACITY_REQ_VALUE_SIZE_MIN = 1;	// Minimum value length of the randomly generated items
	final int CAPACITY_REQ_VALUE_SIZE_MAX = 1000; // Maximum value length of the randomly generated items
	
	// Submit mode needs at least 80 nodes; any run needs at least 20.
	final int MIN_NODE_COUNT_submit_mode = 80;
	final int MIN_NODE_COUNT_test_mode = 20;

	// These are the min/max number of nodes that are suspended in Stage 1.
	final int STAGE_1_SUSPEND_NODE_MIN = 5;
	// Stage 1 suspends a random count from 5 to 10 inclusive.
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
	// 64 MiB in bytes for the local-deployment check, separate from MEMORY_LIMIT, which is in MB
	// and used for the -Xmx check on the servers.
	final long memoryLimit = 67108864L;

	// Configuration used for submit mode
	final String AMAZON_INSTANCE_TYPE_CLIENT = "c6a.4xlarge"; // The AWS instance type the test client should be running on
	final String AMAZON_INSTANCE_TYPE_SERVER = "c6a.4xlarge"; // the AWS instance type the server nodes should be running on
	final String AMAZON_IMAGE_TYPE_SERVER    = "Ubuntu 22.04"; // the operating system the server nodes should be running
	// Expected network emulation on the server machine, passed to testCompareInstanceAndNetemA9
	// together with the instance and image types.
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
        // Registration is the first network action in submit mode; a failure ends the run before
        // any result is collected.
        if(!postClientInfo(assignmentID, "2", secret)) { // can contact the results server?
	    	return; // You can not submit results to the server.
		}
		// The run method already rejects this combination, so this check only matters when
		// executeTestsNine is called another way.
		if(exclude256clients) { // must run the complete test suite in submit mode.
			System.out.println("[Error] Can not exclude performance tests in submit mode!");
			return;
		}
    }
    
    //list of results that will be collected through the execution
    ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();

	resultsList.add(new KVSResultField("Test Start Time", (new Date()).toString()));
	resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
	resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

    // * Check if running on Amazon instances (if running in submit mode)
    if (submit) {
    	System.out.println("[Info] Checking if the test client is running on AWS");
    	final String instanceType = TestUtils.getAWSInstanceType();
    	if (instanceType.equals("NA")) {
    		System.err.println("[Warning] Unable to determine instance type.");
    		System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");
    	}
    	else {
    		System.out.println("[Info] Detected instance type: " + instanceType);
    	}
    	System.out.println();
    	// An exact comparison: "NA" or any other type ends a submit run before the node list is
    	// read.
    	if (!instanceType.equals(AMAZON_INSTANCE_TYPE_CLIENT)) {
    		System.err.println("[Error] Need to run the test client on a " + AMAZON_INSTANCE_TYPE_CLIENT + " EC2 instance to be able to submit results!");
    		return;
    	}
    	resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
    }

    // Parse the list of nodes
	ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);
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
	    // Runs whenever a secret other than "0" is given. The run method reads the secret even
	    // without --submit, so a test-mode run with a secret is checked for SSH access too.
	    if (TestsPool.testSSH(nodes, secret) != TestStatus.TEST_PASSED) { // SSH must work on all hosts before we start
	    	System.err.println("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
	    	return;
		}
	}

	// Check the server deployment (if running in submit mode)
	if (submit) {

		// In submit mode every node must share the first node's hostname, so all servers run on
		// one machine.
		for (ServerNode node: nodes){
			// * all nodes must be on one hostname for submission
			if (!nodes.get(0).getHostName().equals(node.getHostName())) {
				System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
				System.err.println(nodes.get(0).getHostName() + " is not equal to " + node.getHostName());
				return;
			}
		}

		System.out.println("[Info] Checking server deployment.");
		// The first node stands for the whole machine, since the loop above ensured a single
		// hostname.
		TestStatus instanceCheck = TestsPool.testCompareInstanceAndNetemA9(nodes.get(0), secret,
				AMAZON_INSTANCE_TYPE_SERVER, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);

		if (instanceCheck != TestStatus.TEST_PASSED) {
			System.err.println("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
			return;
		}
		
	}
	
	// ** Test the local deployment; stops after failure.
	if (submit) {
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
    	// Submit mode uses the check that takes the secret; test mode uses testGetPIDAll instead.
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
		// The assignment number is passed as the int 11.
		TestStatus memTest = TestsPool.testMemory(nodes, MEMORY_LIMIT, secret, Integer.parseInt(assignmentID));
		// A failed check ends a submit run; the message names -Xmx512m, matching MEMORY_LIMIT.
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
    
    // Wipes all nodes before the single-node tests, so nothing stored earlier can satisfy a GET.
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
	// A single-element list so that list-taking tests talk only to the first node.
	basicTestsNodes.add(nodes.get(0));

	// Test Case 1: Basic PUT-GET is working with a single node
	TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
    for(final int valueLength: BASIC_TESTS_VALUE_LENGTHS){

        System.out.println();
        testPutGet = TestsNewThree.testPutGet(basicTestsNodes, valueLength);

        System.out.println(testPutGet);
	    // Any failing length ends the run, so the status recorded after the loop is the pass from
	    // the last length.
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
    TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, VALUE_LENGTH);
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
    TestStatus testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, VALUE_LENGTH); 
    
    System.out.println(testPutRem);
    resultsList.add(new KVSResultField("Stage 1 Single Front Node Double Remove", TestUtils.statusToDouble(testPutRem)));
    
    // This field is recorded before the check, unlike the PUT/GET and remove tests, so a failure
    // still appears in the list.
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
	// Unlike the A6 run, a failure here ends the run; no wipeout follows before the
	// error-return-code test.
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
    // Gates the run without adding a field of its own.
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
        // The returned status is ignored; only the collected responses decide whether summary
        // fields are added.
        TestsPool.testSinglePerformanceTimed(basicTestsNodes.get(0), clients, testSingleServerStats, MAX_TEST_TIME_MS);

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
        // The printed period and the pause both come from TestsConfig, so message and wait agree
        // here.
        System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
    }

    //-----------------------------------------------------------------------------------------------------
    // 		In this test, the client crashes
    //-----------------------------------------------------------------------------------------------------
    System.out.println();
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
    // The elapsed call closes the single-node timing and the next start opens the distributed one.
    Tests.testUtilStartTimer(); // re-starts the timer

    // ---------------------------------------------------
    // Step 8.
    // Distributed Tests - Basic Tests 
    // ---------------------------------------------------    
    TestStatus testBasic = TestStatus.TEST_PASSED;
    for(final int valueLength: BASIC_TESTS_VALUE_LENGTHS) {
        // Random front ends over every node; testBasic starts as TEST_PASSED and a failing length
        // returns at once.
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
	TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

    // Vary client loads for Distributed Tests
    for (final int clients : CLIENT_TYPES) {
        // The timer and stats object are created before the skip check, so a skipped count leaves
        // a started timer that the next iteration restarts.
        Tests.testUtilStartTimer(); // New timer start (ends when run)

        KVSTestStats testStats = new KVSTestStats(); // Keeps track of a number of statistics
        
		// Submit mode rejects exclude256clients at the start, so nothing is skipped when
		// submitting.
		if(clients == 256 && exclude256clients)
			continue; // the submit mode will run all performance tests

 		// With 256 excluded, the counts 1, 64 and 512 still run; a failed run returns after its
 		// statistics were recorded.
 		TestStatus status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);
        System.out.println(status);

		String uptimeStats = "NA";
		if (clients >= 32){
			uptimeStats = OSUtils.loadavg();
		}
	
	    if(testStats.getResponseCount() != 0){ // if some responses are received
	    	testStats.printAggregateSummaryStats(resultsList, "Stage 1 Random Front-End Performance", uptimeStats);
	    }
	    else{
	        System.err.println("[Warning] No response statistics collected!");
	    }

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
    // Stage 0 stores from key offset 0; Stage 1 verifies the same data with offset 0, and Stage 2
    // data is offset by the 40000 Stage 0 items.
    int stage_0_keyOffset = 0;

    // Generate the random values to be used for this test
    ArrayList<StoredDataItem> stage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
    
    // The 40000-item Stage 0 list is verified again in Stages 1 and 2b, so it must not be replaced
    // between stages.
    Tests.testUtilStartTimer(); // New timer start (ends when run)
    // Run a concurrent store and verify test
    TestStatus stage_0_status = TestsPool.testNewConcurrentStoreLoad(stage_0_data, nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT,
            INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, stage_0_keyOffset, resultsList);
    // Status of the first store/load; a failure ends the run before any node is suspended.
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
		// Submit mode stops here when all servers are local; test mode continues into suspend and
		// resume.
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
    // nextInt's upper bound is exclusive, so nextInt(5, 11) yields 5 to 10; the chosen count is
    // recorded as a field, one of the few that vary between runs.
    resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(STAGE_1_SUSPEND_NODE_COUNT)));

    System.out.println("[Info] To suspend " + STAGE_1_SUSPEND_NODE_COUNT + " node(s) in Stage " + stage + ".");

    // At least one node must stay alive beyond the suspended ones, e.g. 10 suspended need 11
    // nodes; the 20-node minimum already covers this.
    int numRequiredNodes = STAGE_1_SUSPEND_NODE_COUNT + 1;
    if (nodes.size() < numRequiredNodes) {
        System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
        return;
    }

    
	ArrayList<ServerNode> stage_1_dead_nodes = new ArrayList<ServerNode>();
	ArrayList<ServerNode> stage_1_alive_nodes = new ArrayList<ServerNode>();
    
    // Shuffle a copy of the node list and split it into nodes to suspend and nodes to keep alive
    ArrayList<ServerNode> shuffledNodes = new ArrayList<ServerNode>(nodes); // copy the nodes list
    // Shuffling a copy leaves nodes in file order; the first STAGE_1_SUSPEND_NODE_COUNT entries of
    // the copy are suspended and the rest stay alive.
    Collections.shuffle(shuffledNodes);

    // The copy keeps the 'nodes' list unchanged throughout the test
    for (int i = 0; i < shuffledNodes.size(); i++) {
        ServerNode node = shuffledNodes.get(i);
        if (i < STAGE_1_SUSPEND_NODE_COUNT) {
            stage_1_dead_nodes.add(node);
            System.out.println("[Info] Will suspend " + node);
        } else {
            stage_1_alive_nodes.add(node);
            System.out.println("[Info] Will keep alive " + node);
        }
    }

	// Receives the secret along with the chosen nodes; the pause below separates the suspension
	// from the verify step.
	TestsPool.testSuspendList(stage_1_dead_nodes, secret);

	System.out.println("Waiting 60 seconds after suspending nodes");
	// Tests.pause takes the constant, which the message calls 60 seconds.
	Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);

	System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_1_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());
	Tests.testUtilStartTimer(); // New timer start (ends when run)
	// Run a suspend/verify test at Stage 1.
	double stage_1_expected_key_retrieval_percent = ((stage_1_alive_nodes.size() * 100.0) / (stage_1_alive_nodes.size() + stage_1_dead_nodes.size()));
	// Expected retrieval is the alive share of all nodes, e.g. 80 nodes with 7 suspended give 73 ×
	// 100 / 80 = 91.25 percent, and the minimum passed in is half of that, 45.625; at most 10
	// percent of GETs may time out.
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
    // Stage 2 keys are offset by 0 + 40000 = 40000 from the Stage 0 keys.
    int stage_2_keyOffset = stage_1_keyOffset + stage_0_data.size();
    ArrayList<StoredDataItem> stage_2_data = null;
    
    // Number of suspended nodes to resume; never more than were suspended in Stage 1
    final int STAGE_2_RESUME_NODE_COUNT = ThreadLocalRandom.current().nextInt(Math.min(STAGE_2_RESUME_NODE_MIN, STAGE_1_SUSPEND_NODE_COUNT), STAGE_1_SUSPEND_NODE_COUNT+1);
    // Stage 1 suspends at most 10 nodes, so min(24, S1) is S1 and nextInt(S1, S1 + 1) returns S1:
    // every suspended node is resumed in Stage 2b and the Stage 2 dead list ends up empty.
    resultsList.add(new KVSResultField("Stage 2 Resumed Node Count", Integer.toString(STAGE_2_RESUME_NODE_COUNT)));

	System.out.println();
	System.out.println("[Info] Preparing for Stage 2a of the Suspend/Resume Test");    
    // We output here the nodes that are expected to be alive/stopped before we insert data.
    System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_1_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());

    // Generate the random data to be inserted for this test
    stage_2_data = TestsPool.generateRandomData(CAPACITY_INPUT_STAGE_2, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
    // Stage 2a stores the 20000 new items only through nodes alive in Stage 1, with 90 percent as
    // both success thresholds.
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
    // Shuffling both lists changes which suspended nodes are resumed first and which alive node
    // heads the final list.
    Collections.shuffle(stage_1_dead_nodes);

	ArrayList<ServerNode> stage_2_dead_nodes = new ArrayList<ServerNode>();
	ArrayList<ServerNode> stage_2_alive_nodes = new ArrayList<ServerNode>();

    // Split the suspended nodes into nodes to resume and nodes to keep suspended
	for (int i=0; i < stage_1_dead_nodes.size(); i++) {
		final ServerNode node = stage_1_dead_nodes.get(i);
		// The first STAGE_2_RESUME_NODE_COUNT suspended nodes go to the resume list and the rest
		// stay suspended.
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
	// The stage name changes before the resume, so logs and fields from here on carry "2b".
	TestsPool.testResumeList(stage_2_alive_nodes, secret);

	System.out.println("Waiting 60 seconds after resuming nodes");
	Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);
    
    // The alive nodes are the resumed nodes plus the nodes alive in Stage 1
	stage_2_alive_nodes.addAll(stage_1_alive_nodes);
    
  	// stage_2_alive_nodes now holds the resumed nodes first and the Stage 1 survivors after them.
  	System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_2_alive_nodes.size() + ". Dead Nodes: " + stage_2_dead_nodes.size());

	Tests.testUtilStartTimer(); // New timer start (ends when run)
	// Run a verify test of the Stage 0 data at Stage 2b.
	double stage_2b_expected_key_retrieval_percent = ((stage_2_alive_nodes.size() * 100.0) / (stage_2_alive_nodes.size() + stage_2_dead_nodes.size()));

	// Verifies the Stage 0 data again with offset 0 against the new split; with every node
	// resumed, 80 of 80 alive gives 100 percent expected and 50 percent as the minimum.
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
	double stage_2c_expected_key_retrieval_percent = 100;

	// Stage 2a data, offset 40000, must be found in full: 100 percent expected and 90 as the
	// minimum, stricter than the ratio used in Stages 1 and 2b.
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
    // Aliases, not copies: the last-stage lists are the Stage 2 lists themselves.
    ArrayList<ServerNode> stage_last_dead_nodes = stage_2_dead_nodes;

    //-----------------------------------------------------------------------------------------------------
    // * Wipeout alive nodes
    //-----------------------------------------------------------------------------------------------------							
	Tests.testUtilStartTimer(); // New timer start (ends when run)
	// Only the alive nodes are wiped; suspended ones are left as they are.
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
    // Membership must now equal the alive count, e.g. 80 when every node was resumed.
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
        // The first alive node here is a resumed node, because resumed nodes were added ahead of
        // the Stage 1 survivors and at least five were resumed.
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
        
		// As in Stage 1, only the 256-client run is skipped, and only when
		// exclude256clients is set.
		if(clients == 256 && exclude256clients) { // only skip 256 clients
			System.out.println("[Info] Skipping Distributed Performance Test for " + clients + " clients.");
			continue; 
		}

 		// The last-stage alive list serves as front ends; the status is printed before the
 		// statistics are recorded.
 		TestStatus status = TestsPool.testDistributedPerformanceTimed(stage_last_alive_nodes, clients, testStats, MAX_TEST_TIME_MS);
        System.out.println(status);

		String uptimeStats = "NA";
		if (clients >= 32){
			uptimeStats = OSUtils.loadavg();
		}
	
	   if(testStats.getResponseCount() != 0){ // if some responses are received
	    	testStats.printAggregateSummaryStats(resultsList, "Stage 2 Random Front-End", uptimeStats);
	   }
	   else {
	        System.err.println("[Error] No response statistics collected!");
	    }

		// As in Stage 1, a failing status ends the run.
		if(status != TestStatus.TEST_PASSED){ // Did not make satisfactory throughput / latency in test.
		    System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
		    return;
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

	// Checks the nodes still suspended; with every node resumed in Stage 2b this list is empty,
	// and the status is recorded under the shutdown key either way.
	TestStatus shutdown = TestsPool.testIfAllDead(stage_last_dead_nodes);

    resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured", TestUtils.statusToDouble(shutdown)));

    if (shutdown != TestStatus.TEST_PASSED) {
        System.out.println("[Error] Server is still up after being issued shutdown command!");
        return;
    }
    
    // ** Print the verification code and add it to the results.
	System.out.println();
	final String code = TestUtils.printResultMapSummary(resultsList);
	resultsList.add(new KVSResultField("Verification Code", code)); // add it to the list and then report the size	
    System.out.println("[Info] Number of collected result fields: " + resultsList.size());

    // In submit mode a count other than 359 blocks submission; otherwise a submit run posts, and
    // test mode does neither.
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
	// Reached only when the run gets to the end; every early return skips it.
	TestsPool.testResumeList(stage_last_dead_nodes, secret);
	System.out.println();
	return;
}



	// Runs the full A11 test sequence, from the single front-end checks through the staged
	// suspend/resume and performance tests, and then records and submits the results.
	private static void executeTestsTen(String serversFileName, String secret, boolean submitMode, boolean ExcludePerformance256Clients) throws IOException
	{

		// One minute per performance run.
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

		// Thirty minutes, the bound for the store/load calls and, in this method, for every
		// suspend-verify call as well.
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
		// Stage 2a stores 20000 items in addition to the 40000 of Stage 0.
		int CAPACITY_INPUT_STAGE_2 = 20000;

		int CAPACITY_REQ_VALUE_SIZE_MIN = 1;
		int CAPACITY_REQ_VALUE_SIZE_MAX = 1000;

		// Submit mode needs exactly 40 nodes; every run needs at least 30.
		int EXACT_NODE_COUNT_submit_mode = 40;
		int MIN_NODE_COUNT_test_mode = 30;

		// Six suspend steps of four nodes. The share per step is computed as 24 / 6 = 4, and the
		// step slices stay disjoint only while that share equals SUSPEND_NODES_PER_ROUND.
		int SUSPEND_STEPS = 6;
		int SUSPEND_NODES_PER_ROUND = 4;

		// Stage 1
		int STAGE_1_SUSPEND_NODE_MIN = 24;
		// Minimum and maximum are equal, so exactly 24 nodes are suspended.
		int STAGE_1_SUSPEND_NODE_MAX = 24;

		// Min values
		double STAGE_1_MAX_GET_PERCENT_TIMEOUT = 10.0;
		double STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;

		// Stage 2
		int STAGE_2_RESUME_NODE_MIN = 24;

		// Min values
		double STAGE_2_MAX_GET_PERCENT_TIMEOUT = 10.0;
		double STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;

		// startsWith "c" and endsWith ".8xlarge" together: "c6a.8xlarge" and "c5.8xlarge" pass,
		// "c6a.4xlarge" and "NA" fail.
		String AMAZON_INSTANCE_TYPE_CLIENT_START = "c";
		String AMAZON_INSTANCE_TYPE_CLIENT_END = ".8xlarge";

		String AMAZON_INSTANCE_TYPE_SERVER_START = "c";
		String AMAZON_INSTANCE_TYPE_SERVER_END = ".8xlarge";
		String AMAZON_IMAGE_TYPE_SERVER = "Ubuntu 22.04";

		// Packet loss here is 0.25 percent, with the same 5 ms delay.
		String SERVER_NETEM_CONFIG = "delay 5.0ms loss 0.25%";

		// 512 × 1048576 = 536870912 bytes, computed in int and widened to long; it fits because it
		// stays below 2^31.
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
			// Registration first; the version is passed as the local string "2".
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

			// Either a wrong prefix or a wrong suffix fails; the type is recorded only when both
			// match.
			if (!instanceType.startsWith(AMAZON_INSTANCE_TYPE_CLIENT_START) || !instanceType.endsWith(AMAZON_INSTANCE_TYPE_CLIENT_END))
			{
				System.err.println("[Error] Need to run the test client on a " + AMAZON_INSTANCE_TYPE_CLIENT_START + "*" + AMAZON_INSTANCE_TYPE_CLIENT_END + " EC2 instance to be able to submit results!");
				return;
			}

			resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
		}

		ArrayList<ServerNode> nodes = TestUtils.parseNodesList(serversFileName);
		if (nodes == null)
		{
			return;
		}

		System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");

		// SSH is checked whenever a real secret is given, in either mode.
		if (!secret.equals("0") && TestsPool.testSSH(nodes, secret) != TestStatus.TEST_PASSED)
		{
			System.err.println("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
			return;
		}

		// Ensure servers are using the correct server image type and netem config
		if (submitMode)
		{
			for (ServerNode mNode : nodes)
			{
				if (!nodes.get(0).getHostName().equals(mNode.getHostName()))
				{
					System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
					System.err.println(nodes.get(0).getHostName() + " is not equal to " + mNode.getHostName());
					return;
				}
			}

			System.out.println("[Info] Checking server deployment.");
			// Uses the prefix and suffix rather than one exact type for the server machine.
			TestStatus instanceCheck = TestsPool.testCompareInstanceAndNetemA10(nodes.get(0), secret, AMAZON_INSTANCE_TYPE_SERVER_START, AMAZON_INSTANCE_TYPE_SERVER_END, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);
			if (instanceCheck != TestStatus.TEST_PASSED)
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

		// Applies in both modes even though the message mentions submitting; 30 nodes are needed
		// even for test runs.
		if (nodes.size() < MIN_NODE_COUNT_test_mode)
		{
			System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT_test_mode + " nodes to submit the tests.");
			return;
		}

		// Submit mode needs exactly 40 nodes, the count the suspend arithmetic below is traced
		// with.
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

		// Every node must report the full listed count before any data test.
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

		// 32 is the same size as VALUE_LENGTH.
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

		// A failure ends the run; no wipeout separates this test from the error-return-code test
		// that follows.
		TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
		System.out.println(statusAtMostOnceAdvanced);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test", TestUtils.statusToDouble(statusAtMostOnceAdvanced)));
		if (statusAtMostOnceAdvanced != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
			return;
		}

		System.out.println();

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

		// Gates the run without adding a field.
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
		if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}

		// Closes the single-node timing and starts the distributed one.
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
			// The timer starts before the skip check, as in the Stage 2 loop.
			Tests.testUtilStartTimer();

			KVSTestStats testStats = new KVSTestStats();

			TestStatus status;

			// This check excludes the tests with 256 or more clients
			if (clients >= 256 && ExcludePerformance256Clients)
			{
				continue;
			}

			// With the exclude flag only 1 and 16 clients run here, since the check is >= 256 and
			// skips 256, 512 and 1024.
			status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);

			System.out.println(status);

			String uptimeStats = "NA";
			if (clients >= 32)
			{
				// Record the load average for runs with at least 32 clients
				uptimeStats = OSUtils.loadavg();
			}

			// Before defaulting, check if statistics were actually collected
			if (testStats.getResponseCount() != 0)
			{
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

		// Stage 0 data: 40000 items of 1 to 1000 bytes from offset 0, stored with 64 clients.
		ArrayList<StoredDataItem> stage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);

		Tests.testUtilStartTimer();

		TestStatus stage_0_status = TestsPool.testNewConcurrentStoreLoad(stage_0_data, nodes, stage, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, stage_0_keyOffset, resultsList);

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
			System.out.println("[Error] Unable to continue to the suspend test. Aborting!");
			System.out.println("The test can only continue if: ");
			System.out.println("a) You are running in submit mode with your secret code using a non-PlanetLab/non-local deployment");
			System.out.println("b) You are running in test mode with your secret code using a non-PlanetLab deployment");
			System.out.println("c) You are running in test mode using a local deployment");
			return;
		}

		// Sequences of stages 1,2a, 2b, 2c

		stage = "1";

		int stage_1_keyOffset = 0;

		System.out.println();
		System.out.println("[Info] Preparing for Stage 1 of the Suspend Test");
		// Stage 1
		// 1a. Choose a random number of nodes to suspend using stage parameter ranges
		int STAGE_1_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_1_SUSPEND_NODE_MIN, STAGE_1_SUSPEND_NODE_MAX + 1);

		// nextInt(24, 25) always returns 24, because minimum and maximum are both 24; the count is
		// still recorded as a field.
		resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(STAGE_1_SUSPEND_NODE_COUNT)));

		System.out.println("[Info] To suspend " + STAGE_1_SUSPEND_NODE_COUNT + " node(s) in Stage " + stage + ".");

		// 1b. Ensure there are enough nodes to run the test
		// 1c. Suspend that number of nodes
		int numRequiredNodes = STAGE_1_SUSPEND_NODE_COUNT + 1;

		// 24 + 1 = 25 nodes are needed, which the 30-node minimum already guarantees.
		if (nodes.size() < numRequiredNodes)
		{
			System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
			return;
		}

		ArrayList<ServerNode> stage_1_dead_nodes = new ArrayList<>();
		ArrayList<ServerNode> stage_1_alive_nodes = new ArrayList<>();

		// Getting a temp shuffled list to choose from
		ArrayList<ServerNode> shuffledNodes = new ArrayList<>(nodes);
		// The shuffled copy fixes the order for all six steps; step k takes its nodes from index
		// 4k.
		Collections.shuffle(shuffledNodes);

		// Iterate over mandatory suspension steps
		for (int suspendStepCount = 0; suspendStepCount < SUSPEND_STEPS; suspendStepCount++)
		{
			// This lists are used to track the intermediate alive lists
			ArrayList<ServerNode> step_alive_nodes = new ArrayList<>();
			ArrayList<ServerNode> step_dead_nodes = new ArrayList<>();

			// Trace with 40 nodes: step 0 suspends shuffled indexes 0-3 and keeps 4-39 alive, step
			// 1 suspends 4-7 and keeps 8-39, and so on until step 5 suspends 20-23 and keeps
			// 24-39. Each step's alive list starts after its own slice, so nodes suspended earlier
			// never reappear in it.
			int suspendedNodes = 0;
			// Iterate over the list step by step.
			for (int i = suspendStepCount * SUSPEND_NODES_PER_ROUND; i < shuffledNodes.size(); i++)
			{
				// Once desired node count is suspended, to stop suspension.
				if (suspendedNodes < STAGE_1_SUSPEND_NODE_COUNT / SUSPEND_STEPS)
				{
					// Get the next node in the list to suspend
					ServerNode node = shuffledNodes.get(i);

					// Add it to dead nodes
					stage_1_dead_nodes.add(node);
					step_dead_nodes.add(node);

					// Increase suspended nodes counter to determine when suspension should stop in the round
					suspendedNodes++;

					System.out.println("[Info] Will suspend " + node);
				}
				else
				{
					ServerNode node = shuffledNodes.get(i);
					step_alive_nodes.add(node);
					System.out.println("[Info] Will keep alive " + node);
				}
			}

			// Suspend the intermediate dead nodes
			TestsPool.testSuspendList(step_dead_nodes, secret);

			// Pause
			System.out.println("Waiting 60 seconds after suspending nodes");
			// The pause follows each step's suspension, so the six steps add six pauses before
			// verification.
			Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);

			// The alive count is this step's, the dead count is cumulative: with 40 nodes step 0
			// prints 36 and 4, step 5 prints 16 and 24.
			System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + step_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());

			// Only the last step's alive list is kept, indexes 24-39, which is 16 nodes with 40
			// servers.
			if (suspendStepCount == SUSPEND_STEPS - 1)
			{
				// This list is set to use after the loop
				stage_1_alive_nodes = step_alive_nodes;
			}
		}

		Tests.testUtilStartTimer();

		double stage_1_expected_key_retrieval_percent;

		// 16 alive of 40 gives 100 × 16 / 40 = 40 percent expected, and the minimum passed in is
		// half, 20 percent.
		stage_1_expected_key_retrieval_percent = 100.0 * stage_1_alive_nodes.size() / (stage_1_alive_nodes.size() + stage_1_dead_nodes.size());

		TestStatus stage_1_status = TestsPool.testNewSuspendVerify(stage, stage_0_data, stage_1_alive_nodes, stage_1_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, stage_1_keyOffset, STAGE_1_MAX_GET_PERCENT_TIMEOUT, stage_1_expected_key_retrieval_percent * STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO, stage_1_expected_key_retrieval_percent, resultsList);

		System.out.println(stage_1_status);

		if (stage_1_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		stage = "2a";

		int stage_2_keyOffset = stage_1_keyOffset + stage_0_data.size();

		// Stage 2a
		// 1a. Using parameter range, choose a random number of nodes to resume
		int STAGE_2_RESUME_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_2_RESUME_NODE_MIN, STAGE_1_SUSPEND_NODE_COUNT + 1); // Range is [min,max)

		// nextInt(24, 25) returns 24, so every suspended node is resumed. The origin must stay
		// below the bound, meaning STAGE_2_RESUME_NODE_MIN may not exceed the Stage 1 count, or
		// nextInt throws IllegalArgumentException.
		resultsList.add(new KVSResultField("Stage 2 Resumed Node Count", Integer.toString(STAGE_2_RESUME_NODE_COUNT)));

		System.out.println();
		System.out.println("[Info] Preparing for Stage 2a of the Suspend/Resume Test");

		System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_1_alive_nodes.size() + ". Dead Nodes: " + stage_1_dead_nodes.size());

		ArrayList<StoredDataItem> stage_2_data = TestsPool.generateRandomData(CAPACITY_INPUT_STAGE_2, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);

		Tests.testUtilStartTimer();

		// Stage 2a stores the new items only through the 16 nodes left alive, from offset 40000.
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
		Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);

		// Resumed nodes come first, then the 16 Stage 1 survivors, 40 in all with none left
		// suspended.
		stage_2_alive_nodes.addAll(stage_1_alive_nodes);

		System.out.println("[Info] Stage " + stage + " Scenario: Alive Nodes: " + stage_2_alive_nodes.size() + ". Dead Nodes: " + stage_2_dead_nodes.size());

		Tests.testUtilStartTimer();

		double stage_2b_expected_key_retrieval_percent;

		// 40 alive of 40 gives 100 percent expected, so at least 50 percent of the Stage 0 data
		// must be retrieved.
		stage_2b_expected_key_retrieval_percent = 100.0 * stage_2_alive_nodes.size() / (stage_2_alive_nodes.size() + stage_2_dead_nodes.size());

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

		// Stage 2c passes 100 × 0.5 = 50 as the minimum, so the Stage 2a data needs half retrieval
		// here, compared with the 90 used in executeTestsNine.
		double stage_2c_expected_key_retrieval_percent = 100.0;

		// Stage 2c reads back only the Stage 2a data.
		TestStatus stage_2c_status = TestsPool.testNewSuspendVerify(stage, stage_2_data, stage_2_alive_nodes, stage_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, stage_2_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, stage_2c_expected_key_retrieval_percent * STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO, stage_2c_expected_key_retrieval_percent, resultsList);

		System.out.println(stage_2c_status);

		if (stage_2c_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Suspend/Resume test failed at Stage " + stage + ". Aborting.");
			return;
		}

		Tests.testUtilElapsedTime();

		// Start of final portion of tests, basic functionality after using the scalability suite

		ArrayList<ServerNode> stage_last_alive_nodes = stage_2_alive_nodes;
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

		// Membership must equal the alive count, 40 when every node was resumed.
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

			// Same >= 256 rule as Stage 1, so an excluded run stops at 16 clients; any run that
			// does not pass ends the method.
			status = TestsPool.testDistributedPerformanceTimed(stage_last_alive_nodes, clients, testStats, MAX_TEST_TIME_MS);

			System.out.println(status);

			String uptimeStats = "NA";
			if (clients >= 32)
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

			// As in the Stage 1 loop, a failed run ends the run.
			if (status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
				return;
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
		// With all 24 nodes resumed this list is empty.
		TestStatus shutdown = TestsPool.testIfAllDead(stage_last_dead_nodes);
		resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured", TestUtils.statusToDouble(shutdown)));
		if (shutdown != TestStatus.TEST_PASSED)
		{
			System.out.println("[Error] Server is still up after being issued shutdown command!");
			return;
		}

		System.out.println();

		String verificationCode = TestUtils.printResultMapSummary(resultsList);
		resultsList.add(new KVSResultField("Verification Code", verificationCode));

		System.out.println("[Info] Number of collected result fields: " + resultsList.size());

		// 281 fields are expected in submit mode; a mismatch prints the shortfall and skips
		// posting.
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
		// Reached only at the end; early returns leave any suspended nodes suspended.
		TestsPool.testResumeList(stage_last_dead_nodes, secret);
		System.out.println();

		return;

	}


	// Test Parameters

	private static void executeTestsTwelveToDelete(String fileName, String secret, boolean submit, boolean exclude256clients, boolean excludeSuspendTests) throws IOException
	{	
		////////////////////////////
		
		// Test Parameters
		long MAX_TEST_TIME_MS = 60000;
		// Runs the longest sequence: single-front-end and distributed checks, a deployment scan
		// and performance runs, an optional suspend/resume block, then two sequential-consistency
		// phases that rewrite values while suspending and resuming nodes, and a final
		// sequential-consistency test. Most stages end the run on failure, and a full submit-mode
		// list must have 467 fields.
		int[] BASIC_TESTS_VALUE_LENGTHS = new int[] {8,32,512,1024 };
		int VALUE_LENGTH = 32;
		// Distributed counts; with the exclude flag only 1 and 128 run, because 512 and 1024 are
		// both at least 256.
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
		// Phase 2 of the sequential-consistency test waits 30 seconds after each suspend or resume
		// instead of 60.
		long STAGE_3_PHASE_2_SUSPEND_RESUME_PAUSE_TIME_SECONDS = 30;
		
		int CAPACITY_INPUT = 40000;
		int CAPACITY_INPUT_STAGE_2 = 20000;
		int CAPACITY_REQ_VALUE_SIZE_MIN = 1;
		int CAPACITY_REQ_VALUE_SIZE_MAX = 1000;
		
		int EXACT_NODE_COUNT_submit_mode = 40;
		int MIN_NODE_COUNT_test_mode = 30;
		
		
		// Exactly nine nodes are suspended in Stage 1, three per step across three steps.
		int STAGE_1_SUSPEND_NODE_MIN = 9;
		int STAGE_1_SUSPEND_NODE_MAX = 9;
		double STAGE_1_MAX_GET_PERCENT_TIMEOUT = 10;
		double STAGE_1_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;
	
		// Stage 2 resumes between 1 and 9 nodes, since nextInt's bound is exclusive.
		int STAGE_2_RESUME_NODE_MIN = 1;
		double STAGE_2_MAX_GET_PERCENT_TIMEOUT = 10;
		double STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO = 0.5;
		
		double STAGE_3_MAX_GET_PERCENT_TIMEOUT = 10;
		
		
		// Each sequential-consistency phase suspends four nodes in two steps of two, then resumes
		// them two at a time.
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
		// 512 * 1024 * 1024 = 536,870,912 bytes. The product is computed as an int and then
		// widened, so MEMORY_LIMIT must stay below 2048.
		long memoryLimit = MEMORY_LIMIT * (1024 * 1024);// Converting limit to bytes
		
		
		int[] timeoutMillis = new int[] { 40, 80, 160, 240, 480 };
		RRClientAPI.setTimeoutSequence(timeoutMillis);
		
		TestsConfig.setMinCacheDuration(1);
		
		////////////////////////////
		System.out.println("[Info] Starting A" + assignmentID + " Tests");
		
		System.out.println();

		// Submit mode requires some special configuration
		if(submit)
		{
			// Check if the defaults are correctly inputed
			if(!TestDriver.postClientInfo(assignmentID, "2", secret))
			{
				return;
			}
			// Both exclusions are refused in submit mode; the run method already throws for the
			// same combinations.
			if(exclude256clients)
			{
				System.err.println("[Error] Can not exclude performance tests in submit mode!");
				return;
			}
			if(excludeSuspendTests)
			{
				System.err.println("[Error] Can not exclude suspend tests in submit mode!");
				return;
			}
		}
		
		// This is used to collect individual test performance details to analyze them 
		ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();
		
		// Log Client IP
		resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));
		resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
		resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));
		
		// Check AWS
		if(submit)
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
			// The client type needs both the prefix and the suffix; it is recorded only after it
			// passes.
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
		if(submit)
		{
			// In submit mode there should be exactly EXACT_NODE_COUNT_submit_mode server nodes
			if(nodes.size() != EXACT_NODE_COUNT_submit_mode)
			{
				System.err.println("[Error] Need to run on exactly "+EXACT_NODE_COUNT_submit_mode + " nodes to submit the tests.");
				return;
			}
		}
		
		
		// SSH is checked whenever a real secret is given, in either mode.
		if(!secret.equals("0") && TestsPool.testSSH(nodes, secret) != TestStatus.TEST_PASSED)
		{
			System.err.println("We cannot ssh into your instance. Have you added our sever's public key into your authorized_keys?");
			return;
		}
		
		if(submit)
		{
			// All servers should be on the same machine in submit mode.
			for(ServerNode mNode: nodes)
			{
				if(!nodes.get(0).getHostName().equals(mNode.getHostName()))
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
		if(submit)
		{
			TestStatus localDeploymentTests = TestsPool.testLocalDeployment(memoryLimit,resultsList);// Do Tests
			if(localDeploymentTests!=TestStatus.TEST_PASSED)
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
		// Applies in both modes; the exact-40 rule for submit mode is checked again just below.
		if(nodes.size() < MIN_NODE_COUNT_test_mode)
		{
			//  In test mode we require between MIN_NODE_COUNT_test_mode and EXACT_NODE_COUNT_submit_mode nodes
			System.err.println("[Error] Need to run on at least "+MIN_NODE_COUNT_test_mode+" nodes to submit the tests.");
			return;
		}

		// In submit mode we require exactly EXACT_NODE_COUNT_submit_mode nodes
		if(submit)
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
			// Parses the assignment ID back to 11 for the memory check; 512 MB is the expected
			// -Xmx value.
			if(TestsPool.testMemory(nodes, MEMORY_LIMIT, secret, Integer.parseInt(assignmentID))!=TestStatus.TEST_PASSED)// test memory
			{
				System.err.println("[Error] -Xmx512m was not specified for running the servers.");
				return;
			}
		}
		
		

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
		ArrayList<ServerNode> basicTestsNodes = new ArrayList<ServerNode>();
		basicTestsNodes.add(nodes.get(0));

		// Basic PUT and GET with a single front-end
		TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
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
		// The full at-most-once suite is followed directly by the PUT-based test, with no wipeout
		// in between; this sequence has no empty-REM or error-return-code test.
		TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes); 
		System.out.println(statusAtMostOnceAdvanced);
		resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test", TestUtils.statusToDouble(statusAtMostOnceAdvanced)));
		if(statusAtMostOnceAdvanced != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
			return;
		}

		System.out.println();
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
		// Recorded but not checked; only the wipeout after it can end the run.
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
		
		System.out.println("[Info] Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
		TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

		// Performance Tests
		Tests.testUtilStartTimer();
		// Scans the whole deployment with 64 clients for one minute and may add its own fields;
		// its return value is not used.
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
			// The stats object and timer are set up before the check; skipped counts print nothing
			// here, unlike the Stage 2 loop.
			KVSTestStats testStats = new KVSTestStats(); // COLLECTS CLIENT THREAD STATS AND MAINTAINS THEM HERE
			// Client counts of 256 and above are skipped when excluded
			if (clients < 256 || !exclude256clients)
			{
				TestStatus status = TestsPool.testDistributedPerformanceTimed(nodes,clients,testStats,MAX_TEST_TIME_MS);
				System.out.println(status);
				String uptimeStats= "NA";
				if(clients >= 32)
				{
					uptimeStats = OSUtils.loadavg();	
				}
				
				if(testStats.getResponseCount()!=0)
				{
					// After collecting all the stats across threads, print aggregate stats here
					testStats.printAggregateSummaryStats(resultsList,"Stage 1 Random Front-End",uptimeStats);
				} else {
					System.err.println("[Warning] No response statistics collected!");
				}
				if(status != TestStatus.TEST_PASSED)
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
		// This check runs whether or not the suspend block is excluded, so a submit run on local
		// servers stops before it.
		if(submit && ServerNode.ServersAreLocal(nodes))
		{
			System.out.println("[Error] Unable to continue to the suspend test. Aborting!");
			System.out.println("The test can only continue if: ");
			System.out.println("a) You are running in submit mode with your secret code using a non-PlanetLab/non-local deployment");
			System.out.println("b) You are running in test mode with your secret code using a non-PlanetLab deployment");
			System.out.println("c) You are running in test mode using a local deployment");
			return;
		}
		String stage;
		// Runs the suspend block unless it is excluded; submit mode has already refused exclusion,
		// so submit runs always enter it.
		if(!excludeSuspendTests || submit)
		{
			stage = "0";// First
			int stage_0_keyOffset = 0;
			// Generate data and do initial store load
			ArrayList<StoredDataItem> stage_0_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
			Tests.testUtilStartTimer();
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
			// Three steps over nine nodes give a share of 9 / 3 = 3 per step.
			int SUSPEND_STEPS = 3;
			// nextInt(9, 10) returns 9.
			int STAGE_1_SUSPEND_NODE_COUNT = ThreadLocalRandom.current().nextInt(STAGE_1_SUSPEND_NODE_MIN, STAGE_1_SUSPEND_NODE_MAX + 1);
			resultsList.add(new KVSResultField("Stage 1 Suspend Node Count", Integer.toString(STAGE_1_SUSPEND_NODE_COUNT)));
			System.out.println("[Info] To suspend " +STAGE_1_SUSPEND_NODE_COUNT + " node(s) in Stage 1.");
			numRequiredNodes = STAGE_1_SUSPEND_NODE_COUNT + 1;// at least 1 node must be alive
			if(nodes.size() < numRequiredNodes)
			{
				System.err.println("[Error] Need at least " + numRequiredNodes + " nodes to run the test. Aborting.");
				return;
			}
			ArrayList<ServerNode> stage_1_dead_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> stage_1_alive_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> shuffledNodes = new ArrayList<ServerNode>(nodes);
			Collections.shuffle(shuffledNodes);// Make random to prevent potentially correlated failure
			for(suspendStepCount = 0; suspendStepCount < SUSPEND_STEPS; suspendStepCount++)
			{
				ArrayList<ServerNode> step_alive_nodes = new ArrayList<ServerNode>();
				ArrayList<ServerNode> step_dead_nodes = new ArrayList<ServerNode>();
				
				// Trace with 40 nodes: step 0 starts at 0 × 9 / 3 = 0 and suspends 0-2, step 1
				// starts at 3 and suspends 3-5, step 2 starts at 6 and suspends 6-8, so the slices
				// do not overlap.
				int suspendedNodes = 0;
				// Be sure to make the portions disjoint 
				for(int i = suspendStepCount *STAGE_1_SUSPEND_NODE_COUNT/SUSPEND_STEPS; i < shuffledNodes.size(); i++)
				{
					if(suspendedNodes < STAGE_1_SUSPEND_NODE_COUNT/SUSPEND_STEPS)// one share of the nodes is suspended per step
					{
						ServerNode node= shuffledNodes.get(i);
						stage_1_dead_nodes.add(node);
						step_dead_nodes.add(node);
						suspendedNodes++;
						System.out.println("[Info] Will suspend " +node);
					}else {
						ServerNode node= shuffledNodes.get(i);
						step_alive_nodes.add(node);
						System.out.println("[Info] Will keep alive " +node);
					}
				}
				
				// Suspend this step's nodes
				TestsPool.testSuspendList(step_dead_nodes, secret);
				
				System.out.println("Waiting 60 seconds after suspending nodes");
				Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);
				System.out.println("[Info] Stage " + stage+" Scenario: Alive Nodes: " +step_alive_nodes.size() +". Dead Nodes: " +stage_1_dead_nodes.size());
				
				// Only the last step's alive list is kept: shuffledNodes indices 9 to the end, 31
				// nodes with 40 servers. Earlier steps' alive lists leave out the nodes before
				// their start index.
				if(suspendStepCount == SUSPEND_STEPS - 1)
				{
					stage_1_alive_nodes = step_alive_nodes;
				}
			}
			
			Tests.testUtilStartTimer();
			// 31 alive of 40 gives 31 × 100 / 40 = 77.5 percent expected and 0.5 × 77.5 = 38.75 as
			// the minimum.
			double stage_1_expected_key_retrieval_percent = stage_1_alive_nodes.size()*100.0/(stage_1_alive_nodes.size() + stage_1_dead_nodes.size());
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
			int stage_2_keyOffset=stage_0_keyOffset + stage_0_data.size();
			// With nine suspended, nextInt(1, 10) resumes between 1 and 9 of them.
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
			
			Collections.shuffle(stage_1_alive_nodes);
			Collections.shuffle(stage_1_dead_nodes);
			
			ArrayList<ServerNode> stage_2_dead_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> stage_2_alive_nodes = new ArrayList<ServerNode>();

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
			Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);
			
			stage_2_alive_nodes.addAll(stage_1_alive_nodes);// Careful not to modify stage_1_alive list
			System.out.println("[Info] Stage " + stage+" Scenario: Alive Nodes: " +stage_2_alive_nodes.size() +". Dead Nodes: " +stage_2_dead_nodes.size());
			
			
			Tests.testUtilStartTimer();
			// For example, with five resumed: 5 + 31 = 36 alive and 4 dead give 90 percent
			// expected and 45 as the minimum.
			double stage_2b_expected_key_retrieval_percent = stage_2_alive_nodes.size()*100.0/(stage_2_alive_nodes.size() + stage_2_dead_nodes.size());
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
			// Expected 100 and minimum 0.5 × 100 = 50.
			double stage_2c_expected_key_retrieval_percent = 100;
			// Stage 2a data was written only while the alive set was up. It is checked against the
			// current sets.
			TestStatus stage_2c_status = TestsPool.testNewSuspendVerify(stage, stage_2_data, stage_2_alive_nodes, stage_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, stage_2_keyOffset, STAGE_2_MAX_GET_PERCENT_TIMEOUT, STAGE_2_MIN_GET_SUCCESS_VS_EXPECTED_RATIO *stage_2c_expected_key_retrieval_percent, stage_2c_expected_key_retrieval_percent, resultsList);
			System.out.println(stage_2c_status);
			if(stage_2c_status != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Suspend/Resume test failed at Stage " +stage +". Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();
			
			ArrayList<ServerNode> stage_last_alive_nodes = stage_2_alive_nodes;
			ArrayList<ServerNode> stage_last_dead_nodes = stage_2_dead_nodes;
			
			Tests.testUtilStartTimer();
			
			if(TestsPool.testWipeoutAll(stage_last_alive_nodes)!=TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Unsuccessful wipeout. Aborting.");
				return;
			}
			
			Tests.testUtilElapsedTime();
			
			System.out.println("Pausing for "+ TestsConfig.getInterTestsPausePeriod()+" seconds to wait for the cache to be cleared!");
			TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
			
			System.out.println();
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
				// The second distributed check uses only the nodes that are alive.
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
				// With CLIENT_TYPES this skips 512 and 1024 only when excluded.
				if (clients >= 256 && exclude256clients)
				{
					// The 256 client count test is excluded
					System.out.println("[Info] Skipping Distributed Performance Test for "+clients +" clients.");
				} else {
					TestStatus status = TestsPool.testDistributedPerformanceTimed(stage_last_alive_nodes,clients,testStats,MAX_TEST_TIME_MS);
					System.out.println(status);
					String uptimeStats= "NA";
					if(clients >= 32)
					{
						uptimeStats = OSUtils.loadavg();	
					}
					
					if(testStats.getResponseCount()!=0)
					{
						// After collecting all the stats across threads, print aggregate stats here
						testStats.printAggregateSummaryStats(resultsList,"Stage 2 Random Front-End",uptimeStats);
					} else {
						System.err.println("[Error] No response statistics collected!");
					}
					// As in the stage 1 loop, a failed run ends the run.
					if(status != TestStatus.TEST_PASSED)
					{
						System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " +clients);
						return;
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
			// Checks the still-suspended nodes: 9 minus the resumed count, so from 0 to 8 of them.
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
				// Resumes the rest before the sequential-consistency phases, which start with
				// every node alive, and waits the usual 60 seconds.
				TestsPool.testResumeList(stage_last_dead_nodes, secret);
				
				System.out.println("Waiting 60 seconds after resuming nodes");
				Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);
			}
		}

		// Runs whether or not the suspend block ran, so the sequential-consistency phases start
		// from empty servers.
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
		// Phase 1 data: 40000 fresh items stored on all nodes from offset 0 under the name "3
		// Phase 1".
		Tests.testUtilStartTimer();
		TestStatus seqConStage_3_status= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_0_data, nodes, seqConStageBaseName +" Phase 1", CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, seqConStage_3_keyOffset, resultsList);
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
		// nextInt(4, 5) returns 4.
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
		ArrayList<ServerNode> stage_3_phase_1_shuffled_nodes = new ArrayList<ServerNode>(nodes);
		// The shuffled copy fixes the suspend order for this phase; the alive list starts as a
		// copy of it with every node.
		Collections.shuffle(stage_3_phase_1_shuffled_nodes);
		
		// Lower-case letters name the steps: phase 1 uses indexes 0-3, so its steps are "3a" to
		// "3d".
		char [] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase().toCharArray();
		
		// Suspend nodes in steps, then resume them in steps
		boolean suspendDone = false;
		ArrayList<ServerNode> stage_3_phase_1_alive_nodes = new ArrayList<ServerNode>(stage_3_phase_1_shuffled_nodes);// Set all as alive to start with 
		// Four iterations, two suspend steps then two resume steps. Trace with 40 nodes: iteration
		// 0 suspends shuffled 0-1 (38 alive), iteration 1 suspends 2-3 (36 alive, 4 dead),
		// iteration 2 finds four dead, sets suspendDone and resumes two (38 alive), and iteration
		// 3 resumes the other two (40 alive, none dead).
		for(suspendStepCount = 0; suspendStepCount < STAGE_3_PHASE_1_SUSPEND_STEPS*2; suspendStepCount++)
		{
			ArrayList<ServerNode> step_alive_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> step_dead_nodes = new ArrayList<ServerNode>();
			String seqConStepName=seqConStageBaseName + letters[suspendStepCount];
			// regenerateValues gets the data, the size range, 20000 and the step number, and its
			// index array tells the store call which items to write; the write goes through the
			// nodes alive since the previous iteration, so iteration 0 writes through all 40.
			int [] updatedItemsIndexes= TestsPool.regenerateValues(seqConStage_0_data, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX, CAPACITY_INPUT_STAGE_2, suspendStepCount);
			Tests.testUtilStartTimer();
			// The store call takes 90 as its first threshold and 10.0 as its second, unlike the
			// initial store, which uses 90 for both.
			TestStatus seqConStepPutStatus= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_0_data, updatedItemsIndexes, stage_3_phase_1_alive_nodes, seqConStepName, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 10.0, seqConStage_3_keyOffset, resultsList);
			System.out.println(seqConStepPutStatus);
			if(seqConStepPutStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Stage 3, step " +suspendStepCount +" Concurrent Store/Load Failed. Aborting.");
				return;// Exit test 
			}
			Tests.testUtilElapsedTime();

			int suspendedNodes= 0;
			// suspendDone is never reset inside the loop: once four nodes are dead it stays true,
			// so iteration 3 still resumes even though only two remain suspended.
			if(stage_3_phase_1_dead_nodes.size() == STAGE_3_PHASE_1_SUSPEND_NODE_COUNT)
			{
				suspendDone= true;
				Collections.shuffle(stage_3_phase_1_dead_nodes);
			}
			
			if(!suspendDone)
			{
				// Start index k × 4 / 2 = 2k with a share of 4 / 2 = 2, so iteration 0 takes
				// indexes 0-1 and iteration 1 takes 2-3.
				for(int i = suspendStepCount *STAGE_3_PHASE_1_SUSPEND_NODE_COUNT/STAGE_3_PHASE_1_SUSPEND_STEPS; i < stage_3_phase_1_shuffled_nodes.size(); i++)// Start at index offset
				{
					if(suspendedNodes < STAGE_3_PHASE_1_SUSPEND_NODE_COUNT/STAGE_3_PHASE_1_SUSPEND_STEPS)// one share of the nodes is suspended per step
					{
						ServerNode node= stage_3_phase_1_shuffled_nodes.get(i);
						stage_3_phase_1_dead_nodes.add(node);
						step_dead_nodes.add(node);
						suspendedNodes++;
						System.out.println("[Info] Will suspend " +node);
					}else {
						ServerNode node= stage_3_phase_1_shuffled_nodes.get(i);
						step_alive_nodes.add(node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_1_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +stage_3_phase_1_dead_nodes.get(sn)+ " was already suspended");
				}
				// Suspend nodes 
				TestsPool.testSuspendList(step_dead_nodes, secret);
				// The new alive list begins at this step's slice and leaves out the nodes before
				// it, so nodes suspended in earlier steps stay out.
				stage_3_phase_1_alive_nodes = step_alive_nodes;

				System.out.println("Waiting 60 seconds after suspending nodes");
				Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);
				System.out.println("[Info] Stage " + seqConStageBaseName+" Scenario: Alive Nodes: " +stage_3_phase_1_alive_nodes.size() +". Dead Nodes: " +stage_3_phase_1_dead_nodes.size());

			} else {
				// Resume one share of the suspended nodes
				int resumedNodes= 0;
				// The dead list was shuffled when suspension finished, so the two resumed first
				// are random among the four.
				for(int i = 0; i < stage_3_phase_1_dead_nodes.size(); i++)
				{
					if(resumedNodes < STAGE_3_PHASE_1_SUSPEND_NODE_COUNT/STAGE_3_PHASE_1_SUSPEND_STEPS)
					{
						ServerNode node= stage_3_phase_1_dead_nodes.get(i);
						stage_3_phase_1_alive_nodes.add(node);
						step_dead_nodes.add(node);
						resumedNodes++;
						System.out.println("[Info] Will resume " +node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_1_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +stage_3_phase_1_dead_nodes.get(sn)+ " was already suspended");
				}
				// Resume nodes 
				TestsPool.testResumeList(step_dead_nodes, secret);
				for(ServerNode deadNode: step_dead_nodes)
				{
					// ArrayList.remove(Object) drops each resumed node by equals, so the dead list
					// shrinks by two per resume step.
					stage_3_phase_1_dead_nodes.remove(deadNode);
				}
				System.out.println("Waiting 60 seconds after resuming nodes");
				Tests.pause(SUSPEND_RESUME_PAUSE_TIME_SECONDS);
				System.out.println("[Info] Stage " + seqConStepName+" Scenario: Alive Nodes: " +stage_3_phase_1_alive_nodes.size() +". Dead Nodes: " +stage_3_phase_1_dead_nodes.size());
			} 
			Tests.testUtilElapsedTime();
			
			// Test with all seq data verify 
			TestStatus seqConsistencyTestStatus = TestsPool.verifySeqConsistency(seqConStage_0_data, stage_3_phase_1_alive_nodes, stage_3_phase_1_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, seqConStage_3_keyOffset, seqConStepName, STAGE_3_MAX_GET_PERCENT_TIMEOUT, resultsList);
			// After every suspend or resume step the whole data set is verified against the
			// current alive and dead lists, and a failure ends the run.
			System.out.print(seqConsistencyTestStatus);
			if(seqConsistencyTestStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Sequential consistency test for stage "+ seqConStepName +" failed.");
				return;// Exit test 
			}
		} // End first suspend set
		System.out.println();
		// Clears the phase 1 data so phase 2 starts on empty servers.
		if(TestsPool.testWipeoutAll(nodes)!=TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Unsuccessful wipeout. Aborting.");
			return;
		}
		
		// 2nd round of sequential consistency suspend with a new set of data 
		ArrayList<StoredDataItem> seqConStage_1_data = TestsPool.generateRandomData(CAPACITY_INPUT, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX);
		Tests.testUtilStartTimer();
		// Phase 2 repeats the pattern with a new 40000-item set, reusing offset 0.
		TestStatus seqConStage_3_phase_2_status= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_1_data, nodes, seqConStageBaseName +" Phase 2", CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, seqConStage_3_keyOffset, resultsList);
		System.out.println(seqConStage_3_phase_2_status);
		if(seqConStage_3_phase_2_status != TestStatus.TEST_PASSED)
		{
			System.err.println("[Error] Stage 3 phase 2 Concurrent Store/Load Failed. Aborting.");
			return;// Exit test 
		}
		
		// Stage 3 phase 2: update values while suspending and then resuming nodes
		
		System.out.println();
		System.out.println("[Info] Preparing for the sequential consistency Test (Stage 3, Phase 2)");
		// nextInt(4, 5) returns 4 again.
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
		ArrayList<ServerNode> stage_3_phase_2_shuffled_nodes = new ArrayList<ServerNode>(nodes);
		Collections.shuffle(stage_3_phase_2_shuffled_nodes);
		
		// Suspend nodes in steps, then resume them in steps
		suspendDone = false;
		ArrayList<ServerNode> stage_3_phase_2_alive_nodes = new ArrayList<ServerNode>(stage_3_phase_2_shuffled_nodes);// Set all as alive to start with 
		for(suspendStepCount = 0; suspendStepCount < STAGE_3_PHASE_2_SUSPEND_STEPS*2; suspendStepCount++)
		{
			ArrayList<ServerNode> step_alive_nodes = new ArrayList<ServerNode>();
			ArrayList<ServerNode> step_dead_nodes = new ArrayList<ServerNode>();
			// The letter index adds STAGE_3_PHASE_1_SUSPEND_NODE_COUNT, 4, so phase 2 steps are
			// "3e" to "3h"; the index must stay below 26.
			String seqConStepName=seqConStageBaseName + letters[suspendStepCount + STAGE_3_PHASE_1_SUSPEND_NODE_COUNT];
			int [] updatedItemsIndexes= TestsPool.regenerateValues(seqConStage_1_data, CAPACITY_REQ_VALUE_SIZE_MIN, CAPACITY_REQ_VALUE_SIZE_MAX, CAPACITY_INPUT_STAGE_2, suspendStepCount);
			Tests.testUtilStartTimer();
			TestStatus seqConStepPutStatus= TestsPool.testSeqConsConcurrentStoreLoad(seqConStage_1_data, updatedItemsIndexes, stage_3_phase_2_alive_nodes, seqConStepName, CONCURRENT_LOAD_STORE_CLIENT_COUNT, INSERT_CAPACITY_TEST_TIMER, INSERT_CAPACITY_MIN_PUT_GET_SUCCESS_PERCENT, 10.0, seqConStage_3_keyOffset, resultsList);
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
				for(int i = suspendStepCount *STAGE_3_PHASE_2_SUSPEND_NODE_COUNT/STAGE_3_PHASE_2_SUSPEND_STEPS; i < stage_3_phase_2_shuffled_nodes.size(); i++)// Start at index offset
				{
					if(suspendedNodes < STAGE_3_PHASE_2_SUSPEND_NODE_COUNT/STAGE_3_PHASE_2_SUSPEND_STEPS)// one share of the nodes is suspended per step
					{
						ServerNode node= stage_3_phase_2_shuffled_nodes.get(i);
						stage_3_phase_2_dead_nodes.add(node);
						step_dead_nodes.add(node);
						suspendedNodes++;
						System.out.println("[Info] Will suspend " +node);
					}else {
						ServerNode node= stage_3_phase_2_shuffled_nodes.get(i);
						step_alive_nodes.add(node);
					}
				}
				// Print suspended nodes
				for(int sn=0;sn< stage_3_phase_2_dead_nodes.size(); sn++)
				{
					System.out.println("[Info] Node " +stage_3_phase_2_dead_nodes.get(sn)+ " was already suspended");
				}
				// Suspend nodes 
				TestsPool.testSuspendList(step_dead_nodes, secret);
				stage_3_phase_2_alive_nodes = step_alive_nodes;

				// 30-second pauses in this phase, as the message says.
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
					System.out.println("[Info] Node " +stage_3_phase_2_dead_nodes.get(sn)+ " was already suspended");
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
			TestStatus seqConsistencyTestStatus = TestsPool.verifySeqConsistencyNoChecks(seqConStage_1_data, stage_3_phase_2_alive_nodes, stage_3_phase_2_dead_nodes, CONCURRENT_LOAD_STORE_CLIENT_COUNT, SUSPEND_TEST_TIMER, seqConStage_3_keyOffset, seqConStepName, STAGE_3_MAX_GET_PERCENT_TIMEOUT, resultsList);
			// Phase 2 calls verifySeqConsistencyNoChecks with the same arguments phase 1 passed to
			// its verify; a status other than TEST_PASSED still ends the run.
			System.out.print(seqConsistencyTestStatus);
			if(seqConsistencyTestStatus != TestStatus.TEST_PASSED)
			{
				System.err.println("[Error] Sequential consistency test for stage "+ seqConStepName +" failed.");
				return;// Exit test 
			}
		} // End second suspend set
		System.out.println();
		
		// By the trace above every node has been resumed after the four iterations, so this list
		// is empty and the call is skipped.
		if(stage_3_phase_2_dead_nodes.size() != 0)
		{
			System.out.println();
			TestsPool.testResumeList(stage_3_phase_2_dead_nodes, secret);
			System.out.println();
		}
		
		// Final sequential consistency tests
		SequentialConsistency2019.sequentialConsistencyTest(nodes,resultsList,secret);
		
		
		// Finally show the result map output 
		String verificationCode = TestUtils.printResultMapSummary(resultsList);
		// The code is computed over every field, including any added by the final
		// sequential-consistency test, and appended last.
		resultsList.add(new KVSResultField("Verification Code", verificationCode));
		
		// Check total number of fields before submitting
		System.out.println("[Info] Number of collected result fields: " + resultsList.size());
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
		// Both branches below pass the same list to testResumeList; they differ only in the
		// message printed.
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
			TestsPool.testResumeList(stage_3_phase_2_dead_nodes, secret);
			System.out.println();
		}
	}



    /*
     * Runs the staged test sequence against a deployment, records each result
     * field and, when submitting, posts the results.
     */
    private static void executeTestsSeven(String fileName, String secret,
                                          boolean submit) throws IOException {
        // Runs the A7 sequence: registration and instance checks in submit mode, local-deployment
        // and memory checks, single-front-end tests and performance on the first node, distributed
        // tests, an insert-capacity test, a crash test that takes three nodes out while the first
        // node stays up, and a second round of distributed tests on the survivors. A submittable
        // list must have 343 fields.
        final long MAX_TEST_TIME_MS = 60000;
        final int[] CLIENT_TYPES_SINGLE_SERVER = new int[] { 1, 2, 8, 32, 128 };
        final int[] BASIC_TESTS_VALUE_LENGTHS = new int[] { 8, 32, 512, 1024 }; // 1k
        final int VALUE_LENGTH = 32;
        final int[] CLIENT_TYPES = new int[] { 1, 2, 8, 32, 128 };
        final int INVALID_KEY_LENGTH = 128;
        final int INVALID_VALUE_LENGTH = 12000;
        final int TOTAL_NUM_RESULT_FIELDS = 343;
        final long INSERT_CAPACITY_TEST_TIMER = 1800000;
        final long CRASH_TEST_TIMER = 1800000;
        // 2000 items of 1000 bytes for both the insert-capacity and crash tests.
        final int CAPACITY_INPUT = 2000;
        final int CAPACITY_REQ_VALUE_SIZE = 1000;
        final int MIN_NODE_COUNT = 20;
        // Three nodes are crashed; the first node is never among them.
        final int SHUTDOWN_NODE_COUNT = 3;
        // Lower and upper bounds handed to testCrashVerify.
        final double LOWERBOUND_ALLOWED = 0.0;
        final double UPPERBOUND_ALLOWED = 0.50;
        final int MEMORY_LIMIT = 64;
        // 64 × 1024 × 1024 = 67108864 bytes for the local-deployment check; MEMORY_LIMIT itself,
        // 64, goes to the -Xmx check.
        final long memoryLimit = MEMORY_LIMIT * 1024 * 1024;
        // The last retry timeout is 400 ms here, not the 480 used by the other sequences.
        final int[] timeoutSequence = new int[] { 40, 80, 160, 240, 400 };

        RRClientAPI.setTimeoutSequence(timeoutSequence);
        TestsConfig.setMinCacheDuration(1);

        // Same c\w*\.xlarge rule as the A4 run: "c5.xlarge" passes, "c5.2xlarge" fails.
        Pattern AMAZON_INSTANCE_TYPE_PATTERN = Pattern.compile("c\\w*\\.xlarge");
        String AMAZON_INSTANCE_TYPE = "c*.xlarge";
        String AMAZON_IMAGE_TYPE_SERVER = "Ubuntu 22.04";
        String SERVER_NETEM_CONFIG = "delay 5.0ms loss 2.5%";

        System.out.println("[Info] Starting A" + assignmentID + " Tests");
        System.out.println();

        if( submit ) {
            if ( !postClientInfo(assignmentID, "2", secret) )
                return;
        }

        ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();

        resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));

        resultsList.add(new KVSResultField("Client Local IP", InetAddress.getLocalHost().toString()));
        resultsList.add(new KVSResultField("Client Local Hostname", InetAddress.getLocalHost().getHostName()));

        if( submit ) {
            System.out.println("[Info] Checking if the test client is running on AWS");
            String instanceType = TestUtils.getAWSInstanceType();
            if( instanceType.equals("NA") ) {
                System.err.println("[Warning] Unable to determine instance type.");
                System.err.println("[Check] Are you sure you are running the test client on an AWS instance?");
            } else {
                System.out.println("[Info] Detected instance type: " + instanceType);
            }
            System.out.println();
            Matcher m = AMAZON_INSTANCE_TYPE_PATTERN.matcher(instanceType);

            // A secret of "0" skips the instance check.
            if( !secret.equals("0") && !m.matches() ) {
                System.err.println("Error! Need to run the test client on a "
                        + AMAZON_INSTANCE_TYPE +
                        " EC2 instance to be able to submit results!");
                return;
            }
            resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
        }

        System.out.println();
        ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);

        if( nodes == null ) {
            System.err.println("[Error] Nodes list was null or not found.");
            return;
        }

        System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");

        // Twenty nodes are the minimum only in submit mode.
        if( submit && nodes.size() < MIN_NODE_COUNT ) {
            System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT+ " nodes to submit the tests.");
            return;
        }

        if( submit ) {
            for (ServerNode node : nodes) {
                if (!nodes.get(0).getHostName().equals(node.getHostName())) {
                    System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
                    System.err.println(nodes.get(0).getHostName() + " is not equal to " + node.getHostName());
                    return;
                }
            }

            System.out.println("[Info] Checking server deployment.");
            // Receives both the printable pattern text and the compiled pattern.
            TestStatus ret = TestsPool.testCompareInstanceAndNetemA7(nodes.get(0), secret,
                    AMAZON_INSTANCE_TYPE, AMAZON_INSTANCE_TYPE_PATTERN, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);
            if( ret != TestStatus.TEST_PASSED ) {
                System.err.println("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
                return;
            }
        }
        System.out.println();

        if( submit ) {
            TestStatus ret = TestsPool.testLocalDeployment(memoryLimit, resultsList);
            if( ret != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Local deployment failed. Aborting.");
                System.out.println("[Info] You must have a local deployment of your KVS on 127.0.0.1 (localhost), port 43100 to run in submit mode!");
                return;
            }
        } else {
            System.out.println("[Info] Skipping tests of local deployment since not running in submit mode.");
        }

        if( submit ) {
            // The message is built from MEMORY_LIMIT, so it names -Xmx64m.
            TestStatus ret = TestsPool.testMemory(nodes, MEMORY_LIMIT, secret, Integer.parseInt(assignmentID));
            if( ret != TestStatus.TEST_PASSED ) {
                System.err.println("[Error] -Xmx" + MEMORY_LIMIT + "m was not specified for running the servers.");
                return;
            }
        }
        System.out.println();

        resultsList.add(new KVSResultField("Server List", getFileName(nodes)));
        resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }

        if (TestsPool.testIfSingleServerAlive(nodes.get(0)) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Server node " + nodes.get(0).getHostName() + " is not behaving as expected.");
            System.err.println("[Error] First server is down. Aborting.");
            return;
        }

        Tests.testUtilStartTimer();
        // A single-element list for tests that take a list but should reach only the first node.
        ArrayList<ServerNode> basicTestsNodes = new ArrayList<>(); basicTestsNodes.add(nodes.get(0));
        TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
        // Single Node test: should store and retrieve values if there is a single node in the ring
        for( int valueLength : BASIC_TESTS_VALUE_LENGTHS ) {
            System.out.println();
            testPutGet = TestsNewThree.testPutGet(basicTestsNodes, valueLength);
            System.out.println(testPutGet);
            if (testPutGet != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Failed in single front-end basic put-get. Potentially buggy implementation. Aborting!");
                return;
            }
        }
        resultsList.add(new KVSResultField("Single Front Node Basic PUT GET ",
                TestUtils.statusToDouble(testPutGet)));

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }

        TestStatus testPutGetWithVersion = TestStatus.TEST_UNDECIDED;
        for( int valueLength : BASIC_TESTS_VALUE_LENGTHS ) {
            System.out.println();
            testPutGetWithVersion = TestsPool.testPutGetWithVersion(basicTestsNodes.get(0), valueLength);
            System.out.println(testPutGetWithVersion);
            if (testPutGetWithVersion != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Failed in single front-end basic put-get with version. Potentially buggy implementation. Aborting!");
                return;
            }
        }
        resultsList.add(new KVSResultField("Single Front Node Double PUT with version",
                TestUtils.statusToDouble(testPutGetWithVersion)));

        if( TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED ) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, VALUE_LENGTH);
        System.out.println(testPutGetRemGet);
        if (testPutGetRemGet != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Remove Operation Test Failed. Aborting!");
            return;
        }
        resultsList.add(new KVSResultField("Single Front Node Remove Operation",
                TestUtils.statusToDouble(testPutGetRemGet)));

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, VALUE_LENGTH);
        System.out.println(testPutRem);
        resultsList.add(new KVSResultField("Single Front Node Double Remove",
                TestUtils.statusToDouble(testPutRem)));
        if (testPutRem != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Double Remove Operation Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus invalidCommand = TestsTwo.testInvalidCommand(basicTestsNodes);
        System.out.println(invalidCommand);
        resultsList.add(new KVSResultField("Single Front Node Invalid Command",
                TestUtils.statusToDouble(invalidCommand)));
        if (invalidCommand != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Invalid Command Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(basicTestsNodes);
        System.out.println(statusAtMostOnce);
        resultsList.add(new KVSResultField("Single Front Node (At-Most-Once) Policy",
                TestUtils.statusToDouble(statusAtMostOnce)));
        if (statusAtMostOnce != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus statusAtMostOnceEmptyREMs = TestsPool.testAtMostOncePolicyEmptyREMs(basicTestsNodes);
        System.out.println(statusAtMostOnceEmptyREMs);
        resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Empty REMs",
                TestUtils.statusToDouble(statusAtMostOnceEmptyREMs)));
        if (statusAtMostOnceEmptyREMs != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
        System.out.println(statusAtMostOnceAdvanced);
        resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test",
                TestUtils.statusToDouble(statusAtMostOnceAdvanced)));
        if (statusAtMostOnceAdvanced != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
            return;
        }

        System.out.println();

        TestStatus statusAtMostOnceErrorReturnCode = TestsPool.testAtMostOncePolicyErrorReturnCode(basicTestsNodes);
        System.out.println(statusAtMostOnceErrorReturnCode);
        resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Error Return Code",
                TestUtils.statusToDouble(statusAtMostOnceErrorReturnCode)));
        if (statusAtMostOnceErrorReturnCode != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus statusAtMostOncePuts = TestsPool.testAtMostOncePolicyPuts(basicTestsNodes);
        System.out.println(statusAtMostOncePuts);
        if (statusAtMostOncePuts != TestStatus.TEST_PASSED) {
            System.err.println("[Error] At-most-once Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus invalidKey = TestsPool.testInvalidKey(basicTestsNodes, INVALID_KEY_LENGTH);
        System.out.println(invalidKey);
        resultsList.add(new KVSResultField("Single Front Node Invalid Key Test",
                TestUtils.statusToDouble(invalidKey)));
        if (invalidKey != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Invalid Key Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }
        System.out.println();

        TestStatus invalidValue = TestsPool.testInvalidValue(basicTestsNodes, INVALID_VALUE_LENGTH);
        System.out.println(invalidValue);
        resultsList.add(new KVSResultField("Single Front Node Invalid Value Test",
                TestUtils.statusToDouble(invalidValue)));
        if (invalidValue != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Invalid Value Test Failed. Aborting!");
            return;
        }

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }

        for(int clients : CLIENT_TYPES_SINGLE_SERVER ) {
            Tests.testUtilStartTimer();
            KVSTestStats testSingleServerStats = new KVSTestStats();
            TestsPool.testSinglePerformanceTimed(basicTestsNodes.get(0), clients, testSingleServerStats, MAX_TEST_TIME_MS);
            if( testSingleServerStats.getResponseCount() != 0 ) {
                testSingleServerStats.printAggregateSummaryStats(resultsList, "Stage 1 Single Front-End");
            } else {
                System.err.println("[Warning] No response statistics collected!");
            }
            if (TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Unsuccessful wipeout. Aborting." );
                return;
            }
            Tests.testUtilElapsedTime();
            System.out.println("[Info] Pausing for " + TestsConfig.getInterTestsPausePeriod() + " seconds to wait for the cache to be cleared!");
            TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
        }

        System.out.println();
        TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(basicTestsNodes);
        System.out.println(multiClientCrash);
        resultsList.add(new KVSResultField("Stage 1 Single Front Node Multi-Client Crash",
                TestUtils.statusToDouble(multiClientCrash)));
        if( TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED ) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting." );
            return;
        }

        Tests.testUtilElapsedTime();
        Tests.testUtilStartTimer();
        // 1st distributed Test: should store and retrieve values from corresponding nodes
        TestStatus testBasic = TestStatus.TEST_PASSED;
        for( int valueLength : BASIC_TESTS_VALUE_LENGTHS ) {
            testBasic = TestsPool.testDistributedBasic(nodes, valueLength);
            System.out.println(testBasic);
            if (testBasic != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Failed in first basic distributed tests. Potentially buggy implementation. Aborting!");
                return;
            }
        }
        resultsList.add(new KVSResultField("Stage 1 Random Front-End Basic",
                TestUtils.statusToDouble(testBasic)));
        Tests.testUtilElapsedTime();

        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting." );
            return;
        }

        System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
        TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

        for(int clients : CLIENT_TYPES ) {
            Tests.testUtilStartTimer();
            KVSTestStats testStats = new KVSTestStats();
            TestStatus status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, MAX_TEST_TIME_MS);
            System.out.println(status);
            String uptimeStats = "NA";
            if( clients >= 32 )
                uptimeStats = OSUtils.loadavg();
            if( testStats.getResponseCount() != 0 ) {
                testStats.printAggregateSummaryStats(resultsList, "Stage 1 Random Front-End Performance", uptimeStats);
            } else {
                System.err.println("[Warning] No response statistics collected!");
            }
            if (status != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
                return;
            }
            if( TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED ) {
                System.err.println("[Error] Unsuccessful wipeout. Aborting." );
                return;
            }
            Tests.testUtilElapsedTime();
            System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
            TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
        }

        if(submit) {
            // In submit mode a failed check prints a warning but the run continues; in test mode
            // the same failure ends it.
            if (TestsPool.testPIDPoPThresholdAll(nodes, secret) != TestStatus.TEST_PASSED) {
                System.err.println("[Warning] Servers Process ID retrieval was unsuccessful. Aborting.");
            }
        } else {
            if (TestsPool.testGetPIDAll(nodes) != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
                return;
            }
        }

        // Sets the shared client count to 10 just before testInsertCapacity is handed
        // TestsConfig.getClientsCount(); the setting stays for the rest of the JVM.
        TestsConfig.setClientsCount(10);
        Tests.testUtilStartTimer();

        // Stores 2000 items of 1000 bytes within thirty minutes; the field is added only when it
        // passed.
        TestStatus capStatus = TestsPool.testInsertCapacity(nodes, CAPACITY_REQ_VALUE_SIZE, CAPACITY_INPUT, INSERT_CAPACITY_TEST_TIMER, resultsList, TestsConfig.getClientsCount());
        if(capStatus != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Concurrent Store/Load Failed. Aborting.");
            return;
        }
        else
            resultsList.add(new KVSResultField("Concurrent Store/Load Test",
                    TestUtils.statusToDouble(capStatus)));

        System.out.println(capStatus);
        ArrayList<ServerNode> crashList, aliveList;
        crashList = new ArrayList<ServerNode>();
        aliveList = new ArrayList<ServerNode>();

        ArrayList<ServerNode> crashCandidates;
        crashCandidates = new ArrayList<ServerNode>(nodes);

        // remove(0) takes the int overload and drops the element at index 0, the first node, which
        // goes straight into aliveList.
        crashCandidates.remove(0);
        aliveList.add(nodes.get(0)); // the first node is never shut down

        Collections.shuffle(crashCandidates);

        int numKill = SHUTDOWN_NODE_COUNT;
        System.out.println("[Info] To shutdown - " + numKill + " nodes.");

        // With 20 nodes: 19 candidates, 3 crashed and 17 alive counting the first node; four nodes
        // are the least that work.
        if( nodes.size() < numKill + 1 ) {
            System.err.println("[Error] Need at least " + (numKill + 1) + " nodes to run the crash test. Aborting.");
            return;
        }

        // After shuffling, the first three candidates go to crashList and the rest to aliveList.
        for (ServerNode node : crashCandidates) {
            if (numKill > 0) {
                crashList.add(node);
                --numKill;
            } else {
                aliveList.add(node);
            }
        }

        Tests.testUtilStartTimer();
        // Passes both lists, the capacity sizes and the bounds 0.0 and 0.50; the field is added
        // only when it passed.
        TestStatus crashStatus = TestsPool.testCrashVerify(aliveList, crashList, CAPACITY_REQ_VALUE_SIZE, CAPACITY_INPUT, CRASH_TEST_TIMER, LOWERBOUND_ALLOWED, UPPERBOUND_ALLOWED, resultsList);
        System.out.println(crashStatus);
        if( crashStatus != TestStatus.TEST_PASSED ) {
            System.err.println("[Error] Crash test failed. Aborting.");
            return;
        } else {
            resultsList.add(new KVSResultField("Test Crash; Key Recovery",
                    TestUtils.statusToDouble(crashStatus)));
        }

        // Cleanup the servers for all
        if( TestsPool.testWipeoutAll(aliveList) != TestStatus.TEST_PASSED ) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting." );
            return;
        }

        Tests.testUtilElapsedTime();
        System.out.println("Pausing for 6 seconds to wait for the cache to be cleared!");
        TestsPool.pause(TestsConfig.getInterTestsPausePeriod());

        Tests.testUtilStartTimer();
        // 2nd distributed Test
        TestStatus testBasic2 = TestStatus.TEST_PASSED;
        for( int valueLength : BASIC_TESTS_VALUE_LENGTHS ) {
            testBasic2 = TestsPool.testDistributedBasic(aliveList, valueLength);
            System.out.println(testBasic2);
            if (testBasic2 != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Failed in second basic distributed tests. Potentially buggy implementation. Aborting!");
                return;
            }
        }
        resultsList.add(new KVSResultField("Stage 2 Random Front-End Basic",
                TestUtils.statusToDouble(testBasic2)));
        Tests.testUtilElapsedTime();

        if( TestsPool.testWipeoutAll(aliveList) != TestStatus.TEST_PASSED ) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting." );
            return;
        }

        for(int clients : CLIENT_TYPES_SINGLE_SERVER ) {
            Tests.testUtilStartTimer();
            KVSTestStats testSingleServerStats = new KVSTestStats();
            // aliveList.get(0) is the original first node, because it was added before any
            // candidate.
            TestsPool.testSinglePerformanceTimed(aliveList.get(0), clients, testSingleServerStats, MAX_TEST_TIME_MS);
            if( testSingleServerStats.getResponseCount() != 0 ) {
                testSingleServerStats.printAggregateSummaryStats(resultsList, "Stage 2 Single Front-End");
            } else {
                System.err.println("[Error] No response statistics collected!");
            }
            if (TestsPool.testWipeoutAll(aliveList) != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Unsuccessful wipeout. Aborting." );
                return;
            }
            Tests.testUtilElapsedTime();
            System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
            TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
        }

        for(int clients : CLIENT_TYPES ) {
            Tests.testUtilStartTimer();
            KVSTestStats testStats = new KVSTestStats();
            // The status is printed and reported. A failed run ends the run, as in Stage 1.
            TestStatus status = TestsPool.testDistributedPerformanceTimed(aliveList, clients, testStats, MAX_TEST_TIME_MS);
            System.out.println(status);
            String uptimeStats = "NA";
            if( clients >= 32 )
                uptimeStats = OSUtils.loadavg();
            if( testStats.getResponseCount() != 0 ) {
                testStats.printAggregateSummaryStats(resultsList, "Stage 2 Random Front-End", uptimeStats);
            } else {
                System.err.println("[Error] No response statistics collected!");
            }
            if (status != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
                return;
            }
            if (TestsPool.testWipeoutAll(aliveList) != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Unsuccessful wipeout. Aborting." );
                return;
            }
            Tests.testUtilElapsedTime();
            System.out.println("[Info] Pausing for 6 seconds to wait for the cache to be cleared!");
            TestsPool.pause(TestsConfig.getInterTestsPausePeriod());
        }

        System.out.println();
        // Checks that the three crashed nodes are down.
        TestStatus shutdown = TestsPool.testIfAllDead(crashList);
        resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured",
                TestUtils.statusToDouble(shutdown)));
        if (shutdown != TestStatus.TEST_PASSED) {
            System.out.println("[Error] Server is still up after being issued shutdown command!");
            return;
        }

        System.out.println();

        String code = TestUtils.printResultMapSummary(resultsList);
        resultsList.add(new KVSResultField("Verification Code", code));

        if( resultsList.size() != TOTAL_NUM_RESULT_FIELDS && submit ) {
            System.err.println("[Error] There are " + (TOTAL_NUM_RESULT_FIELDS - resultsList.size()) + " missing from the results report. Cannot submit results. " );
            System.out.println("[Info] The correct number of results is: " + TOTAL_NUM_RESULT_FIELDS);
            System.out.println("[Info] Please include the log file for this run and make sure to include in the repository shared with the TAs.");
        } else if (submit) {
            if( postResultsJSON(secret, resultsList) ) {
                System.out.println("[Info] Results server is up. Secret is valid.");
                System.out.println("[Info] Results successfully submitted.");
            } else {
                System.err.println("[Error] Either the results server is down or secret is invalid.");
                System.err.println("[Error] Failed to submit results!");
            }
        }

        System.out.println("[Info] Completed A" + assignmentID + " Tests.");
    }



	/**
	 * Runs one load test from positional arguments: server list file, "single" or "random", client
	 * count and duration in seconds. Unlike the other runners it writes to the console and records
	 * no fields: membership must match the list, all nodes are wiped, the load runs, statistics
	 * are printed and the nodes are wiped again.
	 */
	public static void runClosedLoopTest(String[] args) {
		try {

			System.out.println("CPEN 431 Closed Loop Test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			TestStatus status = TestStatus.TEST_PASSED;

			if (args.length < 4) {
				System.err.println("Missing Arguments:\n"
						+ "1) Closed loop mode arguments: server-list-file-path single/random number-of-parallel-clients test-duration-in-seconds");
				return;
			}

			// Server list and test frontend type
			String serverlist = args[0];
			// Trimmed and lower-cased, so "Random" or " single " are accepted.
			String type = args[1].trim().toLowerCase();
			// Closed-loop test arguments
			int clients = Integer.parseInt(args[2]);
			// A non-numeric count or duration throws NumberFormatException, which the outer catch
			// reports as an incomplete run.
			long time = Long.parseLong(args[3]);

			if (!(type.equals("single") || type.equals("random"))) {
				System.err.println("Invalid test frontend type (must be single or random)!");
				return;
			}
			// Zero or negative values are rejected before any server is contacted.
			if (clients <= 0) {
				System.err.println("Invalid number of clients (must be > 0 clients)!");
				return;
			}
			if (time <= 0) {
				System.err.println("Invalid test duration (must be > 0 seconds)!");
				return;
			}

			ArrayList<ServerNode> serverNodes = TestUtils.parseNodesList(serverlist);
			if (serverNodes == null) {
				return;
			}
			System.out.println("The deployment has " + serverNodes.size() + " server nodes.");

			Tests.testUtilStartTimer();
			// Test Sample Membership: All Nodes
			status = TestsPool.testGetMembershipCountAll(serverNodes, serverNodes.size());
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			Tests.testUtilStartTimer();
			// Test Wipeout First: All Nodes
			status = TestsPool.testWipeoutAll(serverNodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			Tests.testUtilStartTimer();
			KVSTestStats testStats = new KVSTestStats();

			/*
			 * (1) Random Test Mode (Default): Uniform random load balancing
			 * between server nodes for all generated requests.
			 */
			if (type.equals("random")) {
				// The duration is converted from seconds to milliseconds, e.g. 30 becomes 30000.
				TestsPool.testDistributedPerformanceTimed(serverNodes, clients, testStats, time * 1000);
			}
			/*
			 * (2) Single Test Mode: All requests sent to first (or only) node
			 * in list.
			 */
			else if (type.equals("single")) {
				// Single mode sends every request to the first node.
				TestsPool.testSinglePerformanceTimed(serverNodes.get(0), clients, testStats, time * 1000);
			}
			Tests.testUtilElapsedTime();

			// The statistics are printed only when responses arrived; the returned status of the
			// load call is not kept.
			if (testStats.getResponseCount() != 0) {
				testStats.printAggregateSummaryStats();
			} else {
				System.err.println("No response statistics collected!");
			}

			Tests.testUtilStartTimer();
			// Test Wipeout Afterwards: All Nodes
			status = TestsPool.testWipeoutAll(serverNodes);
			if (status != TestStatus.TEST_PASSED) {
				System.err.println("Unsuccessful wipeout. Aborting.");
				return;
			}
			Tests.testUtilElapsedTime();

			System.out.println("[Info] Completed Closed-Loop Tests.");
			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e.toString());
		}
	}


	/**
	 * Parses one required option, -servers_list or --servers-list, redirects both output streams
	 * to A3-basic.log, runs the A3 basic sequence and restores the console streams.
	 */
	private static void runThirdAssignmentBasicTests(String[] args) {
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			// required(true) makes DefaultParser throw a ParseException when the option is
			// missing, so the hasOption check below only repeats that rule.
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();

			options.addOption(serversList);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A3-basic.log";
			// PrintStream(String) creates or truncates the file; both streams share it, so errors
			// and normal output interleave in one log.
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 BASIC test Client");
			System.out.println("Time: " + (new java.util.Date()));
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			executeThirdAssignmentBasicTests(commands.getOptionValue(SERVERS_LIST));

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

			// Fresh streams on the process's standard descriptors replace the closed log stream.
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			// Parse errors are printed and the process exits with status -1; any other exception
			// is reported and the method returns. An exception after the redirect is written into
			// the log, because the restore lines are skipped.
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e);
		}
	}

	/**
	 * Like the basic runner but for the evaluation sequence, writing to A3.log; --submit needs
	 * --student-id, whose value is passed as the secret, and test mode passes "0".
	 */
	private static void runThirdAssignmentEvalTests(String[] args) {
		CommandLine commands = null;
		String SUBMIT = "submit";
		String STUDENT_ID = "student_id";
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option studentID = Option.builder(STUDENT_ID).required(false).hasArg(true).longOpt("student-id")
										   .desc("Student ID, used only with submit mode.")
										   .build();

			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(studentID);

			CommandLineParser parser = new DefaultParser();
			commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A3.log";
			PrintStream stream = new PrintStream(new File(logFileName));
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			boolean submitResults = commands.hasOption(SUBMIT);
			if (submitResults) {
				// This ParseException is thrown after the redirect, so its message lands in A3.log
				// before the process exits.
				if (!commands.hasOption(STUDENT_ID)) {
					throw new ParseException("Missing student-id argument for submit mode.");
				}
				System.out.println("\n[Info] A3 Client running in SUBMIT mode.\n");
				executeThirdAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST),
						commands.getOptionValue(STUDENT_ID), submitResults);
			} else {
				System.out.println("\n[Info] A3 Client running in TEST mode.\n");
				executeThirdAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST), "0", false);
			}
			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e.toString());
		}
	}

	/**
	 * Runs the dummy sequence with the same single option, logging to A4-dummy.log.
	 */
	private static void runForthAssignmentDummyTests(String[] args) {
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();

			options.addOption(serversList);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A4-dummy.log";
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 DUMMY test Client");
			System.out.println("Time: " + (new java.util.Date()));
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			executeForthAssignmentDummyTests(commands.getOptionValue(SERVERS_LIST));

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e);
		}
	}

	/**
	 * Runs executeFourthAssignmentBasicTests, logging to A4-basic.log.
	 */
	private static void runFourthAssignmentBasicTests(String[] args) {
		String SERVERS_LIST = "servers_list";
		Options options = new Options();
		try {
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();

			options.addOption(serversList);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			if (!commands.hasOption(SERVERS_LIST)) {
				throw new ParseException("Missing servers-list argument.");
			}

			String logFileName = "A4-basic.log";
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 BASIC test Client");
			System.out.println("Time: " + (new java.util.Date()));
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			executeFourthAssignmentBasicTests(commands.getOptionValue(SERVERS_LIST));

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));

		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e);
		}
	}

	/**
	 * Evaluation runner writing to "A" + assignmentID + ".log"; it has no explicit servers-list
	 * check and relies on required(true).
	 */
	private static void runFourthAssignmentEvalTests(String[] args) {
		try {
			String SUBMIT = "submit";
			String STUDENT_ID = "student_id";
			String SERVERS_LIST = "servers_list";
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option studentID = Option.builder(STUDENT_ID).required(false).hasArg(true).longOpt("student-id")
										   .desc("Student ID, used only with submit mode.")
										   .build();
			Options options = new Options();
			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(studentID);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			String logFileName = "A" + assignmentID + ".log";
			PrintStream stream = new PrintStream(logFileName);
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			long startTime = System.currentTimeMillis();

			boolean submitResults = commands.hasOption(SUBMIT);
			// In submit mode the student ID is passed as the secret and true as the submit flag.
			if (submitResults) {
				if (!commands.hasOption(STUDENT_ID)) {
					throw new ParseException("Missing Student ID argument for submit mode.");
				}
				System.out.println("\n[Info] A" + assignmentID + " Client running in SUBMIT mode.\n");
				executeFourthAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST),
						commands.getOptionValue(STUDENT_ID), true);
			} else {
				System.out.println("\n[Info] A" + assignmentID + " Client running in TEST mode.\n");
				executeFourthAssignmentEvalTests(commands.getOptionValue(SERVERS_LIST), "0", false);
			}

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0d + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e.toString());
		}
	}

	/**
	 * The A6 runner reads the secret only in submit mode; test mode passes "0", so no secret-based
	 * check can run.
	 */
	private static void runSixthAssignmentEvalTests(String[] args) {
		try {
			String SUBMIT = "submit";
			String SECRET_CODE = "secret_code";
			String SERVERS_LIST = "servers_list";
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true).longOpt("secret-code")
										   .desc("secret code, used only with submit mode.")
										   .build();
			Options options = new Options();
			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(secretCode);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			String logFileName = "A" + assignmentID + ".log";
			PrintStream stream = new PrintStream(new File(logFileName));
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			System.out.println("Client Version: 2");
			long startTime = System.currentTimeMillis();

			boolean submitResults = commands.hasOption(SUBMIT);
			// "0" is the test-mode secret that the execute method compares against.
			String secretCodeValue = "0";
			if (submitResults) {
				if (!commands.hasOption(SECRET_CODE)) {
					throw new ParseException("Missing secret code argument for submit mode.");
				}
				secretCodeValue = commands.getOptionValue(SECRET_CODE);
			} else {
				System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
			}
			executeTestsSix(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults);

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0d + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e.toString());
		}
	}

	/**
	 * Same option handling as the A6 runner, calling executeTestsSeven.
	 */
	private static void runSeventhAssignmentEvalTests(String[] args) {
		try {
			String SUBMIT = "submit";
			String SECRET_CODE = "secret_code";
			String SERVERS_LIST = "servers_list";
			Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false).longOpt("submit")
										   .desc("Specifies whether this run is a test or a submit mode.")
										   .build();
			Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true).longOpt("servers-list")
										   .desc("Path to a file containing the servers list")
										   .build();
			Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true).longOpt("secret-code")
										   .desc("secret code, used only with submit mode.")
										   .build();
			Options options = new Options();
			options.addOption(submitModeOption)
					.addOption(serversList)
					.addOption(secretCode);

			CommandLineParser parser = new DefaultParser();
			CommandLine commands = parser.parse(options, args);

			String logFileName = "A" + assignmentID + ".log";
			PrintStream stream = new PrintStream(new File(logFileName));
			System.setOut(stream);
			System.setErr(stream);

			System.out.println("CPEN 431 EVALUATION test Client");
			System.out.println("Time: " + (new Date()).toString());
			System.out.println("Build Date: " + TestUtils.getClassBuildTime());
			System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
			System.out.println("Client Version: 2");
			long startTime = System.currentTimeMillis();

			boolean submitResults = commands.hasOption(SUBMIT);
			String secretCodeValue = "0";
			if (submitResults) {
				if (!commands.hasOption(SECRET_CODE)) {
					throw new ParseException("Missing secret code argument for submit mode.");
				}
				secretCodeValue = commands.getOptionValue(SECRET_CODE);
			} else {
				System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
			}
			executeTestsSeven(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults);

			System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0d + "s");

			stream.flush();
			stream.close();

			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
			System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
		} catch (ParseException e) {
			System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
			System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
			System.exit(-1);
		} catch (Exception e) {
			System.err.println("Could not complete the tests!");
			System.err.println("Exception: " + e.toString());
		}
	}



    /**
     * Unlike the A6 and A7 runners, the secret is read whenever it is given, even without
     * --submit.
     */
    private static void runNinthAssignmentEvalTests(String[] args) {
        try {
            String SUBMIT = "submit";
            String SECRET_CODE = "secret_code";
            String SERVERS_LIST = "servers_list";
            String EXCLUDE_256clients = "exclude_256_clients";

            Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false)
                    .longOpt(SUBMIT).desc("Specifies whether this run is a test or a submit mode.")
                    .build();
            Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true)
                    .longOpt("servers-list").desc("Path to a file containing the servers list").build();
            Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true)
                    .longOpt("secret-code").desc("secret code, used only with submit mode.").build();
            // Flag that skips the 256-client distributed runs; combining it with --submit is a
            // parse error.
            Option exclude256ClientsOption = Option.builder(EXCLUDE_256clients).required(false).hasArg(false)
                    .longOpt("exclude-256-clients").desc("Specifies whether to exclude the 256 client distributed performance test.")
                    .build();

            Options options = new Options();
            options.addOption(submitModeOption).addOption(serversList).addOption(secretCode).addOption(exclude256ClientsOption);

            CommandLineParser parser = new DefaultParser();
            CommandLine commands = parser.parse(options, args);

            String logFileName = "A" + assignmentID + ".log";
            PrintStream stream = new PrintStream(new File(logFileName));
            System.setOut(stream);
            System.setErr(stream);

            System.out.println("CPEN 431 EVALUATION test Client");
            System.out.println("Time: " + new Date().toString());
            System.out.println("Build Date: " + TestUtils.getClassBuildTime());
            System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
            System.out.println("Assignment ID: " + assignmentID);
            System.out.println("Client Version: 2");
            long startTime = System.currentTimeMillis();

            boolean submitResults = commands.hasOption(SUBMIT);
            boolean exclude256clients = commands.hasOption(EXCLUDE_256clients);

            String secretCodeValue = "0";
            if (commands.hasOption(SECRET_CODE)) {
                secretCodeValue = commands.getOptionValue(SECRET_CODE);
            }
            else if (submitResults) {
                throw new ParseException("Missing secret code argument for submit mode.");
            }

            // Rejected here, after the redirect, so the message goes to the log and the process
            // exits.
            if (submitResults && exclude256clients) {
                throw new ParseException("Can not exclude performance tests in submit mode.");
            }

            if (!submitResults) {
                System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
            } else {
                System.out.println("\n[Info] A" + assignmentID + " client running in SUBMIT mode.\n");
            }
            executeTestsNine(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults, exclude256clients);

            System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime)/1000.0 + "s");

            stream.flush();
            stream.close();

            //Restore system out and err to standard out
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
        }
        catch (ParseException e) {
            System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
            System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
            System.exit(-1);
        }
        catch (Exception e) {
            System.err.println("Could not complete the tests!");
            System.err.println("Exception: " + e.toString());
        }
    }

    /**
     * Same structure as the A9 runner; the exclude flag here skips every distributed run with 256
     * or more clients.
     */
    private static void runTenthAssignmentEvalTests(String[] args) {
        try {
            String SUBMIT = "submit";
            String SECRET_CODE = "secret_code";
            String SERVERS_LIST = "servers_list";
            String EXCLUDE_256clients = "exclude_256_clients_and_beyond";

            Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false)
                    .longOpt(SUBMIT).desc("Specifies whether this run is a test or a submit mode.")
                    .build();
            Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true)
                    .longOpt("servers-list").desc("Path to a file containing the servers list").build();
            Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true)
                    .longOpt("secret-code").desc("secret code, used only with submit mode.").build();
            // The long option "exclude-256-clients-and-beyond" is what users type for this flag.
            Option exclude256ClientsOption = Option.builder(EXCLUDE_256clients).required(false).hasArg(false)
                    .longOpt("exclude-256-clients-and-beyond").desc("Specifies whether to exclude distributed performance tests with more than 256 clients.")
                    .build();

            Options options = new Options();
            options.addOption(submitModeOption).addOption(serversList).addOption(secretCode).addOption(exclude256ClientsOption);

            CommandLineParser parser = new DefaultParser();
            CommandLine commands = parser.parse(options, args);

            String logFileName = "A" + assignmentID + ".log";
            PrintStream stream = new PrintStream(new File(logFileName));
            System.setOut(stream);
            System.setErr(stream);

            System.out.println("CPEN 431 EVALUATION test Client");
            System.out.println("Time: " + new Date().toString());
            System.out.println("Build Date: " + TestUtils.getClassBuildTime());
            System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
            System.out.println("Assignment ID: " + assignmentID);
            System.out.println("Client Version: 2");
            long startTime = System.currentTimeMillis();

            boolean submitResults = commands.hasOption(SUBMIT);
            boolean exclude256clients = commands.hasOption(EXCLUDE_256clients);

            String secretCodeValue = "0";
            if (commands.hasOption(SECRET_CODE)) {
                secretCodeValue = commands.getOptionValue(SECRET_CODE);
            }
            else if (submitResults) {
                throw new ParseException("Missing secret code argument for submit mode.");
            }

            if (submitResults && exclude256clients) {
                throw new ParseException("Can not exclude performance tests in submit mode.");
            }

            if (!submitResults) {
                System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
            } else {
                System.out.println("\n[Info] A" + assignmentID + " client running in SUBMIT mode.\n");
            }
            executeTestsTen(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults, exclude256clients);

            System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime)/1000.0 + "s");

            stream.flush();
            stream.close();

            //Restore system out and err to standard out
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
        }
        catch (ParseException e) {
            System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
            System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
            System.exit(-1);
        }
        catch (Exception e) {
            System.err.println("Could not complete the tests!");
            System.err.println("Exception: " + e.toString());
        }
    }

    /**
     * Adds a second exclusion flag for the suspend tests; both are refused in submit mode.
     */
    private static void runTwelfthAssignmentEvalTestsToDelete(String[] args) {
        try {
            String SUBMIT = "submit";
            String SECRET_CODE = "secret_code";
            String SERVERS_LIST = "servers_list";
            String EXCLUDE_256clients = "exclude_256_clients_and_beyond";
            String EXCLUDE_SUSPEND_TESTS = "exclude_suspend_tests";

            Option submitModeOption = Option.builder(SUBMIT).required(false).hasArg(false)
                    .longOpt(SUBMIT).desc("Specifies whether this run is a test or a submit mode.")
                    .build();
            Option serversList = Option.builder(SERVERS_LIST).required(true).hasArg(true)
                    .longOpt("servers-list").desc("Path to a file containing the servers list").build();
            Option secretCode = Option.builder(SECRET_CODE).required(false).hasArg(true)
                    .longOpt("secret-code").desc("secret code, used only with submit mode.").build();
            Option exclude256ClientsOption = Option.builder(EXCLUDE_256clients).required(false).hasArg(false)
                    .longOpt("exclude-256-clients-and-beyond").desc("Specifies whether to exclude distributed performance tests with more than 256 clients.")
                    .build();
            // Excluding suspend tests skips only the suspend/resume block; the
            // sequential-consistency phases still run.
            Option excludeSuspendTestsOption = Option.builder(EXCLUDE_SUSPEND_TESTS).required(false).hasArg(false)
                    .longOpt("exclude-suspend-tests").desc("Specifies whether to exclude the suspend tests.")
                    .build();

            Options options = new Options();
            options.addOption(submitModeOption).addOption(serversList).addOption(secretCode).addOption(exclude256ClientsOption).addOption(excludeSuspendTestsOption);

            CommandLineParser parser = new DefaultParser();
            CommandLine commands = parser.parse(options, args);

            String logFileName = "A" + assignmentID + ".log";
            PrintStream stream = new PrintStream(new File(logFileName));
            System.setOut(stream);
            System.setErr(stream);

            System.out.println("CPEN 431 EVALUATION test Client");
            System.out.println("Time: " + new Date().toString());
            System.out.println("Build Date: " + TestUtils.getClassBuildTime());
            System.out.println("Java process ID: " + OSUtils.getPIDOfJavaExecutable());
            System.out.println("Assignment ID: " + assignmentID);
            System.out.println("Client Version: 2");
            long startTime = System.currentTimeMillis();

            boolean submitResults = commands.hasOption(SUBMIT);
            boolean exclude256clients = commands.hasOption(EXCLUDE_256clients);
            boolean excludeSuspendTests = commands.hasOption(EXCLUDE_SUSPEND_TESTS);

            String secretCodeValue = "0";
            if (commands.hasOption(SECRET_CODE)) {
                secretCodeValue = commands.getOptionValue(SECRET_CODE);
            } else if (submitResults) {
                throw new ParseException("Missing secret code argument for submit mode.");
            }

            if (submitResults && (exclude256clients || excludeSuspendTests)) {
                throw new ParseException("Can not exclude performance or suspend tests in submit mode.");
            }

            if (!submitResults) {
                System.out.println("\n[Info] A" + assignmentID + " client running in TEST mode.\n");
            } else {
                System.out.println("\n[Info] A" + assignmentID + " client running in SUBMIT mode.\n");
            }
            executeTestsTwelveToDelete(commands.getOptionValue(SERVERS_LIST), secretCodeValue, submitResults, exclude256clients, excludeSuspendTests);

            System.out.println("Testing completed in " + (System.currentTimeMillis() - startTime) / 1000.0 + "s");

            stream.flush();
            stream.close();

            //Restore system out and err to standard out
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
        } catch (ParseException e) {
            System.err.println("[Error] Couldn't parse command line arguments: " + e.getMessage());
            System.err.println("[Error] Entered command line arguments: " + Arrays.toString(args));
            System.exit(-1);
        } catch (Exception e) {
            System.err.println("Could not complete the tests!");
            System.err.println("Exception: " + e.toString());
        }
    }

    /**
     * Entry point: the closed-loop check comes first and returns, so TEST_TYPE "C" never reaches
     * the switch.
     */
    public static void main(String[] args) {

        if ("C".equals(TEST_TYPE)) {
            runClosedLoopTest(args);
            return;
        }

        // The key joins the ID with TEST_TYPE, so with assignmentID "11" it is "11F" and only
        // the AssignmentEleven case runs; a new assignment needs a case spelled the same way.
        switch (assignmentID + TEST_TYPE) {
            case "4B":
                runFourthAssignmentBasicTests(args);
                break;
            case "4D":
                runForthAssignmentDummyTests(args);
                break;
            case "4F":
                runFourthAssignmentEvalTests(args);
                break;
            case "6F":
                runSixthAssignmentEvalTests(args);
                break;
            case "7F":
                runSeventhAssignmentEvalTests(args);
                break;
            case "9F":
                runNinthAssignmentEvalTests(args);
                break;
            case "10F":
                runTenthAssignmentEvalTests(args);
                break;
            case "11F":
                // The A11 sequence is delegated to AssignmentEleven with the client version "2".
                AssignmentEleven.runTests(args, "2");
                break;
            default:
                // An unmatched key prints only the assignment ID, not TEST_TYPE.
                System.err.println("Invalid assignment ID -> " + assignmentID);
                break;
        }
    }
}
