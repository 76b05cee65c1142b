package ca.MidaVik.Utilities;

import ca.MidaVik.PoPRequestReply.PoPReply;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Cluster;
import stubs.PoPServer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** PoPUtils through the PoP stand-in, on one stand-in node (127.0.0.1:43520). */
class PoPUtilsTest {
    static final String SECRET = "test-secret";
    static Cluster cluster;
    static HttpServer pop;

    @BeforeAll
    static void start() throws Exception {
        pop = PoPServer.start(43112, Path.of("stubs/secrets.txt"));
        // The store goes on port 43510, ten below the node.
        cluster = Cluster.start(1, 43520);
    }

    @AfterAll
    static void stop() {
        cluster.close();
        pop.stop(0);
    }

    @Test
    void commandOutputComesBack() {
        PoPReply reply = PoPUtils.getRunningProcesses("127.0.0.1", SECRET);
        assertTrue(reply.success);
        // The message argument prints the full output when the check fails.
        assertTrue(reply.output.contains("stubs.Node") && reply.output.contains("@@"), reply.output);
    }
}
