package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestsPoolStoreTest;
import ca.MidaVik.Utilities.ServerNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Stage 3 on the shared 5-node stand-in cluster: one suspend step and one resume step. */
class SequentialConsistencyTestsTest {
    @AfterAll
    static void stop() throws Exception {
        TestsPoolStoreTest.stopCluster();
    }

    @Test
    void suspendAndResumeStepsStayConsistent() throws Exception {
        List<ServerNode> nodes = TestsPoolStoreTest.startCluster();
        var config = new SequentialConsistencyTests.Config(200, 1, 100, 4, 60_000, 90.0, 10, 1, 1, 1, 60_000);
        List<KVSResultField> results = new ArrayList<>();
        SequentialConsistencyTests.stageThreeSequentialConsistencyTests(nodes, results, TestsPoolStoreTest.SECRET, config);

        // 9 + 1 + 2 * (9 + 21)
        assertEquals(70, results.size());
        for (String step : List.of("3a", "3b")) {
            assertEquals("200.0", TestsPoolStoreTest.field(results, "Stage " + step + " SC SC Compliant Count (ts<=tr<=ts+tt)"));
        }
        assertEquals("100.0", TestsPoolStoreTest.field(results, "Stage 3a SC Successful Increments Count Sum (ts)"));
        assertEquals("200.0", TestsPoolStoreTest.field(results, "Stage 3b SC Retrieved Increments Count Sum (tr)"));
    }
}
