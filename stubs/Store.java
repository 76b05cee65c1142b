// Stand-in for the data shared by the course's KVS server nodes, for local runs and tests only.
// One process; Node processes connect over TCP (frames: int length, long tag, payload) and
// forward KVRequests; tag 0 is a heartbeat. Membership = nodes heard from within WINDOW_MS.
// Usage: java stubs.Store [PORT=43190] [CAPACITY_BYTES=64MiB] [EXIT_WHEN_PID_GONE]
package stubs;

import ca.MidaVik.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.MidaVik.ProtocolBuffers.KeyValueResponse.KVResponse;
import com.google.protobuf.ByteString;
import java.io.*;
import java.net.*;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    static final long WINDOW_MS = 2000;

    record Entry(ByteString value, int version) {}

    static final Map<ByteString, Entry> map = new HashMap<>();   // guarded by itself
    static long used;
    static long capacity = 64L << 20;
    static final Map<Object, Long> lastHeard = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 43190;
        if (args.length > 1) capacity = Long.parseLong(args[1]);
        if (args.length > 2) {
            long watched = Long.parseLong(args[2]);
            Thread w = new Thread(() -> {
                while (ProcessHandle.of(watched).map(ProcessHandle::isAlive).orElse(false)) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                }
                Runtime.getRuntime().halt(0);
            }, "watch");
            w.setDaemon(true);
            w.start();
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", port), 256);
        while (true) {
            Socket s = ss.accept();
            new Thread(null, () -> serve(s), "conn", 256 << 10).start();
        }
    }

    static void serve(Socket s) {
        Object me = new Object();
        try (s) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 1 << 16));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 1 << 16));
            while (true) {
                int n = in.readInt();
                long tag = in.readLong();
                byte[] payload = in.readNBytes(n - 8);
                if (tag == 0) {
                    lastHeard.put(me, System.nanoTime());
                } else {
                    byte[] r = execute(payload).toByteArray();
                    out.writeInt(8 + r.length);
                    out.writeLong(tag);
                    out.write(r);
                }
                if (in.available() == 0) out.flush();   // batch replies while requests queue up
            }
        } catch (IOException e) {
            // node gone
        } finally {
            lastHeard.remove(me);
        }
    }

    static KVResponse execute(byte[] payload) {
        KVResponse.Builder b = KVResponse.newBuilder();
        KVRequest r;
        try {
            r = KVRequest.parseFrom(payload);
        } catch (IOException e) {
            return b.setErrCode(5).build();
        }
        ByteString k = r.getKey();
        int cmd = r.getCommand();
        if (cmd >= 1 && cmd <= 3 && (k.isEmpty() || k.size() > 32)) return b.setErrCode(6).build();
        switch (cmd) {
            case 1 -> {
                ByteString v = r.getValue();
                if (v.size() > 10_000) return b.setErrCode(7).build();
                synchronized (map) {
                    Entry old = map.get(k);
                    long delta = k.size() + v.size() - (old == null ? 0 : k.size() + old.value().size());
                    if (used + delta > capacity) return b.setErrCode(2).build();
                    map.put(k, new Entry(v, r.getVersion()));
                    used += delta;
                }
            }
            case 2 -> {
                Entry e;
                synchronized (map) { e = map.get(k); }
                if (e == null) return b.setErrCode(1).build();
                b.setValue(e.value()).setVersion(e.version());
            }
            case 3 -> {
                synchronized (map) {
                    Entry old = map.remove(k);
                    if (old == null) return b.setErrCode(1).build();
                    used -= k.size() + old.value().size();
                }
            }
            case 5 -> {
                synchronized (map) { map.clear(); used = 0; }
            }
            case 8 -> {
                long now = System.nanoTime();
                b.setMembershipCount((int) lastHeard.values().stream()
                        .filter(t -> now - t < WINDOW_MS * 1_000_000).count());
            }
            default -> { return b.setErrCode(5).build(); }
        }
        return b.setErrCode(0).build();
    }
}
