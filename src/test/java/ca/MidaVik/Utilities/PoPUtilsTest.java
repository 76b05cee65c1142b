package ca.MidaVik.Utilities;

import ca.MidaVik.KeyValue.KVSClientAPI;
import ca.MidaVik.KeyValue.KVSResponseStatus;
import ca.MidaVik.PoPRequestReply.PoPReply;
import ca.MidaVik.RequestReply.RRClientAPI;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Cluster;
import stubs.PoPServer;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** PoPUtils through the PoP stand-in, on one stand-in node (127.0.0.1:43520). */
class PoPUtilsTest {
    static final String SECRET = "test-secret";
    static final List<ServerNode> NODE = List.of(new ServerNode("127.0.0.1", 43520));
    static Cluster cluster;
    static HttpServer pop;
    static int pid;

    @BeforeAll
    static void start() throws Exception {
        RRClientAPI.setTimeoutSequence(new int[] {100, 200});
        pop = PoPServer.start(43112, Path.of("stubs/secrets.txt"));
        cluster = Cluster.start(1, 43520);
        pid = (int) cluster.pid(0);
    }

    @AfterAll
    static void stop() {
        cluster.close();
        pop.stop(0);
    }

    @Test
    void suspendedNodeStopsAnsweringUntilResumed() {
        assertTrue(PoPUtils.suspendServerProcess("127.0.0.1", SECRET, pid).success);
        try {
            assertEquals(KVSResponseStatus.TIMEOUT, KVSClientAPI.isAlive(NODE).status);
        } finally {
            assertTrue(PoPUtils.resumeServerProcess("127.0.0.1", SECRET, pid).success);
        }
        assertEquals(KVSResponseStatus.SUCCESS, KVSClientAPI.isAlive(NODE).status);
    }

    @Test
    void commandOutputComesBack() {
        PoPReply reply = PoPUtils.getRunningProcesses("127.0.0.1", SECRET);
        assertTrue(reply.success);
        assertTrue(reply.output.contains("stubs.Node") && reply.output.contains("@@"), reply.output);
    }

    @Test
    void refusedSecretRunsNothing() {
        assertFalse(PoPUtils.suspendServerProcess("127.0.0.1", "not-a-secret", pid).success);
        assertEquals(KVSResponseStatus.SUCCESS, KVSClientAPI.isAlive(NODE).status);
    }
}
