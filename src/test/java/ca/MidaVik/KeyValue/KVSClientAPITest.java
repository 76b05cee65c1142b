/*
 * Exercises the key-value client against a three-node local cluster, writing through one node and
 * reading through another. The cluster is started once for the class and closed afterwards, with a
 * short retry schedule set before any request. The second test bypasses the client API and sends
 * raw request-reply messages, to check that a reused message ID gets the cached reply instead of
 * running the command again.
 */
package ca.MidaVik.KeyValue;

import ca.MidaVik.ProtocolBuffers.KeyValueRequest.KVRequest;
import ca.MidaVik.ProtocolBuffers.KeyValueResponse.KVResponse;
import ca.MidaVik.RequestReply.RRClientAPI;
import ca.MidaVik.Utilities.ServerNode;
import com.google.protobuf.ByteString;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Cluster;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** KVSClientAPI against 3 stand-in nodes (127.0.0.1:43500..) sharing one store. */
class KVSClientAPITest {
    static Cluster cluster;

    @BeforeAll
    static void start() throws Exception {
        // The timeout sequence is set statically, so it applies to every RRClientAPI created
        // afterwards, including the one built in the cache test.
        RRClientAPI.setTimeoutSequence(new int[] {100, 200});
        cluster = Cluster.start(3, 43500);
    }

    @AfterAll
    static void stop() {
        cluster.close();
    }

    /**
     * Wraps one node as a single-element list, the form the client calls take, so each call
     * reaches a chosen node.
     */
    static List<ServerNode> node(int i) {
        return List.of(new ServerNode("127.0.0.1", 43500 + i));
    }

    @Test
    void putGetRemoveWithVersions() {
        byte[] key = "kvs-api-key".getBytes();
        assertEquals(KVSResponseStatus.SUCCESS, KVSClientAPI.put(node(0), key, new byte[] {1, 2}, 5).status);
        KVSResponse got = KVSClientAPI.get(node(1), key);
        assertEquals(KVSResponseStatus.SUCCESS, got.status);
        assertArrayEquals(new byte[] {1, 2}, got.value);
        assertEquals(5, got.version);
        // The second put raises the version from 5 to 6, and a read through a third node must
        // already see it.
        assertEquals(KVSResponseStatus.SUCCESS, KVSClientAPI.put(node(1), key, new byte[] {3}, 6).status);
        assertEquals(6, KVSClientAPI.get(node(2), key).version);
        assertEquals(KVSResponseStatus.SUCCESS, KVSClientAPI.remove(node(2), key).status);
        KVSResponse gone = KVSClientAPI.get(node(0), key);
        assertEquals(KVSResponseStatus.ERROR_KVS, gone.status);
        assertEquals(KVSErrorCode.ERROR_NO_KEY, gone.errorCode);
    }

    @Test
    void resendUnderSameIdIsAnsweredFromCache() throws Exception {
        ByteString key = ByteString.copyFromUtf8("kvs-api-cached");
        KVSClientAPI.put(node(0), key.toByteArray(), new byte[] {1});
        byte[] rem = KVRequest.newBuilder().setCommand(KVSClientAPI.REM).setKey(key).build().toByteArray();
        // The same ID is used on the next two sends, so the second send is a resend of the first.
        byte[] id = "same-message-id!".getBytes();
        RRClientAPI rr = new RRClientAPI("127.0.0.1", 43500);
        try {
            assertEquals(0, KVResponse.parseFrom(rr.sendAndReceive(rem, id)).getErrCode());
            assertEquals(0, KVResponse.parseFrom(rr.sendAndReceive(rem, id)).getErrCode());  // not no-key
            assertEquals(1, KVResponse.parseFrom(rr.sendAndReceive(rem)).getErrCode());      // new ID: runs again
        } finally {
            rr.close();
        }
    }
}
