/*
 * Holds one server's host, port and process ID, and builds the node list from a file of host:port
 * lines. buildServerNodeList parses each non-blank line into a node, failing on the first bad one.
 * ServersAreLocal then resolves every host name to decide whether any listed node runs on this
 * machine. The pid stays -1 until setPid is called, and toString gives back the same host:port
 * form the file uses.
 */
package ca.MidaVik.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A KVS server node: host, port, and its process ID once known (-1 before).
 */
public class ServerNode {
    private final String hostName;
    private final int portNumber;
    private int pid = -1;

    public ServerNode(String hostName, int portNumber) {
        this.hostName = hostName;
        this.portNumber = portNumber;
    }

    /**
     * Reads one "host:port" a line; blank lines are skipped. A line without a valid port throws
     * IllegalArgumentException.
     */
    public static ArrayList<ServerNode> buildServerNodeList(String path) throws IOException {
        ArrayList<ServerNode> nodes = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(path))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Splitting at the last colon keeps earlier colons in the host part, so "a:b:80" gives
            // host "a:b" and port 80; a colon at index 0 would leave an empty host and is
            // rejected.
            int colon = line.lastIndexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("Not host:port: " + line);
            }
            // A non-numeric port makes parseInt throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            int port = Integer.parseInt(line.substring(colon + 1).trim());
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Port out of range: " + line);
            }
            nodes.add(new ServerNode(line.substring(0, colon).trim(), port));
        }
        return nodes;
    }

    /** True when any node is on this machine (a loopback or local interface address). */
    public static boolean ServersAreLocal(List<ServerNode> nodes) {
        for (ServerNode node : nodes) {
            try {
                InetAddress address = InetAddress.getByName(node.getHostName());
                // The interface lookup also catches this machine's own non-loopback addresses,
                // such as a name that resolves to the LAN address of a local interface.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(address) != null) {
                    return true;
                }
            } catch (IOException e) {
                // an unknown host is not a local one
            }
        }
        return false;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        return hostName + ":" + portNumber;
    }
}
