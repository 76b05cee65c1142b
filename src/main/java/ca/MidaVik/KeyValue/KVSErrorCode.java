/*
 * Maps the numeric error codes of key-value replies to named constants, with ERROR_UNKNOWN
 * standing for any code not listed.
 */
package ca.MidaVik.KeyValue;

public enum KVSErrorCode {
    ERROR_NO_KEY(1),
    ERROR_OUT_OF_SPACE(2),
    ERROR_OVERLOAD(3),
    ERROR_INTERNAL_FAILURE(4),
    ERROR_UNRECOGNIZED_COMMAND(5),
    ERROR_INVALID_KEY(6),
    ERROR_INVALID_VALUE(7),
    ERROR_UNKNOWN(-1);

    public final int code;

    KVSErrorCode(int code) {
        this.code = code;
    }

    public static KVSErrorCode fromCode(int code) {
        // Linear search over the constants; an unlisted code, 0 included, falls through to
        // ERROR_UNKNOWN.
        for (KVSErrorCode e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return ERROR_UNKNOWN;
    }
}
