/*
 * Shared test phases for the key-value store: wiping data on every node, a timed random front-end
 * performance run, and the crash-and-rejoin sequence followed by correctness and performance
 * checks on the nodes left alive. The two test phases both begin with a wipe that waits and end
 * with one that does not. Any check that does not return TEST_PASSED is handed to
 * TestUtils.abortTest with a message. Measurements and outcomes are appended to the caller's
 * resultsList.
 */
package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Statistics.KVSTestStats;
import ca.MidaVik.Tests.TestStatus;
import ca.MidaVik.Tests.TestUtils;
import ca.MidaVik.Tests.Tests;
import ca.MidaVik.Tests.TestsPool;
import ca.MidaVik.Utilities.OSUtils;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.TestAbortedException;

import java.util.List;

public class CommonTests {
    /**
     * Equivalent to wipeOut(nodes, true), so the wipe is waited for.
     */
    @Deprecated
    public static void wipeOut(List<ServerNode> nodes) throws TestAbortedException {
        wipeOut(nodes, true);
    }

    /**
     * The wait flag is forwarded to testWipeoutAll; any status other than TEST_PASSED, not just an
     * outright failure, leads to abortTest.
     */
    public static void wipeOut(List<ServerNode> nodes, boolean wait) throws TestAbortedException {
        if (TestsPool.testWipeoutAll(nodes, wait) != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Unsuccessful wipeout. Aborting.");
        }
    }

    /**
     * clients concurrent clients drive a distributed load for at most maxTestTimeMs; stage only
     * labels the summary row, e.g. stage "2" gives "Stage 2 Random Front-End".
     */
    public static void randomFrontEndPerformance(int clients, String stage, long maxTestTimeMs, List<ServerNode> nodes, List<KVSResultField> resultsList) throws TestAbortedException {
        // Waits for the wipe so data from earlier phases is cleared before timing starts.
        wipeOut(nodes, true);

        Tests.testUtilStartTimer();
        KVSTestStats testStats = new KVSTestStats();
        TestStatus status = TestsPool.testDistributedPerformanceTimed(nodes, clients, testStats, maxTestTimeMs);

        System.out.println(status);

        String cpuLoad = "NA";
        // Load average is sampled only for runs of 32 or more clients; smaller runs report "NA".
        if (clients >= 32) {
            cpuLoad = OSUtils.loadavg();
        }
        // A run with zero responses writes no summary row, only a warning.
        if (testStats.getResponseCount() != 0) {
            testStats.printAggregateSummaryStats(resultsList, "Stage " + stage + " Random Front-End", cpuLoad);
        } else {
            System.err.println("[Warning] No response statistics collected!");
        }

        // The status is checked after the summary, so a failed run's numbers still reach
        // resultsList.
        if (status != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Test did not pass. Aborting. Maximum Clients = " + clients);
        }

        Tests.testUtilElapsedTime();
        wipeOut(nodes, false);
    }

    /**
     * The stage methods share one TestsCrashesAndRejoins instance and are called in sequence;
     * getAliveNodes and getDeadNodes afterwards reflect the state those calls left behind.
     */
    public static void crashesAndRejoinsTests(TestsCrashesAndRejoins.Config testsCrashesAndRejoinsConfig,
                                              List<ServerNode> nodes,
                                              List<KVSResultField> resultsList,
                                              String secret,
                                              BasicCorrectnessTests.Config basicCorrectnessTestConfig,
                                              int[] performanceTestClients,
                                              long performanceTestDurationMs
    ) throws TestAbortedException {
        wipeOut(nodes, true);

        TestsCrashesAndRejoins testsCrashesAndRejoins =
                new TestsCrashesAndRejoins(testsCrashesAndRejoinsConfig, nodes, secret);
        testsCrashesAndRejoins.stageZeroPuts(resultsList);
        testsCrashesAndRejoins.stageOneSuspend(resultsList);
        testsCrashesAndRejoins.stageOneTest(resultsList);
        testsCrashesAndRejoins.stageTwoAPuts(resultsList);
        testsCrashesAndRejoins.stageTwoBResume();
        testsCrashesAndRejoins.stageTwoBTest(resultsList);
        testsCrashesAndRejoins.stageTwoCTest(resultsList);

        // Later checks use only the surviving nodes, and each is expected to report the survivor
        // count as membership, e.g. 5 nodes with 2 shut down expects 3.
        List<ServerNode> lastAliveNodes = testsCrashesAndRejoins.getAliveNodes();
        wipeOut(lastAliveNodes, true);
        Tests.testUtilStartTimer();
        if (TestsPool.testGetMembershipCountAll(lastAliveNodes, lastAliveNodes.size()) != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Servers Membership Count retrieval was unsuccessful. Aborting.");
        }

        Tests.testUtilElapsedTime();

        BasicCorrectnessTests.randomFrontEndTests(lastAliveNodes, resultsList, basicCorrectnessTestConfig, "2");

        // A null array skips the performance runs; otherwise there is one run per entry, in array
        // order.
        if (performanceTestClients != null) {
            for (int clients : performanceTestClients) {
                randomFrontEndPerformance(clients, "2", performanceTestDurationMs, lastAliveNodes, resultsList);
            }
        }

        System.out.println();
        // Nodes issued the shutdown command must all be down; the outcome is recorded as a number
        // through statusToDouble before any abort.
        TestStatus allDeadStatus = TestsPool.testIfAllDead(testsCrashesAndRejoins.getDeadNodes());
        resultsList.add(new KVSResultField("Stage 2 Distributed Shutdown Honoured",
                TestUtils.statusToDouble(allDeadStatus)));
        if (allDeadStatus != TestStatus.TEST_PASSED) {
            TestUtils.abortTest("[Error] Server is still up after being issued shutdown command!");
        }
        // Shut-down nodes are resumed and the run pauses (the message says 60 seconds) before the
        // final wipe, which covers only lastAliveNodes.
        if (!testsCrashesAndRejoins.getDeadNodes().isEmpty()) {
            TestsPool.testResumeList(testsCrashesAndRejoins.getDeadNodes(), secret);

            System.out.println("Waiting 60 seconds after resuming nodes");
            Tests.pause(60L);
        }

        wipeOut(lastAliveNodes, false);
    }

}
