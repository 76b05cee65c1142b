/*
 * Immutable result of one PoP command; toString gives "SUCCESS: output" or "FAILED (code):
 * output".
 */
package ca.MidaVik.PoPRequestReply;

/**
 * The PoP service's answer: whether the command ran and exited with status 0, and its output.
 */
public class PoPReply {
    public final boolean success;
    public final int exitCode;
    public final String output;

    public PoPReply(boolean success, int exitCode, String output) {
        this.success = success;
        this.exitCode = exitCode;
        this.output = output;
    }

    @Override
    public String toString() {
        // Failed replies that PoPClientAPI builds for its own request errors show -1 as the code.
        return (success ? "SUCCESS" : "FAILED (" + exitCode + ")") + ": " + output;
    }
}
