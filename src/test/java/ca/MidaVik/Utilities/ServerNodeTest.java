/*
 * Checks three things about ServerNode. A servers file must be read in order, skipping blank and
 * whitespace-only lines. A line with a missing, non-numeric or out-of-range port must be rejected.
 * Only loopback or local addresses may count as local.
 */
package ca.MidaVik.Utilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ServerNodeTest {
    @TempDir
    Path dir;

    List<ServerNode> read(String text) throws Exception {
        Path file = Files.writeString(dir.resolve("servers.txt"), text);
        return ServerNode.buildServerNodeList(file.toString());
    }

    @Test
    void serversListIsReadInOrderSkippingBlankLines() throws Exception {
        List<ServerNode> nodes = read("127.0.0.1:43501\n\n   \nlocalhost:43500\n");
        assertEquals("[127.0.0.1:43501, localhost:43500]", nodes.toString());
        assertEquals(43501, nodes.get(0).getPortNumber());
        assertEquals("localhost", nodes.get(1).getHostName());
    }

    @Test
    void lineWithoutValidPortThrows() {
        // 70000 is above 65535, the largest valid port number.
        for (String bad : List.of("127.0.0.1\n", "127.0.0.1:abc\n", "127.0.0.1:70000\n")) {
            assertThrows(IllegalArgumentException.class, () -> read(bad), bad);
        }
    }

    @Test
    void onlyLoopbackOrLocalAddressesAreLocal() {
        assertTrue(ServerNode.ServersAreLocal(List.of(new ServerNode("127.0.0.1", 43500))));
        // The .invalid domain is reserved and never resolves, so this host cannot be local.
        assertFalse(ServerNode.ServersAreLocal(List.of(new ServerNode("no-such-node.invalid", 43500))));
    }
}
