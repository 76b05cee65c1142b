/*
 * Calls the suspend/rejoin stages one at a time, in stage order, on the shared cluster, and checks
 * the result count and the dead-node set between stages. The store is wiped first, so only this
 * run's data is present. Stage state lives in the TestsCrashesAndRejoins object: the puts come
 * before the suspend, and the resume comes before the checks that expect the earlier data back.
 */
package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestStatus;
import ca.MidaVik.Tests.TestsPool;
import ca.MidaVik.Tests.TestsPoolStoreTest;
import ca.MidaVik.Utilities.ServerNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The suspend/rejoin stages in order on the shared 5-node stand-in cluster, 4 nodes suspended in 2 steps. */
class TestsCrashesAndRejoinsTest {
    @AfterAll
    static void stop() throws Exception {
        TestsPoolStoreTest.stopCluster();
    }

    @Test
    void stagesInOrderFindTheEarlierData() throws Exception {
        List<ServerNode> nodes = TestsPoolStoreTest.startCluster();
        CommonTests.wipeOut(nodes, true);
        var config = new TestsCrashesAndRejoins.Config(300, 150, 1, 100, 4, 60_000, 90.0, 2, 2,
                60_000, 60_000, 4, 4, 4, 10, 0.9, 10, 0.9);
        TestsCrashesAndRejoins test = new TestsCrashesAndRejoins(config, nodes, TestsPoolStoreTest.SECRET);
        List<KVSResultField> results = new ArrayList<>();

        test.stageZeroPuts(results);
        assertEquals(9, results.size());
        test.stageOneSuspend(results);
        assertEquals(4, test.getDeadNodes().size());    // each step suspends 2 of the nodes still alive
        assertEquals("4", TestsPoolStoreTest.field(results, "Stage 1 Suspend Node Count"));
        // Confirms through TestsPool that every suspended node counts as dead before stage 1 runs
        // its checks.
        assertEquals(TestStatus.TEST_PASSED, TestsPool.testIfAllDead(test.getDeadNodes()));
        test.stageOneTest(results);
        test.stageTwoAPuts(results);
        test.stageTwoBResume();
        // Resuming brings all four suspended nodes back, so none is left dead for stages 2b and
        // 2c.
        assertEquals(0, test.getDeadNodes().size());
        test.stageTwoBTest(results);
        test.stageTwoCTest(results);

        // 9 + 1 + 9 + 1 + 9 + 9 + 9
        assertEquals(47, results.size());
        assertEquals("100.0", TestsPoolStoreTest.field(results, "Stage 1 % SUCCESS"));
        assertEquals("300.0", TestsPoolStoreTest.field(results, "Stage 2b SUCCESS Response Count"));
        assertEquals("150.0", TestsPoolStoreTest.field(results, "Stage 2c SUCCESS Response Count"));
    }
}
