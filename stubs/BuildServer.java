/*
 * Stand-in for welrilix's HTTPS build server, for runs and tests on this machine. The real
 * protection is out of reach, so this does not protect anything: POST /xGame/build reads the
 * multipart form, checks id and pw against the accounts file (lines "<id> <pw>") and refuses
 * others with 403, and answers a new .apk holding every entry of the uploaded one plus
 * assets/appguard.properties with the options that were sent. Requests that are not a form with
 * a readable .apk get 400. Its certificate is stubs/build-server.p12 (password changeit, names
 * localhost and 127.0.0.1); clients trust it with -Djavax.net.ssl.trustStore=stubs/build-server.p12.
 * Run: java -cp target/test-classes stubs.BuildServer <port> <accounts file>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BuildServer {
    private final Path accounts;
    private final HttpsServer server;
    /** The fields of the last form received, file parts as "filename:size". */
    public volatile Map<String, String> lastForm;

    public BuildServer(int port, Path accounts) throws IOException, GeneralSecurityException {
        this.accounts = accounts;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Paths.get("stubs", "build-server.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/xGame/build", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (type.startsWith("multipart/form-data; boundary=")) {
            // ISO-8859-1 keeps one char per byte, so file bytes survive the split.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf('=') + 1);
            for (String part : text.split(boundary)) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0 || !part.endsWith("\r\n")) continue;
                String headers = part.substring(0, end);
                String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
                byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=\"")) {
                    files.put(name, value);
                    fields.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") + ":" + value.length);
                } else {
                    fields.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
        }
        lastForm = fields;
        if (!files.containsKey("file")) {
            send(exchange, 400, new byte[0]);
            return;
        }
        boolean allowed = false;
        for (String line : Files.readAllLines(accounts)) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2 && account[0].equals(fields.get("id")) && account[1].equals(fields.get("pw"))) allowed = true;
        }
        if (!allowed) {
            send(exchange, 403, new byte[0]);
            return;
        }
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(files.get("file")));
             ZipOutputStream out = new ZipOutputStream(apk)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; entries++) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
            out.putNextEntry(new ZipEntry("assets/appguard.properties"));
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!field.getKey().equals("pw") && !files.containsKey(field.getKey()))
                    out.write((field.getKey() + "=" + field.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        if (entries == 0) {
            send(exchange, 400, new byte[0]);
            return;
        }
        send(exchange, 200, apk.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        BuildServer server = new BuildServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Build stand-in on https://localhost:" + server.port() + "/xGame/build with " + args[1]);
    }
}
