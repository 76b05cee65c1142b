// Stand-in for the course's KVS server nodes, for local runs and tests only.
// One process per node: answers UDP on 127.0.0.1:PORT, keeps an at-most-once reply cache,
// answers IS_ALIVE / GET_PID itself and forwards all other commands to the shared
// Store process over one TCP link (frames: int length, long tag, payload; tag 0 = heartbeat).
// Usage: java stubs.Node PORT [STORE_PORT]
package stubs;

import ca.MidaVik.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.MidaVik.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.MidaVik.ProtocolBuffers.Message.Msg;
import com.google.protobuf.ByteString;
import java.io.*;
import java.net.*;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

public final class Node {
    static final long CACHE_MS = 6000;

    record Cached(byte[] reply, long time) {}   // reply == null: request still in flight
    record Pending(SocketAddress to, ByteString id) {}

    static final Map<ByteString, Cached> cache = new ConcurrentHashMap<>();
    static final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    static DatagramSocket udp;
    static DataOutputStream out;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int storePort = args.length > 1 ? Integer.parseInt(args[1]) : 43190;
        udp = new DatagramSocket(null);
        udp.setReceiveBufferSize(1 << 16);     // small: a request queued past the client's retries would be applied late
        udp.setSendBufferSize(4 << 20);
        udp.bind(new InetSocketAddress("127.0.0.1", port));
        Socket tcp = connect(storePort);
        out = new DataOutputStream(new BufferedOutputStream(tcp.getOutputStream(), 1 << 16));
        DataInputStream in = new DataInputStream(new BufferedInputStream(tcp.getInputStream(), 1 << 16));

        Thread reader = new Thread(() -> readReplies(in), "store-reader");
        reader.setDaemon(true);
        reader.start();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "timer");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        });
        timer.scheduleAtFixedRate(() -> {
            try { frame(0, ByteString.EMPTY); } catch (IOException e) { Runtime.getRuntime().halt(0); }
        }, 0, 500, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(() -> {
            long old = System.currentTimeMillis() - CACHE_MS;
            cache.values().removeIf(c -> c.time() < old);
        }, 1, 1, TimeUnit.SECONDS);
        serve();
    }

    static Socket connect(int storePort) throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), storePort);
                s.setTcpNoDelay(true);
                return s;
            } catch (IOException e) {
                if (i > 300) throw new IllegalStateException("no store on port " + storePort, e);
                Thread.sleep(100);
            }
        }
    }

    static void serve() throws IOException {
        long pid = ProcessHandle.current().pid();
        AtomicLong tags = new AtomicLong();
        byte[] buf = new byte[65536];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        while (true) {
            pkt.setLength(buf.length);
            udp.receive(pkt);
            Msg m = Wire.unpack(buf, pkt.getLength());
            if (m == null) continue;
            ByteString id = m.getMessageID();
            SocketAddress from = pkt.getSocketAddress();
            Cached c = cache.putIfAbsent(id, new Cached(null, System.currentTimeMillis()));
            if (c != null) {                     // repeat: resend the cached reply, drop if in flight
                if (c.reply() != null) send(c.reply(), from);
                continue;
            }
            int cmd;
            try { cmd = KVRequest.parseFrom(m.getPayload()).getCommand(); } catch (IOException e) { cmd = -1; }
            switch (cmd) {
                case 6 -> reply(id, from, KVResponse.newBuilder().setErrCode(0).build().toByteString());
                case 7 -> reply(id, from, KVResponse.newBuilder().setErrCode(0).setPid((int) pid).build().toByteString());
                default -> {                     // the store checks keys/values and unknown commands
                    long tag = tags.incrementAndGet();
                    pending.put(tag, new Pending(from, id));
                    frame(tag, m.getPayload());
                }
            }
        }
    }

    static void readReplies(DataInputStream in) {
        try {
            while (true) {
                int n = in.readInt();
                long tag = in.readLong();
                byte[] payload = in.readNBytes(n - 8);
                Pending p = pending.remove(tag);
                if (p != null) reply(p.id(), p.to(), ByteString.copyFrom(payload));
            }
        } catch (IOException e) {
            Runtime.getRuntime().halt(0);        // store gone: the node goes too
        }
    }

    static void reply(ByteString id, SocketAddress to, ByteString payload) throws IOException {
        byte[] r = Wire.pack(id, payload);
        cache.put(id, new Cached(r, System.currentTimeMillis()));
        send(r, to);
    }

    static void send(byte[] r, SocketAddress to) throws IOException {
        udp.send(new DatagramPacket(r, r.length, to));
    }

    static void frame(long tag, ByteString payload) throws IOException {
        synchronized (out) {
            out.writeInt(8 + payload.size());
            out.writeLong(tag);
            payload.writeTo(out);
            out.flush();
        }
    }
}
