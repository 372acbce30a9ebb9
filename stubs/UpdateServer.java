/*
 * Stand-in for the update server, for tries and tests on this machine. It serves one real APK at
 * /update.apk (a Range request gets 206 from that byte on) and, at /update.json, the manifest the
 * app reads, built from that file and the arguments. A manifest request that comes again within
 * the given interval is answered 429 with Retry-After.
 *
 *   java stubs/UpdateServer.java <port> <apk> <package> <version code> <version name> <notes> <interval s>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public final class UpdateServer {
    public final HttpServer server;
    public final Path apk;
    public final String manifest;
    public final long intervalMillis;
    public long lastManifest = Long.MIN_VALUE / 2;

    public UpdateServer(int port, Path apk, String pkg, long code, String name, String notes, long intervalSeconds)
            throws Exception {
        this.apk = apk;
        this.intervalMillis = intervalSeconds * 1000;
        byte[] bytes = Files.readAllBytes(apk);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        manifest = "{\"version_code\":" + code + ",\"version_name\":" + quote(name) + ",\"size\":" + bytes.length
                + ",\"sha256\":\"" + sha + "\",\"notes\":" + quote(notes) + ",\"package_name\":" + quote(pkg) + "}";
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/update.json", this::manifest);
        server.createContext("/update.apk", this::apk);
        server.start();
    }

    public static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public synchronized void manifest(HttpExchange exchange) throws IOException {
        long now = System.currentTimeMillis();
        long wait = lastManifest + intervalMillis - now;
        if (wait > 0) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf((wait + 999) / 1000));
            send(exchange, 429, new byte[0]);
            return;
        }
        lastManifest = now;
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8));
    }

    public void apk(HttpExchange exchange) throws IOException {
        byte[] bytes = Files.readAllBytes(apk);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from == 0 || from >= bytes.length) {
            send(exchange, 200, bytes);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        byte[] rest = new byte[bytes.length - from];
        System.arraycopy(bytes, from, rest, 0, rest.length);
        send(exchange, 206, rest);
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateServer stub = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2],
                Long.parseLong(args[3]), args[4], args[5], Long.parseLong(args[6]));
        System.out.println("Update server on http://localhost:" + stub.server.getAddress().getPort() + "/update.json");
    }
}
