/*
 * Stand-in for the upload server that UploadFileTask posts to (its UPLOAD_URL is an outside
 * address that no machine here reaches). It listens on loopback only, takes
 * POST ...?upload_id=ID, stores the raw request body as DIR/ID, and answers 201 with the JSON
 * object {"upload_id":"ID","bytes":N} computed from that request.
 *
 * Run: java stubs/UploadServer.java PORT DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UploadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String id = query != null && query.startsWith("upload_id=") ? query.substring("upload_id=".length()) : "";
            if (!exchange.getRequestMethod().equals("POST") || !id.matches("[A-Za-z0-9_-]+")) {
                reply(exchange, 400, "{\"error\":\"POST ?upload_id=ID expected\"}");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.write(dir.resolve(id), body);
            System.out.println("stored " + body.length + " bytes as " + dir.resolve(id)
                    + " (Authorization: " + exchange.getRequestHeaders().getFirst("Authorization") + ")");
            reply(exchange, 201, "{\"upload_id\":\"" + id + "\",\"bytes\":" + body.length + "}");
        });
        server.start();
        System.out.println("upload stand-in on http://127.0.0.1:" + port + "/ storing into " + dir.toAbsolutePath());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
