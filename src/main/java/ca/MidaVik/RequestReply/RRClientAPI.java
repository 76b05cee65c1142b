/*
 * Wraps one DatagramSocket per instance, aimed at a single server address. sendAndReceive frames
 * the payload with a message ID and a checksum and resends it on each step of the shared timeout
 * sequence. It passes incoming datagrams through matchingPayload until one matches. The instance
 * keeps the ID and the timeout flag of its last call, which callers read with getRequestMessageID
 * and isTimeout to resend the same request under the same ID.
 */
package ca.MidaVik.RequestReply;

import ca.MidaVik.ProtocolBuffers.Message;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.CRC32;

/**
 * UDP request/reply client. Each request carries a unique message ID and a CRC32 checksum over
 * the ID and the payload; it is sent once per entry of the timeout sequence, waiting that many
 * milliseconds for the reply each time, and times out after the last try. A reply with another
 * message ID or a bad checksum is dropped.
 */
public class RRClientAPI {
    /**
     * The largest UDP payload over IPv4; a longer datagram is cut to this buffer and then fails to
     * parse or match.
     */
    private static final int MAX_DATAGRAM_SIZE = 65507;

    /**
     * Static and volatile, so a sequence set by one thread applies to later calls in every thread;
     * the default waits 100 + 200 + 400 + 800 = 1500 ms in all before timing out.
     */
    private static volatile int[] timeoutSequence = {100, 200, 400, 800};

    private final InetAddress address;
    private final int port;
    private final DatagramSocket socket;
    private byte[] requestMessageID;
    private boolean timeout;

    public static void setTimeoutSequence(int[] timeoutMillis) {
        // Cloned, so later edits to the caller's array leave the sequence unchanged; an empty
        // array makes every call time out at once without sending.
        timeoutSequence = timeoutMillis.clone();
    }

    public RRClientAPI(String host, int port) {
        try {
            this.address = InetAddress.getByName(host);
            this.port = port;
            // Bound to a free local port, which newMessageID writes into each ID.
            this.socket = new DatagramSocket();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] sendAndReceive(byte[] payload) {
        return sendAndReceive(payload, newMessageID());
    }

    /**
     * Sends the payload under the given message ID, e.g. to resend an earlier request. Returns the
     * reply payload, or null when every try timed out.
     */
    public byte[] sendAndReceive(byte[] payload, byte[] messageID) {
        // Recorded before sending, so getRequestMessageID gives the ID even when this call times
        // out.
        requestMessageID = messageID;
        timeout = false;
        byte[] request = Message.Msg.newBuilder()
                .setMessageID(ByteString.copyFrom(messageID))
                .setPayload(ByteString.copyFrom(payload))
                .setCheckSum(checksum(messageID, payload))
                .build().toByteArray();
        // One buffer serves every receive; each datagram is copied out to its length before it is
        // parsed.
        byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
        try {
            for (int wait : timeoutSequence) {
                // The same bytes, ID included, go out on every try, so a late reply to an earlier
                // try is still accepted.
                socket.send(new DatagramPacket(request, request.length, address, port));
                long deadline = System.currentTimeMillis() + wait;
                // Each receive waits only for the time left in this try, so stray datagrams cannot
                // stretch it: with a 200 ms step and a wrong packet at 150 ms, the next receive
                // waits 50 ms.
                for (long left = wait; left > 0; left = deadline - System.currentTimeMillis()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // left is at most the step, so the cast fits; the loop ends before left
                    // reaches 0, which setSoTimeout would take as waiting forever.
                    socket.setSoTimeout((int) left);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        // Ends this try only; the outer loop resends with the next wait.
                        break;
                    }
                    // Replies with another ID, a bad checksum or an unparsable body yield null,
                    // and listening goes on.
                    byte[] reply = matchingPayload(Arrays.copyOf(packet.getData(), packet.getLength()), messageID);
                    if (reply != null) {
                        return reply;
                    }
                }
            }
        } catch (IOException e) {
            // A failed send or receive counts as a timeout of this request.
        }
        timeout = true;
        return null;
    }

    public byte[] getRequestMessageID() {
        return requestMessageID;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void close() {
        socket.close();
    }

    /**
     * Recomputes the checksum over the received ID and payload and compares it with the checksum
     * field the datagram carries.
     */
    private static byte[] matchingPayload(byte[] datagram, byte[] messageID) {
        try {
            Message.Msg msg = Message.Msg.parseFrom(datagram);
            byte[] id = msg.getMessageID().toByteArray();
            byte[] payload = msg.getPayload().toByteArray();
            if (Arrays.equals(id, messageID) && msg.getCheckSum() == checksum(id, payload)) {
                return payload;
            }
        } catch (InvalidProtocolBufferException e) {
            // dropped
        }
        return null;
    }

    static long checksum(byte[] messageID, byte[] payload) {
        // ID bytes first, then payload, so swapping them changes the value; getValue returns the
        // unsigned 32-bit CRC in a long.
        CRC32 crc = new CRC32();
        crc.update(messageID);
        crc.update(payload);
        return crc.getValue();
    }

    /**
     * Sixteen bytes: the port cut to its low 16 bits, which still holds every port number, six
     * random bytes and eight bytes of nanoTime.
     */
    private byte[] newMessageID() {
        // local port, random bits and the time: unique per request and per client
        return ByteBuffer.allocate(16)
                .putShort((short) socket.getLocalPort())
                .putShort((short) ThreadLocalRandom.current().nextInt())
                .putInt(ThreadLocalRandom.current().nextInt())
                .putLong(System.nanoTime())
                .array();
    }
}
