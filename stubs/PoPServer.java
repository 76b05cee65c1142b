// Stand-in for the course's PoP service (runs a shell command on a student's node over SSH),
// for local runs and tests only: it runs the command on this machine with bash -c.
// POST /exec {"secret","node","command"} -> {"success","exitCode","output"}; unknown secret -> 401.
// Usage: java stubs.PoPServer [PORT=43112] [SECRETS_FILE=stubs/secrets.txt]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.json.JSONObject;

public final class PoPServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 43112,
                Path.of(args.length > 1 ? args[1] : "stubs/secrets.txt"));
    }

    /** Starts serving on 127.0.0.1:port; stop with server.stop(0). */
    public static HttpServer start(int port, Path secretsFile) throws IOException {
        Set<String> secrets = secrets(secretsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/exec", ex -> {
            try (ex) {
                JSONObject req = json(ex.getRequestBody().readAllBytes());
                if (req == null || !ex.getRequestMethod().equals("POST")) {
                    send(ex, 400, new JSONObject().put("success", false).put("exitCode", -1).put("output", "bad request"));
                } else if (!secrets.contains(req.optString("secret"))) {
                    send(ex, 401, new JSONObject().put("success", false).put("exitCode", -1).put("output", "invalid secret"));
                } else {
                    send(ex, 200, run(req.optString("command")));
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static JSONObject run(String command) throws IOException {
        File out = File.createTempFile("pop", ".out");
        try {
            Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true)
                    .redirectOutput(out).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            int code;
            if (p.waitFor(20, TimeUnit.SECONDS)) {
                code = p.exitValue();
            } else {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                code = -1;
            }
            String output = Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
            if (code == -1) output += "\n[timed out after 20 s]";
            return new JSONObject().put("success", code == 0).put("exitCode", code).put("output", output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new JSONObject().put("success", false).put("exitCode", -1).put("output", "interrupted");
        } finally {
            out.delete();
        }
    }

    static Set<String> secrets(Path file) throws IOException {
        if (!Files.exists(file)) return Set.of();
        return Files.readAllLines(file).stream().map(String::trim)
                .filter(s -> !s.isEmpty() && !s.startsWith("#")).collect(Collectors.toSet());
    }

    /** The bytes as a JSON object, or null if they are not one. */
    static JSONObject json(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void send(HttpExchange ex, int status, JSONObject reply) throws IOException {
        byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}
