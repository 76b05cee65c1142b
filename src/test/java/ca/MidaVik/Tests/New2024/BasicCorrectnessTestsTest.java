package ca.MidaVik.Tests.New2024;

import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.Tests.TestsConfig;
import ca.MidaVik.Tests.TestsPoolStoreTest;
import ca.MidaVik.Utilities.ServerNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The single and random front-end runs on the shared 5-node stand-in cluster. */
class BasicCorrectnessTestsTest {
    @AfterAll
    static void stop() throws Exception {
        TestsPoolStoreTest.stopCluster();
    }

    @Test
    void singleAndRandomFrontEndRunsPass() throws Exception {
        List<ServerNode> nodes = TestsPoolStoreTest.startCluster();
        TestsConfig.setMinCacheDuration(1);     // the at-most-once test sends its PUTs within this window
        var config = new BasicCorrectnessTests.Config(List.of(8, 1024), 32, 128, 12000);
        List<KVSResultField> results = new ArrayList<>();
        BasicCorrectnessTests.singleFrontEndTests(nodes, results, config);
        BasicCorrectnessTests.randomFrontEndTests(nodes, results, config, "1");
        assertEquals(13, results.size());
        for (KVSResultField f : results) assertEquals("1.0", f.value, f.key);
    }
}
