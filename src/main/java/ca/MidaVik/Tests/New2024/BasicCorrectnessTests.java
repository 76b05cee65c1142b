/*
 * Runs an ordered series of key-value store checks against server nodes and appends each scored
 * outcome to the caller's results list. singleFrontEndTests sends every request through the first
 * node only, and clears all nodes before most checks so each one starts from an empty store. Each
 * failing check is handed to TestUtils.abortTest, except the multi-client crash check, which is
 * only recorded. randomFrontEndTests runs the distributed basic check against the whole node list
 * once per configured value length. Config supplies those lengths and the key and value sizes used
 * by the invalid-input checks.
 */
package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestStatus;
import ca.MidaVik.Tests.TestUtils;
import ca.MidaVik.Tests.Tests;
import ca.MidaVik.Tests.TestsNewThree;
import ca.MidaVik.Tests.TestsPool;
import ca.MidaVik.Tests.TestsTwo;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.TestAbortedException;

import java.util.ArrayList;
import java.util.List;

public class BasicCorrectnessTests {

    /**
     * The nodes list must be non-empty, since List.getFirst throws NoSuchElementException on an
     * empty list. Results are appended in the order the checks run, so the results list order
     * matches this method's sequence.
     */
    public static void singleFrontEndTests(List<ServerNode> nodes, List<KVSResultField> resultsList, Config config) throws TestAbortedException {
        TestStatus testPutGetWithVersion;
        TestStatus testPutGetRemGet;
        TestStatus testPutRem;
        TestStatus statusAtMostOncePuts;
        TestStatus statusAtMostOnceEmptyREMs;

        CommonTests.wipeOut(nodes);

        // The liveness check on the front node runs before the timer starts, so a dead front node
        // stops the run before any timed work.
        if(TestsPool.testIfSingleServerAlive(nodes.getFirst()) != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] First server node " + nodes.getFirst().getHostName() + " is not alive. Aborting.");
        }

        // -------------------------------------------
        // Basic Puts + Gets
        // -------------------------------------------

        Tests.testUtilStartTimer();
        // Wrapping the first node in its own list makes the list-taking test helpers route every
        // request through that single front end, while the wipeouts still clear all nodes.
        ArrayList<ServerNode> basicTestsNodes = new ArrayList<>();
        basicTestsNodes.add(nodes.getFirst());

        CommonTests.wipeOut(nodes);

        // Starting as TEST_UNDECIDED means an empty valueLengths list records
        // statusToDouble(TEST_UNDECIDED) instead of a pass.
        TestStatus testPutGet = TestStatus.TEST_UNDECIDED;

        // Only the last length's status survives the loop, and any earlier failing length has
        // already gone to abortTest. For lengths [8, 1024], for example, the recorded value is the
        // status of the 1024 run.
        for (int length : config.valueLengths()) {
            System.out.println();

            testPutGet = TestsNewThree.testPutGet(basicTestsNodes, length);
            System.out.println(testPutGet);

            if (testPutGet != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] Failed in single front-end basic put-get. Potentially buggy implementation. Aborting!");
            }
        }

        resultsList.add(new KVSResultField("Single Front Node Basic PUT GET ", TestUtils.statusToDouble(testPutGet)));


        // -------------------------------------------
        // Double Put with different versions
        // -------------------------------------------

        CommonTests.wipeOut(nodes);

        // This is the same empty-list rule as the put-get section: with no lengths, TEST_UNDECIDED
        // is what gets recorded.
        testPutGetWithVersion = TestStatus.TEST_UNDECIDED;

        for (int length : config.valueLengths()) {
            System.out.println();

            // Unlike the other helpers, this one takes the bare front node rather than the
            // one-element list.
            testPutGetWithVersion = TestsPool.testPutGetWithVersion(basicTestsNodes.getFirst(), length);
            System.out.println(testPutGetWithVersion);
            if (testPutGetWithVersion != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] Failed in single front-end basic put-get with version. Potentially buggy implementation. Aborting!");
            }
        }

        resultsList.add(new KVSResultField("Single Front Node Double PUT with version", TestUtils.statusToDouble(testPutGetWithVersion)));

        // -------------------------------------------
        // Remove Operation (REM)
        // test Put, Get, Rem, Get
        // -------------------------------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        // Remove and double-remove run once, at the default value length, rather than once per
        // entry in valueLengths.
        testPutGetRemGet = TestsTwo.testPutGetRemGet(basicTestsNodes, config.defaultValueLength());
        System.out.println(testPutGetRemGet);
        if (testPutGetRemGet != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Remove Operation Test Failed. Aborting!");
        }

        resultsList.add(new KVSResultField("Single Front Node Remove Operation", TestUtils.statusToDouble(testPutGetRemGet)));

        // -------------------------------------------
        // Test Double Remove operation
        // it should be non-existing at the end
        // -------------------------------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        testPutRem = TestsTwo.testPutRemRem(basicTestsNodes, config.defaultValueLength());
        System.out.println(testPutRem);
        // The double-remove result is recorded before its pass check. A failing run therefore
        // still leaves its entry in resultsList when abortTest is called.
        resultsList.add(new KVSResultField("Single Front Node Double Remove", TestUtils.statusToDouble(testPutRem)));

        if (testPutRem != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Double Remove Operation Test Failed. Aborting!");
        }

        // -------------------------------------------
        // Test invalid command
        // -------------------------------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        TestStatus invalidCommand = TestsTwo.testInvalidCommand(basicTestsNodes);
        System.out.println(invalidCommand);
        resultsList.add(new KVSResultField("Single Front Node Invalid Command", TestUtils.statusToDouble(invalidCommand)));

        if (invalidCommand != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Invalid Command Test Failed. Aborting!");
        }


        // -------------------------------------------
        // Test At-most-once Policy
        // -------------------------------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        TestStatus statusAtMostOnce = TestsNewThree.testAtMostOncePolicy(basicTestsNodes);
        System.out.println(statusAtMostOnce);
        resultsList.add(new KVSResultField("Single Front Node (At-Most-Once) Policy", TestUtils.statusToDouble(statusAtMostOnce)));

        if(statusAtMostOnce != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] At-most-once Test Failed. Aborting!");
        }

        // -----------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        statusAtMostOnceEmptyREMs = TestsPool.testAtMostOncePolicyEmptyREMs(basicTestsNodes);
        System.out.println(statusAtMostOnceEmptyREMs);
        resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Empty REMs", TestUtils.statusToDouble(statusAtMostOnceEmptyREMs)));

        if(statusAtMostOnceEmptyREMs != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] At-most-once Test Failed. Aborting!");
        }

        // -----------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        TestStatus statusAtMostOnceAdvanced = TestsNewThree.testAtMostOncePolicyAdvanced(basicTestsNodes);
        System.out.println(statusAtMostOnceAdvanced);
        resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Full Test", TestUtils.statusToDouble(statusAtMostOnceAdvanced)));

        if(statusAtMostOnceAdvanced != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] At-Most-Once Policy Full Test Failed. Aborting!");
        }

        // -----------------------

        System.out.println();
        // No wipeout precedes this check, so it runs on whatever keys the advanced at-most-once
        // test left behind.
        TestStatus statusAtMostOnceErrorReturnCode = TestsPool.testAtMostOncePolicyErrorReturnCode(basicTestsNodes);
        System.out.println(statusAtMostOnceErrorReturnCode);
        resultsList.add(new KVSResultField("Single Front Node At-Most-Once Policy Error Return Code", TestUtils.statusToDouble(statusAtMostOnceErrorReturnCode)));

        if(statusAtMostOnceErrorReturnCode != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] At-most-once Test Failed. Aborting!");
        }

        // -----------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        // The at-most-once puts outcome only gates the run and adds no entry to resultsList.
        statusAtMostOncePuts = TestsPool.testAtMostOncePolicyPuts(basicTestsNodes);
        System.out.println(statusAtMostOncePuts);
        if(statusAtMostOncePuts != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] At-most-once Test Failed. Aborting!");
        }

        // This full wipeout's status is checked, unlike the CommonTests.wipeOut calls. A failed
        // clear stops the run before the invalid-key check, which has no wipeout of its own.
        if(TestsPool.testWipeoutAll(nodes) != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Unsuccessful wipeout. Aborting.");
        }

        // -------------------------------------
        // --- Test Invalid Key. Return error
        // -------------------------------------

        System.out.println();
        // invalidKeyLength from Config sets the key size this check sends, and the same applies to
        // invalidValueLength below.
        TestStatus invalidKey = TestsPool.testInvalidKey(basicTestsNodes, config.invalidKeyLength());
        System.out.println(invalidKey);
        resultsList.add(new KVSResultField("Single Front Node Invalid Key Test", TestUtils.statusToDouble(invalidKey)));

        if(invalidKey != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Invalid Key Test Failed. Aborting!");
        }


        // -------------------------------------
        // --- Test Invalid Value. Return error
        // -------------------------------------

        CommonTests.wipeOut(nodes);
        System.out.println();
        TestStatus invalidValue = TestsPool.testInvalidValue(basicTestsNodes, config.invalidValueLength());
        System.out.println(invalidValue);
        resultsList.add(new KVSResultField("Single Front Node Invalid Value Test", TestUtils.statusToDouble(invalidValue)));

        if(invalidValue != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Invalid Value Test Failed. Aborting!");
        }

        // -------------------------------------------
        // --- Test Multiple Clients - Crashing Clients
        // -------------------------------------------
        // Test starting multiple clients and then cause them to crash during execution.
        // check if the server is still alive and serving new clients or not.

        CommonTests.wipeOut(nodes);
        System.out.println();
        // The crash outcome is recorded but not checked, so a failure here still lets the elapsed
        // time print and the method return normally.
        TestStatus multiClientCrash = TestsTwo.testMultiClientCrash(basicTestsNodes);
        System.out.println(multiClientCrash);
        resultsList.add(new KVSResultField("Single Front Node Multi-Client Crash", TestUtils.statusToDouble(multiClientCrash)));

        Tests.testUtilElapsedTime();
    }

    /**
     * The stage string only labels the error message and the result entry. Every node in the list
     * is passed to the distributed check, not just the first.
     */
    public static void randomFrontEndTests(List<ServerNode> nodes, List<KVSResultField> resultsList, Config config, String stage) throws TestAbortedException {
        TestStatus testBasic;

        CommonTests.wipeOut(nodes);

        // -------------------------------------------
        // --- Basic Distributed Tests
        // -------------------------------------------

        Tests.testUtilStartTimer();

        // Starting as TEST_PASSED, unlike the single front-end sections, means an empty
        // valueLengths list records a pass here.
        testBasic = TestStatus.TEST_PASSED;

        for (int valueLength : config.valueLengths()) {
            // Each length reruns the distributed check against the same nodes, with no wipeout
            // between lengths.
            testBasic = TestsPool.testDistributedBasic(nodes, valueLength);
            System.out.println(testBasic);

            if (testBasic != TestStatus.TEST_PASSED) {
                TestUtils.abortTest("[Error] Failed in Stage " + stage + " basic distributed tests. Potentially buggy implementation. Aborting!");
            }
        }

        resultsList.add(new KVSResultField("Stage " + stage + " Random Front-End Basic", TestUtils.statusToDouble(testBasic)));

        Tests.testUtilElapsedTime();
    }

    /**
     * Config holds the value lengths to loop over, the single length used for remove tests, and
     * the oversized key and value lengths for the invalid-input tests.
     */
    public record Config (
            List<Integer> valueLengths,
            int defaultValueLength,
            int invalidKeyLength,
            int invalidValueLength
    ) {
        public Config {
            // List.copyOf gives an unmodifiable copy, so later changes to the caller's list don't
            // reach the tests. It throws NullPointerException if the list or any element is null.
            valueLengths = List.copyOf(valueLengths);
        };
    }
}
