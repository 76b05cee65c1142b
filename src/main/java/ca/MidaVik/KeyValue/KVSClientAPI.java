/*
 * Builds key-value requests as protocol buffer messages and sends each one to a node picked at
 * random from the given list. Every public command goes through send, which times the exchange
 * over a fresh RRClientAPI and hands the raw reply to parse. A missing reply becomes TIMEOUT, an
 * unparsable one INVALID_RESPONSE, and otherwise the reply's fields are copied into a KVSResponse.
 * Integer keys and values are written as four big-endian bytes by intToByte, and byteToInt reads
 * them back.
 */
package ca.MidaVik.KeyValue;

import ca.MidaVik.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.MidaVik.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Utilities.ServerNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Key-value commands over RRClientAPI; each call goes to a node picked at random from the list.
 */
public class KVSClientAPI {
    /**
     * Command numbers sent in the request's command field; testAtMostOnceRepeat builds raw
     * requests from PUT, GET and REM directly, so these values are shared beyond this class.
     */
    public static final int PUT = 1;
    public static final int GET = 2;
    public static final int REM = 3;
    public static final int SHUTDOWN = 4;
    public static final int WIPEOUT = 5;
    public static final int IS_ALIVE = 6;
    public static final int GET_PID = 7;
    public static final int GET_MEMBERSHIP_COUNT = 8;
    /** A command no server knows. */
    public static final int INVALID_COMMAND = 99;

    public static KVSResponse put(List<ServerNode> nodes, byte[] key, byte[] value) {
        // Sends version 0, for callers that do not track versions.
        return put(nodes, key, value, 0);
    }

    public static KVSResponse put(List<ServerNode> nodes, byte[] key, byte[] value, int version) {
        // ByteString.copyFrom copies the arrays when the builder is set, so later changes to the
        // caller's key or value do not alter this request.
        return send(nodes, KVRequest.newBuilder().setCommand(PUT).setKey(ByteString.copyFrom(key))
                .setValue(ByteString.copyFrom(value)).setVersion(version));
    }

    public static KVSResponse put(List<ServerNode> nodes, int key, int value) {
        // Example: put(nodes, 5, 7) sends key bytes 00 00 00 05 and value bytes 00 00 00 07.
        return put(nodes, intToByte(key), intToByte(value));
    }

    public static KVSResponse get(List<ServerNode> nodes, byte[] key) {
        return send(nodes, KVRequest.newBuilder().setCommand(GET).setKey(ByteString.copyFrom(key)));
    }

    public static KVSResponse get(List<ServerNode> nodes, int key) {
        return get(nodes, intToByte(key));
    }

    public static KVSResponse remove(List<ServerNode> nodes, byte[] key) {
        return send(nodes, KVRequest.newBuilder().setCommand(REM).setKey(ByteString.copyFrom(key)));
    }

    public static KVSResponse remove(List<ServerNode> nodes, int key) {
        return remove(nodes, intToByte(key));
    }

    public static KVSResponse shutdown(List<ServerNode> nodes) {
        return send(nodes, KVRequest.newBuilder().setCommand(SHUTDOWN));
    }

    public static KVSResponse wipeout(List<ServerNode> nodes) {
        return send(nodes, KVRequest.newBuilder().setCommand(WIPEOUT));
    }

    public static KVSResponse isAlive(List<ServerNode> nodes) {
        return send(nodes, KVRequest.newBuilder().setCommand(IS_ALIVE));
    }

    public static KVSResponse getPID(List<ServerNode> nodes) {
        return send(nodes, KVRequest.newBuilder().setCommand(GET_PID));
    }

    public static KVSResponse getMembershipCount(List<ServerNode> nodes) {
        return send(nodes, KVRequest.newBuilder().setCommand(GET_MEMBERSHIP_COUNT));
    }

    public static KVSResponse invalid(List<ServerNode> nodes) {
        return send(nodes, KVRequest.newBuilder().setCommand(INVALID_COMMAND));
    }

    public static byte[] intToByte(int i) {
        // Always four bytes in ByteBuffer's default big-endian order, e.g. 258 becomes 00 00 01
        // 02.
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    /** The first four bytes as a big-endian int; a shorter array gives 0. */
    public static int byteToInt(byte[] b) {
        // Bytes past the fourth are ignored, so a generateData2019 value reads back as its leading
        // counter.
        return b == null || b.length < 4 ? 0 : ByteBuffer.wrap(b).getInt();
    }

    private static KVSResponse send(List<ServerNode> nodes, KVRequest.Builder request) {
        // Uniform pick among the nodes; an empty list makes nextInt throw
        // IllegalArgumentException.
        ServerNode node = nodes.get(ThreadLocalRandom.current().nextInt(nodes.size()));
        // A new client, and so a new UDP socket and a new message ID, for every call; nothing here
        // resends under an earlier ID.
        RRClientAPI client = new RRClientAPI(node.getHostName(), node.getPortNumber());
        // The span covers every retry inside sendAndReceive: with the default sequence, a reply on
        // the third try includes the 100 and 200 ms waits of the first two.
        long startNanos = System.nanoTime();
        byte[] reply = client.sendAndReceive(request.build().toByteArray());
        long latency = System.nanoTime() - startNanos;
        // Closing before parsing is possible because the reply bytes were already copied out of
        // the socket's buffer.
        client.close();
        KVSResponse response = parse(reply);
        // Set after parse, so timeouts and unparsable replies carry their latency too.
        response.latencyNanos = latency;
        return response;
    }

    private static KVSResponse parse(byte[] reply) {
        // sendAndReceive returns null only after every try timed out or a socket call failed.
        if (reply == null) {
            return new KVSResponse(KVSResponseStatus.TIMEOUT);
        }
        KVResponse kv;
        try {
            kv = KVResponse.parseFrom(reply);
        } catch (InvalidProtocolBufferException e) {
            return new KVSResponse(KVSResponseStatus.INVALID_RESPONSE);
        }
        // Any nonzero code is an error; a code missing from KVSErrorCode maps to ERROR_UNKNOWN.
        KVSResponse response = new KVSResponse(kv.getErrCode() == 0 ? KVSResponseStatus.SUCCESS : KVSResponseStatus.ERROR_KVS);
        if (kv.getErrCode() != 0) {
            response.errorCode = KVSErrorCode.fromCode(kv.getErrCode());
        }
        // Copied even for error replies; a field the reply leaves unset reads as its protocol
        // buffer default.
        response.value = kv.getValue().toByteArray();
        response.version = kv.getVersion();
        response.pid = kv.getPid();
        response.membershipCount = kv.getMembershipCount();
        return response;
    }
}
