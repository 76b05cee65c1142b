/*
 * Posts a JSON object holding the secret, node and command to the PoP service's /exec endpoint and
 * turns its JSON answer into a PoPReply. kill and checkSSHCommand are built on execNewCommand.
 * execNewCommand never throws: an HTTP error status or any exception becomes a failed reply with
 * exit code -1, and its output explains why.
 */
package ca.MidaVik.PoPRequestReply;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Client of the PoP service, which runs a command on a server node over SSH for the owner of a
 * secret code. The service's host:port comes from the system property "pop.server".
 */
public class PoPClientAPI {
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    public static final String POP_SERVER = System.getProperty("pop.server", "127.0.0.1:43112");
    /**
     * Connect and read each get their own limit of this many milliseconds.
     */
    private static final int TIMEOUT_MS = 60000;
    private static final String SSH_CHECK_OUTPUT = "ssh-ok";

    public static PoPReply kill(String node, String secret, int pid) {
        return execNewCommand(node, secret, "kill -9 " + pid);
    }

    public static PoPReply checkSSHCommand(String node, String secret) {
        PoPReply reply = execNewCommand(node, secret, "echo " + SSH_CHECK_OUTPUT);
        // The output must be exactly the echoed word once the trailing newline is trimmed; any
        // extra output fails the check even when the command exited with 0.
        boolean reached = reply.success && reply.output.trim().equals(SSH_CHECK_OUTPUT);
        // Keeps the exit code and output so the caller can print why the check failed.
        return new PoPReply(reached, reply.exitCode, reply.output);
    }

    /** Runs the command on the node; a failed request gives an unsuccessful reply with exit code -1. */
    public static PoPReply execNewCommand(String node, String secret, String command) {
        try {
            JSONObject request = new JSONObject();
            request.put("secret", secret);
            request.put("node", node);
            request.put("command", command);

            HttpURLConnection conn = (HttpURLConnection) URI.create("http://" + POP_SERVER + "/exec").toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // A non-200 body comes from the error stream, which may be null; the body is then
            // empty.
            try (InputStream is = code == 200 ? conn.getInputStream() : conn.getErrorStream()) {
                String body = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
                if (code != 200) {
                    // An error status counts as a failed reply, whatever the body says.
                    return new PoPReply(false, -1, "PoP service answered HTTP " + code + " " + body);
                }
                JSONObject reply = new JSONObject(body);
                // A body lacking one of these keys throws JSONException, which the outer catch
                // turns into a failed reply.
                return new PoPReply(reply.getBoolean("success"), reply.getInt("exitCode"), reply.getString("output"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return new PoPReply(false, -1, "PoP request failed: " + e);
        }
    }
}
