// Stand-in for the course's results service, for local runs and tests only.
// POST /login {"Assignment ID","Client Version","Secret"}: 401 unknown secret, 400 not "11"/"2", else 200.
// POST /submit: 401 unknown secret, else 200 and the body is written to the output file.
// Usage: java stubs.ResultsServer [PORT=43111] [SECRETS_FILE=stubs/secrets.txt] [OUT=target/stubs/submitted.json]
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.Set;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class ResultsServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 43111,
                Path.of(args.length > 1 ? args[1] : "stubs/secrets.txt"),
                Path.of(args.length > 2 ? args[2] : "target/stubs/submitted.json"));
    }

    /** Starts serving on 127.0.0.1:port; stop with server.stop(0). */
    public static HttpServer start(int port, Path secretsFile, Path outFile) throws IOException {
        Set<String> secrets = PoPServer.secrets(secretsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/login", ex -> {
            try (ex) {
                JSONObject req = PoPServer.json(ex.getRequestBody().readAllBytes());
                if (req == null) {
                    PoPServer.send(ex, 400, new JSONObject().put("error", "bad request"));
                } else if (!secrets.contains(req.optString("Secret"))) {
                    PoPServer.send(ex, 401, new JSONObject().put("error", "invalid secret"));
                } else if (!"11".equals(String.valueOf(req.opt("Assignment ID")))
                        || !"2".equals(String.valueOf(req.opt("Client Version")))) {
                    PoPServer.send(ex, 400, new JSONObject().put("error", "wrong assignment ID or client version"));
                } else {
                    PoPServer.send(ex, 200, new JSONObject().put("status", "ok"));
                }
            }
        });
        server.createContext("/submit", ex -> {
            try (ex) {
                byte[] body = ex.getRequestBody().readAllBytes();
                JSONObject req = PoPServer.json(body);
                if (req == null) {
                    PoPServer.send(ex, 400, new JSONObject().put("error", "bad request"));
                } else if (!secrets.contains(req.optString("Secret"))) {
                    PoPServer.send(ex, 401, new JSONObject().put("error", "invalid secret"));
                } else {
                    Path parent = outFile.toAbsolutePath().getParent();
                    if (parent != null) Files.createDirectories(parent);
                    Files.write(outFile, body);
                    PoPServer.send(ex, 200, new JSONObject().put("status", "ok"));
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }
}
