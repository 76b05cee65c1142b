package ca.MidaVik.Tests;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.ServerNode;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestDriver {
    /**
     * This string is used in messages, in client registration, and as an int for the memory test.
     */
    public static final String assignmentID = "11";

    /*
     * Runs the staged test sequence against a deployment, records each result
     * field and, when submitting, posts the results.
     */
    private static void executeTestsSeven(String fileName, String secret,
                                          boolean submit) throws IOException {
        final long MAX_TEST_TIME_MS = 60000;
        // Client counts for the single front-end performance runs. Each count adds its own summary
        // rows.
        final int[] CLIENT_TYPES_SINGLE_SERVER = new int[] { 1, 2, 8, 32, 128 };
        final int[] BASIC_TESTS_VALUE_LENGTHS = new int[] { 8, 32, 512, 1024 }; // 1k
        final int VALUE_LENGTH = 32;
        final int[] CLIENT_TYPES = new int[] { 1, 2, 8, 32, 128 };
        final int INVALID_KEY_LENGTH = 128;
        final int INVALID_VALUE_LENGTH = 12000;
        // This must equal the number of fields a full submit run adds, including the verification
        // code. Adding or removing a test or a summary row means updating it, or submission is
        // refused.
        final int TOTAL_NUM_RESULT_FIELDS = 343;
        final long INSERT_CAPACITY_TEST_TIMER = 1800000;
        final long CRASH_TEST_TIMER = 1800000;
        final int CAPACITY_INPUT = 2000;
        final int CAPACITY_REQ_VALUE_SIZE = 1000;
        final int MIN_NODE_COUNT = 20;
        final int SHUTDOWN_NODE_COUNT = 3;
        final double LOWERBOUND_ALLOWED = 0.0;
        final double UPPERBOUND_ALLOWED = 0.50;
        final int MEMORY_LIMIT = 64;
        // Bytes for the local deployment check: 64 * 1024 * 1024 = 67108864, which fits in an int.
        // The memory test and the -Xmx message use MEMORY_LIMIT in megabytes instead.
        final long memoryLimit = MEMORY_LIMIT * 1024 * 1024;
        final int[] timeoutSequence = new int[] { 40, 80, 160, 240, 400 };
        final int ONE_MINUTE = 1;

        // This is set globally before any request, so every test below uses the same retry
        // timeouts.
        RRClientAPI.setTimeoutSequence(timeoutSequence);
        // This is also set before the first test, so it applies to every pause and cache wait that
        // follows.
        TestsConfig.setMinCacheDuration(ONE_MINUTE);

        // matches() requires the whole string to fit. "c5.xlarge" passes, while "c5.2xlarge" and
        // "NA" do not.
        Pattern AMAZON_INSTANCE_TYPE_PATTERN = Pattern.compile("c\\w*\\.xlarge");
        String AMAZON_INSTANCE_TYPE = "c*.xlarge";
        String AMAZON_IMAGE_TYPE_SERVER = "Ubuntu 22.04";
        String SERVER_NETEM_CONFIG = "delay 5.0ms loss 2.5%";

        System.out.println("[Info] Starting A" + assignmentID + " Tests");
        System.out.println();

        // Client registration comes first, and a failure stops the run before any test or result
        // field.
        if( submit ) {
            if ( !postClientInfo(assignmentID, "2", secret) )
                return;
        }

        ArrayList<KVSResultField> resultsList = new ArrayList<KVSResultField>();

        resultsList.add(new KVSResultField("Test Start Time", new Date().toString()));

        // getLocalHost can throw UnknownHostException. Being an IOException, it propagates out of
        // this method.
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

            // With a secret of "0" the instance-type check is skipped and the run continues on any
            // machine.
            if( !secret.equals("0") && !m.matches() ) {
                System.err.println("Error! Need to run the test client on a "
                        + AMAZON_INSTANCE_TYPE +
                        " EC2 instance to be able to submit results!");
                return;
            }
            resultsList.add(new KVSResultField("Client AWS Instance Type", instanceType));
        }

        System.out.println();
        // A null list aborts the run. Everything after this uses nodes.get(0) as the fixed front
        // end.
        ArrayList<ServerNode> nodes = TestUtils.parseNodesList(fileName);

        if( nodes == null ) {
            System.err.println("[Error] Nodes list was null or not found.");
            return;
        }

        System.out.println("[Info] The deployment has " + nodes.size() + " server nodes.");

        // Submitting needs at least MIN_NODE_COUNT nodes. Without submit any count is accepted
        // here.
        if( submit && nodes.size() < MIN_NODE_COUNT ) {
            System.err.println("[Error] Need to run on at least " + MIN_NODE_COUNT+ " nodes to submit the tests.");
            return;
        }

        if( submit ) {
            // Each host is compared with the first node's, including the first node itself. One
            // differing host ends the run.
            for (ServerNode mNode : nodes) {
                if (!nodes.get(0).getHostName().equals(mNode.getHostName())) {
                    System.err.println("[Error] All server nodes should be on the same machine for submission. Please check deployment instructions.");
                    System.err.println(nodes.get(0).getHostName() + " is not equal to " + mNode.getHostName());
                    return;
                }
            }

            System.out.println("[Info] Checking server deployment.");
            // Only the first node is inspected. That is enough because the loop above has already
            // required every node to share its host.
            TestStatus ret = TestsPool.testCompareInstanceAndNetemA7(nodes.get(0), secret,
                    AMAZON_INSTANCE_TYPE, AMAZON_INSTANCE_TYPE_PATTERN, AMAZON_IMAGE_TYPE_SERVER, SERVER_NETEM_CONFIG);
            if( ret != TestStatus.TEST_PASSED ) {
                System.err.println("[Error] The submission deployment environment did not match expectations. Please check deployment instructions.");
                return;
            }
        }
        System.out.println();

        // The local deployment is checked before the memory test. Both checks run only when
        // submitting.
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
            // assignmentID must stay a decimal string, or parseInt throws NumberFormatException
            // here.
            TestStatus ret = TestsPool.testMemory(nodes, MEMORY_LIMIT, secret, Integer.parseInt(assignmentID));
            if( ret != TestStatus.TEST_PASSED ) {
                System.err.println("[Error] -Xmx" + MEMORY_LIMIT + "m was not specified for running the servers.");
                return;
            }
        }
        System.out.println();

        resultsList.add(new KVSResultField("Server List", getFileName(nodes)));
        resultsList.add(new KVSResultField("Server Count", Integer.toString(nodes.size())));

        // Each test starts from an empty store. A failed wipeout aborts the run, because leftover
        // keys would skew later tests.
        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Unsuccessful wipeout. Aborting.");
            return;
        }

        if (TestsPool.testIfSingleServerAlive(nodes.get(0)) != TestStatus.TEST_PASSED) {
            System.err.println("[Error] Server node " + nodes.get(0).getHostName() + " is not behaving as expected.");
            System.err.println("[Error] First server is down. Aborting.");
            return;
        }

        // Each start timer here is paired with a later elapsed-time print for the same stage.
        Tests.testUtilStartTimer();
        // Single front-end tests send every request to the first node only.
        ArrayList<ServerNode> basicTestsNodes = new ArrayList<>(); basicTestsNodes.add(nodes.get(0));
        TestStatus testPutGet = TestStatus.TEST_UNDECIDED;
        // Single Node test: should store and retrieve values if there is a single node in the ring
        for( int valueLength : BASIC_TESTS_VALUE_LENGTHS ) {
            System.out.println();
            // The loop stops at the first failing length. A field is therefore added only after
            // all four lengths pass, so it always records PASSED.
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

        // This result is recorded before the pass check, but a failure still ends the run without
        // posting.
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

        // No wipeout runs here, so this test starts from whatever the previous test left in the
        // store.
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

        // This test can abort the run but adds no result field, so TOTAL_NUM_RESULT_FIELDS does
        // not count it.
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

        // Each client count runs for up to MAX_TEST_TIME_MS (60000 ms), so the five counts take at
        // least five minutes plus the pauses.
        for(int clients : CLIENT_TYPES_SINGLE_SERVER ) {
            Tests.testUtilStartTimer();
            KVSTestStats testSingleServerStats = new KVSTestStats();
            // The returned status is not checked. Only the collected statistics feed the results.
            TestsPool.testSinglePerformanceTimed(basicTestsNodes.get(0), clients, testSingleServerStats, MAX_TEST_TIME_MS);
            // With zero responses no summary rows are added. The run goes on, but the final field
            // count then falls short and submission is refused.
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
            String s1 = "NA";
            // Load average is sampled only for 32 or more clients. Smaller runs record "NA".
            if( clients >= 32 )
                s1 = OSUtils.loadavg();
            if( testStats.getResponseCount() != 0 ) {
                testStats.printAggregateSummaryStats(resultsList, "Stage 1 Random Front-End Performance", s1);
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
            // In submit mode the check also uses the secret, and a failure does not stop the run.
            // Without submit, a failed PID lookup ends it.
            if (TestsPool.testPIDPoPThresholdAll(nodes, secret) != TestStatus.TEST_PASSED) {
                System.err.println("[Warning] Servers Process ID retrieval was unsuccessful. Aborting.");
            }
        } else {
            if (TestsPool.testGetPIDAll(nodes) != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Servers Process ID retrieval was unsuccessful. Aborting.");
                return;
            }
        }

        // The client count stays set in TestsConfig for all later tests.
        TestsConfig.setClientsCount(10);
        Tests.testUtilStartTimer();

        // The same value size and input count go to the crash test below, so both run the same
        // workload size.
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

        ArrayList<ServerNode> tempList;
        // Copy the list so that removing and shuffling never reorder nodes itself.
        tempList = new ArrayList<ServerNode>(nodes);

        // The first node is never a crash candidate. It stays at aliveList.get(0) and serves as
        // the single front end in stage 2.
        tempList.remove(0);
        aliveList.add(nodes.get(0)); // the first node is never shut down

        // The crash set is chosen at random, so which nodes go down differs between runs.
        Collections.shuffle(tempList);

        int numKill = SHUTDOWN_NODE_COUNT;
        System.out.println("[Info] To shutdown - " + numKill + " nodes.");

        // Needs numKill + 1 nodes, here 4. Submit mode already requires MIN_NODE_COUNT, so only a
        // non-submit run with fewer nodes stops here.
        if( nodes.size() < numKill + 1 ) {
            System.err.println("[Error] Need at least " + (numKill + 1) + " nodes to run the crash test. Aborting.");
            return;
        }

        // The first SHUTDOWN_NODE_COUNT shuffled nodes are crashed and the rest stay alive. With
        // 20 nodes that gives 3 crashed and 17 alive, and with exactly 4 nodes only the first node
        // stays alive.
        for (ServerNode node : tempList) {
            if (numKill > 0) {
                crashList.add(node);
                --numKill;
            } else {
                aliveList.add(node);
            }
        }

        Tests.testUtilStartTimer();
        // alive and crashed lists are passed separately so the test can target each group on its
        // own.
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
        // Stage 2 repeats the basic test against surviving nodes only. A failure at any length
        // aborts before the field is added.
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
            // aliveList.get(0) is always the original first node, so stage 1 and stage 2 single
            // front-end figures come from the same node.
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
            // The status is printed and reported. Any run that does reach the wipeout is then
            // cleaned and paused like the others.
            TestStatus status = TestsPool.testDistributedPerformanceTimed(aliveList, clients, testStats, MAX_TEST_TIME_MS);
            System.out.println(status);
            String s2 = "NA";
            if( clients >= 32 )
                s2 = OSUtils.loadavg();
            if( testStats.getResponseCount() != 0 ) {
                testStats.printAggregateSummaryStats(resultsList, "Stage 2 Random Front-End", s2);
            } else {
                System.err.println("[Error] No response statistics collected!");
            }
            if (status != TestStatus.TEST_PASSED) {
                System.err.println("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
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
        // Every node in crashList must be unreachable once both stage 2 loops have run.
        TestStatus shutdown = TestsPool.testIfAllDead(crashList);
        resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured",
                TestUtils.statusToDouble(shutdown)));
        if (shutdown != TestStatus.TEST_PASSED) {
            System.out.println("[Error] Server is still up after being issued shutdown command!");
            return;
        }

        System.out.println();

        // The code is computed from the fields collected so far and is appended last. Any field
        // added after this line would not be covered by it.
        String code = TestUtils.printResultMapSummary(resultsList);
        resultsList.add(new KVSResultField("Verification Code", code));

        // A count mismatch blocks only submission. A non-submit run prints the summary and
        // finishes normally.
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

}
