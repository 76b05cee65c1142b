/*
 * Mutable holder that KVSClientAPI.parse fills field by field and that send completes with the
 * measured latency.
 */
package ca.MidaVik.KeyValue;

/**
 * Outcome of one key-value request. errorCode is set only for ERROR_KVS; latencyNanos spans from
 * the first send to the reply or the timeout.
 */
public class KVSResponse {
    public KVSResponseStatus status;
    public KVSErrorCode errorCode;
    /**
     * value stays null, and the numbers 0, when no reply was parsed.
     */
    public byte[] value;
    public int version;
    public int pid;
    public int membershipCount;
    public long latencyNanos;

    public KVSResponse(KVSResponseStatus status) {
        this.status = status;
    }
}
