package ca.MidaVik.Tests;

import ca.MidaVik.KeyValue.KVSClientAPI;
import ca.MidaVik.KeyValue.KVSErrorCode;
import ca.MidaVik.KeyValue.KVSResultField;
import ca.MidaVik.ProtocolBuffers.Message.Msg;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Utilities.ServerNode;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Cluster;
import stubs.PoPServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import static ca.MidaVik.Tests.TestStatus.*;
import static org.junit.jupiter.api.Assertions.*;

/** TestsPool against 4 stand-in nodes (127.0.0.1:43300..) and the PoP stand-in. */
class TestsPoolTest {
    static final String SECRET = "test-secret";
    static Cluster cluster;
    static HttpServer pop;
    static ArrayList<ServerNode> nodes = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Shortens the client's retry timeouts, so that checks aimed at nodes that never answer
        // end quickly, such as the unused port 43399 or suspended nodes.
        RRClientAPI.setTimeoutSequence(new int[] {20, 40, 80});
        TestsConfig.setMinCacheDuration(0);
        // SECRET must be listed in stubs/secrets.txt. The PoP server answers 401 to any secret not
        // in that file, which is what makes the "not-a-secret" check fail.
        pop = PoPServer.start(43112, Path.of("stubs/secrets.txt"));
        // Puts the store on port 43290 and the nodes on 43300 to 43303, and returns only after
        // every node has answered.
        cluster = Cluster.start(4, 43300);
        // These entries must match the ports Cluster.start just used: index i here is cluster
        // process i.
        for (int i = 0; i < 4; i++) nodes.add(new ServerNode("127.0.0.1", 43300 + i));
    }

    @AfterAll
    static void stop() {
        cluster.close();
        pop.stop(0);
    }

    /**
     * Builds a new list on each call, holding the same ServerNode object as nodes.get(0).
     */
    static ArrayList<ServerNode> first() {
        return new ArrayList<>(List.of(nodes.get(0)));
    }

    @Test
    void singleNodeRequestsAndInvalidKeyOrValue() {
        assertEquals(TEST_PASSED, TestsPool.testIfSingleServerAlive(nodes.get(0)));
        assertEquals(TEST_PASSED, TestsPool.testPutGetWithVersion(nodes.get(0), 1024));
        // The four checks pin the size limits. The key check passes at 33 and fails at 32, and the
        // value check passes at 10,001 and fails at 10,000. So the node must refuse just above
        // these sizes and accept at them.
        assertEquals(TEST_PASSED, TestsPool.testInvalidKey(first(), 33));
        assertEquals(TEST_FAILED, TestsPool.testInvalidKey(first(), 32));     // accepted: not refused
        assertEquals(TEST_PASSED, TestsPool.testInvalidValue(first(), 10_001));
        assertEquals(TEST_FAILED, TestsPool.testInvalidValue(first(), 10_000));
    }

    @Test
    void atMostOnceVariantsFailWhenRepeatsAreExecutedAgain() throws Exception {
        assertEquals(TEST_PASSED, TestsPool.testAtMostOncePolicyEmptyREMs(first()));
        assertEquals(TEST_PASSED, TestsPool.testAtMostOncePolicyErrorReturnCode(first()));
        assertEquals(TEST_PASSED, TestsPool.testAtMostOncePolicyPuts(first()));
        // The try-with-resources closes the proxy socket at the end. This makes the proxy thread's
        // receive throw, which ends the thread.
        try (DatagramSocket proxy = noCacheProxy(43320, nodes.get(0))) {
            ArrayList<ServerNode> viaProxy = new ArrayList<>(List.of(new ServerNode("127.0.0.1", 43320)));
            assertEquals(TEST_FAILED, TestsPool.testAtMostOncePolicyEmptyREMs(viaProxy));
            assertEquals(TEST_FAILED, TestsPool.testAtMostOncePolicyErrorReturnCode(viaProxy));
            assertEquals(TEST_FAILED, TestsPool.testAtMostOncePolicyPuts(viaProxy));
        }
    }

    @Test
    void clusterWipeoutPidsMembershipAndBasic() {
        // Key 7 is written through node 1 and then read through node 2 after the wipeout. This
        // checks that the wipeout clears data reached through a different node of the same
        // cluster.
        KVSClientAPI.put(List.of(nodes.get(1)), 7, 7);
        assertEquals(TEST_PASSED, TestsPool.testWipeoutAll(nodes, false));
        assertEquals(KVSErrorCode.ERROR_NO_KEY, KVSClientAPI.get(List.of(nodes.get(2)), 7).errorCode);
        // This node has no PID yet. testGetPIDAll must fill it in, and the next line compares it
        // with the OS pid of cluster process 1, the one on port 43301.
        List<ServerNode> fresh = List.of(new ServerNode("127.0.0.1", 43301));
        assertEquals(TEST_PASSED, TestsPool.testGetPIDAll(fresh));
        assertEquals(cluster.pid(1), fresh.get(0).getPid());
        assertEquals(TEST_PASSED, TestsPool.testGetMembershipCountAll(nodes, 4));
        assertEquals(TEST_FAILED, TestsPool.testGetMembershipCountAll(nodes, 3));
        assertEquals(TEST_PASSED, TestsPool.testDistributedBasic(nodes, 512));
    }

    @Test
    void nodesFoundThroughPoPAreSuspendedAndResumed() {
        List<ServerNode> two = List.of(new ServerNode("127.0.0.1", 43302), new ServerNode("127.0.0.1", 43303));
        List<ServerNode> none = List.of(new ServerNode("127.0.0.1", 43399));
        assertEquals(TEST_FAILED, TestsPool.testSuspendList(two, SECRET));   // PIDs not known yet
        // Nothing listens on port 43399, so the lookup has no node to find.
        assertEquals(TEST_FAILED, TestsPool.testPIDPoPAll(none, SECRET));
        // two.get(1) is port 43303, which is cluster process 3.
        assertEquals(TEST_PASSED, TestsPool.testPIDPoPAll(two, SECRET));
        assertEquals(cluster.pid(3), two.get(1).getPid());
        try {
            // Any failure between suspending and resuming still reaches the finally block. Without
            // it, the suspended nodes would stay stopped for the other tests.
            assertEquals(TEST_PASSED, TestsPool.testSuspendList(two, SECRET, false));
            assertEquals(TEST_PASSED, TestsPool.testIfAllDead(two));
            // Node 0 was never suspended, so it still answers.
            assertEquals(TEST_FAILED, TestsPool.testIfAllDead(List.of(nodes.get(0))));
            // The list mixes a live node with a suspended one, so the wipeout cannot reach every
            // node.
            assertEquals(TEST_FAILED, TestsPool.testWipeoutAll(List.of(nodes.get(0), two.get(0)), false));
        } finally {
            assertEquals(TEST_PASSED, TestsPool.testResumeList(two, SECRET));
        }
        assertEquals(TEST_PASSED, TestsPool.testIfSingleServerAlive(two.get(1)));
    }

    @Test
    void deploymentChecksThroughPoP() {
        assertEquals(TEST_PASSED, TestsPool.testSSH(nodes, SECRET));
        assertEquals(TEST_FAILED, TestsPool.testSSH(nodes, "not-a-secret"));
        assertEquals(TEST_PASSED, TestsPool.testGetPIDAll(nodes));
        assertEquals(TEST_PASSED, TestsPool.testMemory(nodes, 128, SECRET, 11));  // stand-ins run -Xmx128m
        assertEquals(TEST_FAILED, TestsPool.testMemory(nodes, 512, SECRET, 11));
        // no instance type or netem here: empty expectations pass, real ones fail
        assertEquals(TEST_PASSED, TestsPool.testCompareInstanceAndNetemA10(nodes.get(0), SECRET, "", "", "", ""));
        assertEquals(TEST_FAILED, TestsPool.testCompareInstanceAndNetemA10(nodes.get(0), SECRET, "", "", "", "delay 5.0ms"));
    }

    @Test
    void localDeploymentMustRefusePutsBeyondItsMemoryLimit() throws Exception {
        // Runs its own one-node cluster, with the node on port 43100 and the store on 43090. The
        // cluster is closed when the block ends.
        try (Cluster local = Cluster.start(1, 43100)) {     // its store holds up to 64 MiB
            List<KVSResultField> results = new ArrayList<>();
            // 1 << 20 is 1,048,576 and 64 << 20 is 67,108,864. Both calls add to the same results
            // list.
            assertEquals(FAIL_IMMEDIATELY, TestsPool.testLocalDeployment(1 << 20, results));
            assertEquals(TEST_PASSED, TestsPool.testLocalDeployment(64 << 20, results));
            assertEquals(3, results.size());    // the status of each, and the capacity of the passing one
        }
    }

    /** Forwards each request to the node under a new message ID, so the node never sees a repeat. */
    static DatagramSocket noCacheProxy(int port, ServerNode node) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            // 65,536 bytes covers the largest possible UDP datagram.
            byte[] buf = new byte[65536];
            try {
                // Requests are handled one at a time on this single thread. A repeated request is
                // therefore forwarded again as a fresh one.
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    Msg m = Msg.parseFrom(ByteString.copyFrom(buf, 0, p.getLength()));
                    // Only the payload is passed on, and a new client is used for each request.
                    // The node never sees the caller's message ID.
                    RRClientAPI rr = new RRClientAPI(node.getHostName(), node.getPortNumber());
                    byte[] reply = rr.sendAndReceive(m.getPayload().toByteArray());
                    rr.close();
                    // When no reply comes back, the caller gets nothing and is left to its own
                    // retries.
                    if (reply == null) continue;
                    // The checksum is a CRC32 over the caller's message ID bytes followed by the
                    // reply payload. Reusing that ID lets the caller match the reply to its
                    // request.
                    CRC32 crc = new CRC32();
                    crc.update(m.getMessageID().toByteArray());
                    crc.update(reply);
                    byte[] out = Msg.newBuilder().setMessageID(m.getMessageID()).setPayload(ByteString.copyFrom(reply))
                            .setCheckSum(crc.getValue()).build().toByteArray();
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (Exception closed) {
                // socket closed
            }
        });
        // A daemon thread, so it cannot keep the test JVM running.
        t.setDaemon(true);
        t.start();
        return socket;
    }
}
