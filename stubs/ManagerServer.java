/*
 * Stand-in for the redirector's manager server, for runs and tests on this machine. It is not the
 * real service. Accounts and authenticated devices come from a plain data file, re-read on every
 * request:
 *   account <id> <password> <gamekey>[,<gamekey>...]
 *   device <uuid>
 * POST /login (userid, password, uuid, model) opens a session and sets its SESSION cookie;
 * /state (uuid, model) answers the device's auth and switch states and the account's game keys;
 * /switch (uuid, model, switch) sets the switch of an authenticated device; /logout ends the
 * session. Replies are HttpBinResponse JSON: status 200 on success, 401 or 403 on a refusal.
 * Run: java -cp target/test-classes stubs.ManagerServer <port> <data file>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ManagerServer {
    private final Path data;
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> switches = new ConcurrentHashMap<>();
    public final List<String> requests = new ArrayList<>();

    public ManagerServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path);
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? null : cookie.replaceAll(".*SESSION=([^;]*).*", "$1");
        String account = session == null ? null : sessions.get(session);
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim().split("\\s+"));
        }
        String body;
        switch (path) {
            case "/login":
                body = reply(401, 0, 0, null);
                for (String[] line : lines) {
                    if (line[0].equals("account") && line[1].equals(form.get("userid")) && line[2].equals(form.get("password"))) {
                        session = UUID.randomUUID().toString();
                        sessions.put(session, line[1]);
                        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                        body = reply(200, 0, 0, null);
                    }
                }
                break;
            case "/state":
            case "/switch":
                String uuid = form.get("uuid");
                boolean authenticated = false;
                String keys = null;
                for (String[] line : lines) {
                    if (line[0].equals("device") && line[1].equals(uuid)) authenticated = true;
                    if (line[0].equals("account") && line[1].equals(account)) keys = line.length > 3 ? line[3] : "";
                }
                if (keys == null) {
                    body = reply(401, 0, 0, null);
                } else if (path.equals("/switch") && !authenticated) {
                    body = reply(403, 0, switches.getOrDefault(uuid, 0), null);
                } else {
                    if (path.equals("/switch")) switches.put(uuid, Integer.parseInt(form.get("switch")));
                    body = reply(200, authenticated ? 1 : 0, switches.getOrDefault(uuid, 0), keys);
                }
                break;
            case "/logout":
                body = reply(session != null && sessions.remove(session) != null ? 200 : 401, 0, 0, null);
                break;
            default:
                body = reply(404, 0, 0, null);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String reply(int status, int auth, int switchState, String keys) {
        StringBuilder games = new StringBuilder();
        if (keys != null) {
            for (String key : keys.split(",")) {
                if (key.isEmpty()) continue;
                if (games.length() > 0) games.append(',');
                games.append("{\"gamekey\":\"").append(key).append("\"}");
            }
        }
        return "{\"status\":" + status + ",\"deviceAuthState\":" + auth + ",\"switchState\":" + switchState
                + ",\"games\":[" + games + "]}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        ManagerServer server = new ManagerServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Manager stand-in on http://127.0.0.1:" + server.port() + "/ with " + args[1]);
    }
}
