/*
 * Checks how the request-reply client filters replies and times its retries, using a loopback UDP
 * socket served by a background thread. For every request it receives, the thread records the
 * message, then sends back a reply under another ID and one with a wrong checksum. When asked to,
 * it also sends a correct reply. The client must skip the two bad replies, or, when no good reply
 * comes, resend under one message ID until its timeouts run out.
 */
package ca.MidaVik.RequestReply;

import ca.MidaVik.ProtocolBuffers.Message.Msg;
import com.google.protobuf.ByteString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** RRClientAPI against a fake UDP server that answers each request with a wrong-ID and a bad-checksum reply. */
class RRClientAPITest {
    /**
     * Holds every request the fake server receives, in arrival order; the timing test drains it to
     * count resends.
     */
    final BlockingQueue<Msg> seen = new LinkedBlockingQueue<>();
    DatagramSocket server;

    @AfterEach
    void stop() {
        server.close();
    }

    /** Starts the fake server; it sends the two bad replies, then the right one when goodReply is set. */
    RRClientAPI fakeServer(boolean goodReply) throws Exception {
        // Port 0 lets the system choose a free port, which the returned client then targets.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // One buffer is reused for every datagram, so only the first getLength() bytes of each
            // are parsed.
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    server.receive(p);
                    Msg m = Msg.parseFrom(ByteString.copyFrom(buf, 0, p.getLength()));
                    seen.add(m);
                    byte[] id = m.getMessageID().toByteArray();
                    byte[] otherId = "another-message!".getBytes();
                    send(p, Msg.newBuilder().setMessageID(ByteString.copyFrom(otherId)).setPayload(ByteString.copyFromUtf8("wrong-id"))
                            .setCheckSum(RRClientAPI.checksum(otherId, "wrong-id".getBytes())).build());
                    send(p, Msg.newBuilder().setMessageID(m.getMessageID()).setPayload(ByteString.copyFromUtf8("bad-crc"))
                            .setCheckSum(RRClientAPI.checksum(id, "bad-crc".getBytes()) + 1).build());
                    if (goodReply) {
                        send(p, Msg.newBuilder().setMessageID(m.getMessageID()).setPayload(ByteString.copyFromUtf8("ok"))
                                .setCheckSum(RRClientAPI.checksum(id, "ok".getBytes())).build());
                    }
                }
            } catch (Exception closed) {
                // socket closed
            }
        });
        // Marked as a daemon so that a thread blocked in receive never keeps the JVM alive;
        // closing the socket in stop also ends the loop through the catch.
        t.setDaemon(true);
        t.start();
        return new RRClientAPI("127.0.0.1", server.getLocalPort());
    }

    void send(DatagramPacket to, Msg m) throws Exception {
        byte[] b = m.toByteArray();
        server.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }

    @Test
    void wrongIdAndBadChecksumRepliesAreDropped() throws Exception {
        RRClientAPI.setTimeoutSequence(new int[] {500});
        RRClientAPI rr = fakeServer(true);
        assertArrayEquals("ok".getBytes(), rr.sendAndReceive("req".getBytes()));
        assertFalse(rr.isTimeout());
        rr.close();
    }

    @Test
    void timeoutSequenceIsFollowedUnderOneMessageId() throws Exception {
        RRClientAPI.setTimeoutSequence(new int[] {50, 100, 150});
        RRClientAPI rr = fakeServer(false);
        long start = System.nanoTime();
        assertNull(rr.sendAndReceive("req".getBytes()));
        long millis = (System.nanoTime() - start) / 1_000_000;
        assertTrue(rr.isTimeout());
        // The waits add up to 50 + 100 + 150 = 300 ms, so about 290 ms is the lower bound, and 600
        // ms would catch an extra retry.
        assertTrue(millis >= 290 && millis < 600, "took " + millis + " ms");
        for (int i = 0; i < 3; i++) {
            Msg copy = seen.poll(1, TimeUnit.SECONDS);
            assertNotNull(copy);
            assertArrayEquals(rr.getRequestMessageID(), copy.getMessageID().toByteArray());
            assertEquals("req", copy.getPayload().toStringUtf8());
        }
        // No fourth copy arrives, so exactly one request went out per entry in the timeout
        // sequence.
        assertNull(seen.poll(100, TimeUnit.MILLISECONDS));
        rr.close();
    }
}
