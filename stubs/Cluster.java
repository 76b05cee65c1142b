// Stand-in launcher for the course's KVS cluster (one Store process + N Node processes),
// for local runs and tests only. Tests: try (Cluster c = Cluster.start(40, 43200)) { ... }
// Shell: java stubs.Cluster await SERVERS_FILE [SECONDS]  (waits until every node answers IS_ALIVE)
package stubs;

import ca.MidaVik.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.MidaVik.ProtocolBuffers.Message.Msg;
import com.google.protobuf.ByteString;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public final class Cluster implements AutoCloseable {
    static final List<String> JVM = List.of("-Xms8m", "-Xss256k", "-XX:+UseSerialGC",
            "-XX:TieredStopAtLevel=1", "-XX:CICompilerCount=1", "-XX:-UsePerfData");

    private final Process store;
    private final List<Process> nodes = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private final Path file;

    private Cluster(Process store, Path file) {
        this.store = store;
        this.file = file;
    }

    /** Starts the store on basePort-10 and n nodes on 127.0.0.1:basePort.., waits until all answer. */
    public static Cluster start(int n, int basePort) throws IOException, InterruptedException {
        String cp = classpath();
        String me = Long.toString(ProcessHandle.current().pid());
        int storePort = basePort - 10;
        Path file = Files.createTempFile("servers", ".txt");
        Cluster c = new Cluster(launch(cp, "-Xmx1g", "stubs.Store", storePort, 64 << 20, me), file);
        for (int i = 0; i < n; i++) {
            c.nodes.add(launch(cp, "-Xmx128m", "stubs.Node", basePort + i, storePort));
            c.lines.add("127.0.0.1:" + (basePort + i));
        }
        Files.write(file, c.lines);
        if (!await(c.lines, 90_000)) {
            c.close();
            throw new IOException("stub cluster did not come up");
        }
        return c;
    }

    public List<String> lines() { return lines; }
    public Path serversFile() { return file; }
    public long pid(int i) { return nodes.get(i).pid(); }
    public void resume(int i) throws IOException, InterruptedException { kill("-CONT", pid(i)); }

    @Override
    public void close() {
        for (Process p : nodes) p.destroyForcibly();
        store.destroyForcibly();
        for (Process p : nodes) p.onExit().join();
        store.onExit().join();
        try { Files.deleteIfExists(file); } catch (IOException ignored) { }
    }

    private static void kill(String sig, long pid) throws IOException, InterruptedException {
        new ProcessBuilder("kill", sig, Long.toString(pid)).inheritIO().start().waitFor();
    }

    private static Process launch(String cp, String xmx, String main, Object... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(JVM);
        cmd.add(xmx);
        cmd.addAll(List.of("-cp", cp, main));
        for (Object a : args) cmd.add(a.toString());
        return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static String classpath() {
        Set<String> parts = new LinkedHashSet<>();
        for (Class<?> k : List.of(Cluster.class, Msg.class, ByteString.class, org.json.JSONObject.class)) {
            try {
                parts.add(Path.of(k.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.join(File.pathSeparator, parts);
    }

    /** Sends IS_ALIVE to every "host:port" until all have answered or the time is up. */
    public static boolean await(List<String> servers, long timeoutMs) throws IOException {
        Set<InetSocketAddress> waiting = new HashSet<>();
        for (String s : servers) {
            if (s.isBlank()) continue;
            String[] hp = s.trim().split(":");
            waiting.add(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])));
        }
        ByteString ping = KVRequest.newBuilder().setCommand(6).build().toByteString();
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buf = new byte[65536];
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setSoTimeout(250);
            Random rnd = new Random();
            while (!waiting.isEmpty() && System.currentTimeMillis() < end) {
                for (InetSocketAddress a : waiting) {
                    byte[] id = new byte[16];
                    rnd.nextBytes(id);
                    byte[] d = Wire.pack(ByteString.copyFrom(id), ping);
                    sock.send(new DatagramPacket(d, d.length, a));
                }
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        sock.receive(p);
                        if (Wire.unpack(buf, p.getLength()) != null) waiting.remove((InetSocketAddress) p.getSocketAddress());
                    }
                } catch (SocketTimeoutException ignored) { }
            }
        }
        return waiting.isEmpty();
    }

    public static void main(String[] args) throws Exception {
        long secs = args.length > 2 ? Long.parseLong(args[2]) : 60;
        boolean ok = await(Files.readAllLines(Path.of(args[1])), secs * 1000);
        System.out.println(ok ? "all nodes answer" : "some nodes do not answer");  // args[0] is "await"
        System.exit(ok ? 0 : 1);
    }
}
