// Backend stand-in (the real backend is not available here): a small HTTP server on 127.0.0.1 that
// serves the app's endpoints from JSON content files, answering in the app's ApiResponse shape
// ({"data": {...}}), and keeps and prints each subscription and device token it receives.
// Run with: java stubs/backend/Backend.java CONTENT_DIR PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    private static final Pattern SUBSCRIBE = Pattern.compile("/api/v1/programs/(\\d+)/subscribe");

    private static final List<String> received = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Path content = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/api/v1/", exchange -> answer(exchange, content));
        server.start();
        System.out.println("Backend stand-in serving " + content + " on http://127.0.0.1:" + args[1]);
    }

    /** A content endpoint answers with the file named by the path's last part; 404 where there is none. */
    private static void answer(HttpExchange exchange, Path content) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher subscribe = SUBSCRIBE.matcher(path);
        String data = null;
        if (path.equals("/api/v1/devices/token")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            data = keep("token " + query.get("token") + " device " + query.get("device_id") + " os " + query.get("os"));
        } else if (subscribe.matches()) {
            // Only a program that a schedule names can be subscribed to
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (Files.readString(content.resolve("schedules.json")).matches("(?s).*\"program_id\": *" + subscribe.group(1) + "\\b.*")) {
                data = keep("subscription program " + subscribe.group(1) + " device " + body.get("device_id")
                        + " subscribed " + body.get("subscribed"));
            }
        } else {
            Path file = content.resolve(path.substring(path.lastIndexOf('/') + 1) + ".json");
            data = Files.isRegularFile(file) ? Files.readString(file) : null;
        }
        byte[] reply = (data == null ? "{\"error\": \"not found\"}" : "{\"data\": " + data + "}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(data == null ? 404 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static synchronized String keep(String entry) {
        received.add(entry);
        System.out.println("received " + received.size() + ": " + entry);
        return "{}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
        }
        return values;
    }
}
