/*
 * Runs stage 3 of the sequential-consistency tests on the shared cluster, then checks the stage
 * log and the result fields. The nodes come from TestsPoolStoreTest.startCluster, and stopCluster
 * resumes them all after the class, so nothing suspended here stays suspended for later classes.
 * Console output is captured for the search and then echoed, so it still appears in the test
 * output.
 */
package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestsPoolStoreTest;
import ca.MidaVik.Utilities.ServerNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Stage 3 on the shared 5-node stand-in cluster: two suspend steps and two resume steps, 2 nodes each. */
class SequentialConsistencyTestsTest {
    @AfterAll
    static void stop() throws Exception {
        TestsPoolStoreTest.stopCluster();
    }

    @Test
    void suspendAndResumeStepsStayConsistent() throws Exception {
        List<ServerNode> nodes = TestsPoolStoreTest.startCluster();
        var config = new SequentialConsistencyTests.Config(200, 1, 100, 4, 60_000, 90.0, 10, 4, 4, 2, 60_000);
        List<KVSResultField> results = new ArrayList<>();
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            SequentialConsistencyTests.stageThreeSequentialConsistencyTests(nodes, results, TestsPoolStoreTest.SECRET, config);
        } finally {
            System.setOut(console);
            console.print(log);
        }
        // each resume step resumes its share of 2, so none is left suspended after the last
        assertTrue(log.toString().contains("Stage 3d Scenario: Alive Nodes: 5. Dead Nodes: 0"));

        // 9 + 1 + 4 * (9 + 21)
        assertEquals(130, results.size());
        for (String step : List.of("3a", "3b", "3c", "3d")) {
            // All 200 items must be compliant in each of the four steps.
            assertEquals("200.0", TestsPoolStoreTest.field(results, "Stage " + step + " SC SC Compliant Count (ts<=tr<=ts+tt)"));
        }
        assertEquals("100.0", TestsPoolStoreTest.field(results, "Stage 3a SC Successful Increments Count Sum (ts)"));
        // The stage 3d retrieved sum of 400 is four times the 100 seen in stage 3a.
        assertEquals("400.0", TestsPoolStoreTest.field(results, "Stage 3d SC Retrieved Increments Count Sum (tr)"));
    }
}
