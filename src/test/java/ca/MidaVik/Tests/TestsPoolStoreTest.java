package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSClientAPI;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.PoPRequestReply.PoPClientAPI;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Utilities.ServerNode;
import ca.MidaVik.Utilities.StoredDataItem;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Cluster;
import stubs.PoPServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import static ca.MidaVik.Tests.TestStatus.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The store/verify/sequential-consistency rules of TestsPool against 5 stand-in nodes
 * (127.0.0.1:43400..), shared with the New2024 tests, and the PoP stand-in.
 */
public class TestsPoolStoreTest {
    public static final String SECRET = "test-secret";
    private static Cluster cluster;
    private static HttpServer pop;
    /**
     * NODES is built once and never handed out; startCluster returns a copy, so callers can take
     * sublists or edit their list without changing it.
     */
    private static final ArrayList<ServerNode> NODES = new ArrayList<>();
    static ArrayList<ServerNode> nodes;

    /** Starts the PoP stand-in, and once per JVM the shared cluster with its PIDs known. */
    public static synchronized ArrayList<ServerNode> startCluster() throws Exception {
        // These static settings are reset on every call, since another test class may have changed
        // them.
        RRClientAPI.setTimeoutSequence(new int[] {50, 100, 200});
        TestsConfig.setMinCacheDuration(0);
        pop = PoPServer.start(Integer.parseInt(PoPClientAPI.POP_SERVER.split(":")[1]), Path.of("stubs/secrets.txt"));
        // Only the first call starts the cluster. Later classes in the same JVM reuse it, and the
        // shutdown hook closes it when the JVM exits.
        if (cluster == null) {
            cluster = Cluster.start(5, 43400);
            Runtime.getRuntime().addShutdownHook(new Thread(cluster::close));
            for (int i = 0; i < 5; i++) NODES.add(new ServerNode("127.0.0.1", 43400 + i));
            assertEquals(TEST_PASSED, TestsPool.testGetPIDAll(NODES));
        }
        return new ArrayList<>(NODES);
    }

    /** Resumes every node and stops the PoP stand-in. */
    public static void stopCluster() throws Exception {
        // Resumes by index, which relies on NODES being in cluster order with 43400 first; the
        // cluster itself keeps running for the next class.
        for (int i = 0; i < NODES.size(); i++) cluster.resume(i);
        pop.stop(0);
    }

    @BeforeAll
    static void start() throws Exception {
        nodes = startCluster();
    }

    @AfterAll
    static void stop() throws Exception {
        stopCluster();
    }

    /** The value of the result field with that name. */
    public static String field(List<KVSResultField> results, String name) {
        // A missing name fails the test with an AssertionError that names the field, instead of
        // returning null.
        return results.stream().filter(f -> f.key.equals(name)).findFirst().orElseThrow(() -> new AssertionError(name)).value;
    }

    static TestStatus store(List<StoredDataItem> data, int keyOffset, List<KVSResultField> results) {
        // Every call stores as stage "T", so the result field names begin with "Stage T".
        return TestsPool.testNewConcurrentStoreLoad(data, nodes, "T", 4, 60_000, 90, 90, keyOffset, results);
    }

    @Test
    void storeBelowSuccessPercentFails() {
        List<KVSResultField> results = new ArrayList<>();
        // about half the values are longer than the 10,000 bytes a node accepts
        ArrayList<StoredDataItem> data = TestsPool.generateRandomData(100, 9000, 11000);
        // Nine result fields are added even when the stage fails.
        assertEquals(TEST_FAILED, store(data, 0, results));
        assertEquals(9, results.size());
        double putSuccess = Double.parseDouble(field(results, "Stage T % SUCCESS"));
        // A success share strictly between 10 and 90 percent fits with about half the puts being
        // refused.
        assertTrue(putSuccess > 10 && putSuccess < 90, "" + putSuccess);
    }

    @Test
    void suspendVerifyAllowsTheExpectedKeyLoss() {
        ArrayList<StoredDataItem> data = TestsPool.generateRandomData(200, 1, 100);
        assertEquals(TEST_PASSED, store(data, 1000, new ArrayList<>()));
        for (int i = 0; i < 60; i++) KVSClientAPI.remove(nodes, 1000 + i);   // 30% gone, as if on suspended nodes
        List<ServerNode> alive = nodes.subList(0, 3), dead = nodes.subList(3, 5);
        List<KVSResultField> results = new ArrayList<>();
        assertEquals(TEST_PASSED, TestsPool.testNewSuspendVerify("1", data, alive, dead, 4, 60_000, 1000, 10, 54, 60, results));
        assertEquals(9, results.size());
        // 140 of the 200 keys remain after the removals, so 70% of the reads succeed.
        assertEquals("70.0", field(results, "Stage 1 % SUCCESS"));
        // Only the last two arguments differ from the passing call, so those bounds alone turn the
        // same 70% into a failure.
        assertEquals(TEST_FAILED, TestsPool.testNewSuspendVerify("2", data, alive, dead, 4, 60_000, 1000, 10, 90, 100, results));
    }

    @Test
    void valueChangedBehindTheTestIsViolation() {
        ArrayList<StoredDataItem> data = TestsPool.generateRandomData(200, 1, 100);
        List<KVSResultField> results = new ArrayList<>();
        assertEquals(TEST_PASSED, TestsPool.testSeqConsConcurrentStoreLoad(data, nodes, "3", 4, 60_000, 90, 90, 2000, results));
        int[] updated = TestsPool.regenerateValues(data, 1, 100, 100, 1);
        assertArrayEquals(IntStream.range(100, 200).toArray(), updated);
        assertEquals(TEST_PASSED, TestsPool.testSeqConsConcurrentStoreLoad(data, updated, nodes, "3a", 4, 60_000, 90, 10, 2000, results));
        assertEquals(TEST_PASSED, TestsPool.verifySeqConsistency(data, nodes, List.of(), 4, 60_000, 2000, "3a", 10, results));
        // All 200 items comply, and the retrieved increments add up to 100, one for each of the
        // 100 updated items.
        assertEquals("200.0", field(results, "Stage 3a SC SC Compliant Count (ts<=tr<=ts+tt)"));
        assertEquals("100.0", field(results, "Stage 3a SC Retrieved Increments Count Sum (tr)"));
        // Nine fields from the first store, nine from the update, and 21 from the verification.
        assertEquals(9 + 9 + 21, results.size());

        KVSClientAPI.put(nodes, KVSClientAPI.intToByte(2000 + 5), new byte[] {1, 2, 3});     // never updated: same version, other value
        KVSClientAPI.put(nodes, KVSClientAPI.intToByte(2000 + 150), new byte[] {1, 2, 3});   // updated once: version 0 < ts
        results.clear();
        // Each of the two overwrites counts as one violation, which makes the check fail.
        assertEquals(TEST_FAILED, TestsPool.verifySeqConsistency(data, nodes, List.of(), 4, 60_000, 2000, "3b", 10, results));
        assertEquals("2.0", field(results, "Stage 3b SC SC Violations Count (tr<ts)"));
    }

    @Test
    void increments2019AreCountedFromTheValues() {
        ArrayList<StoredDataItem> data = TestsPool.generateData2019(200, 8, 8, 0);
        assertEquals(TEST_PASSED, TestsPool.testNewConcurrentStoreLoad2019(data, nodes, "4", 4, 60_000, 90, 90, 0));
        // Items 0 to 49 are updated in each of the two rounds below, so 50 × 2 = 100 increments in
        // all, the sums checked later.
        int[] updated = IntStream.range(0, 50).toArray();
        assertEquals(TEST_PASSED, TestsPool.checkStoredKeys(data, updated, nodes, 4, 10, 10, 60_000));
        for (int round = 1; round <= 2; round++) {
            TestsPool.incrementValues(data, updated, 1);
            assertEquals(TEST_PASSED, TestsPool.updatePairsValues2019(data, updated, nodes, "4a", round, 4, 60_000, 10, 10, 0));
        }
        // Two increments of 1 bring item 0's value to 2.
        assertEquals(2, KVSClientAPI.byteToInt(data.get(0).value));
        List<KVSResultField> results = new ArrayList<>();
        assertEquals(TEST_PASSED, TestsPool.verifySeqConsistency2019(data, nodes, 4, 60_000, 0, 10, results));
        assertEquals("100.0", field(results, "Sequential Consistency 2019 Successful Increments Count Sum (ts)"));
        assertEquals("100.0", field(results, "Sequential Consistency 2019 Retrieved Increments Count Sum (tr)"));

        // Key 7 is one of the updated items and holds 2, so writing 1 there lowers the retrieved
        // count by one.
        KVSClientAPI.put(nodes, 7, 1);       // a stale value: one increment lost
        results.clear();
        assertEquals(TEST_FAILED, TestsPool.verifySeqConsistency2019(data, nodes, 4, 60_000, 0, 10, results));
        assertEquals("1.0", field(results, "Sequential Consistency 2019 SC Violations Count (tr<ts)"));
    }

    @Test
    void refusedIncrementCountsAsPossiblyApplied() {
        ArrayList<StoredDataItem> data = TestsPool.generateData2019(1, 8, 8, 0);
        assertEquals(TEST_PASSED, TestsPool.testNewConcurrentStoreLoad2019(data, nodes, "4", 1, 60_000, 90, 90, 3000));
        int[] item = {0};
        data.get(0).value = Arrays.copyOf(data.get(0).value, 10_001);     // longer than a node accepts
        TestsPool.incrementValues(data, item, 1);
        // The refused update fails the round, but the value has already been incremented locally.
        assertEquals(TEST_FAILED, TestsPool.updatePairsValues2019(data, item, nodes, "4b", 1, 1, 60_000, 10, 10, 3000));
        // Restoring the 8-byte length lets the next update be accepted.
        data.get(0).value = Arrays.copyOf(data.get(0).value, 8);
        TestsPool.incrementValues(data, item, 1);
        assertEquals(TEST_PASSED, TestsPool.updatePairsValues2019(data, item, nodes, "4b", 2, 1, 60_000, 10, 10, 3000));
        // tr = 2 of ts = 1 and the refused one: within ts + tt
        assertEquals(TEST_PASSED, TestsPool.verifySeqConsistency2019(data, nodes, 1, 60_000, 3000, 10, new ArrayList<>()));
    }
}
