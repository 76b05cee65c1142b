// Stand-in helper for the course's KVS wire format (Msg envelope with CRC32), for local runs and tests only.
package stubs;

import ca.MidaVik.ProtocolBuffers.Message.Msg;
import com.google.protobuf.ByteString;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

final class Wire {
    private Wire() {}

    /** CRC32 over the message ID bytes followed by the payload bytes. */
    static long checksum(ByteString id, ByteString payload) {
        CRC32 crc = new CRC32();
        crc.update(id.asReadOnlyByteBuffer());
        crc.update(payload.asReadOnlyByteBuffer());
        return crc.getValue();
    }

    static byte[] pack(ByteString id, ByteString payload) {
        return Msg.newBuilder().setMessageID(id).setPayload(payload)
                .setCheckSum(checksum(id, payload)).build().toByteArray();
    }

    /** The envelope, or null if it does not parse or its checksum is wrong. */
    static Msg unpack(byte[] buf, int len) {
        try {
            Msg m = Msg.parseFrom(ByteBuffer.wrap(buf, 0, len));
            return m.getCheckSum() == checksum(m.getMessageID(), m.getPayload()) ? m : null;
        } catch (Exception e) {
            return null;
        }
    }
}
