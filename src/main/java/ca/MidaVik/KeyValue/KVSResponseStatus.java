/*
 * Outcome classes of one key-value request, as KVSClientAPI.parse assigns them.
 */
package ca.MidaVik.KeyValue;

public enum KVSResponseStatus {
    SUCCESS,
    ERROR_KVS,          // the server answered with an error code
    TIMEOUT,            // no valid reply after the last try
    INVALID_RESPONSE    // a reply that is not a key-value response
}
