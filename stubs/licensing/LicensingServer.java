/*
 * Stand-in for the licensing and update server that the app's SDK (zalvadex.sdk.ZalvaDexClient)
 * talks to; the real one is outside code. It listens on 127.0.0.1 only, holds no key and issues
 * nothing: every licence request (activation, sync) is refused. Update questions are answered
 * for real from the release it is given when started.
 *
 * Usage: LicensingServer PORT [VERSION_CODE VERSION_NAME optional|mandatory URL [NOTES]]
 */
package licensing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LicensingServer implements AutoCloseable {
    private final HttpServer server;

    /** latestCode 0 means no release is published. */
    public LicensingServer(int port, long latestCode, String name, boolean mandatory, String url,
                           String notes) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/v1/activate", exchange -> answer(exchange, 403,
                "{\"error\":\"本服务器不签发授权\"}"));
        server.createContext("/v1/sync", exchange -> answer(exchange, 403,
                "{\"error\":\"本服务器不签发授权\"}"));
        server.createContext("/v1/update", exchange -> {
            long asked = Long.parseLong(form(exchange).getOrDefault("version", "0"));
            boolean available = latestCode > asked;
            answer(exchange, 200, "{\"available\":" + available
                    + ",\"mandatory\":" + (available && mandatory)
                    + ",\"versionName\":" + quote(available ? name : "")
                    + ",\"notes\":" + quote(available ? notes : "")
                    + ",\"url\":" + quote(available ? url : "") + "}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        LicensingServer server = args.length >= 5
                ? new LicensingServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2],
                        args[3].equals("mandatory"), args[4], args.length > 5 ? args[5] : "")
                : new LicensingServer(Integer.parseInt(args[0]), 0, "", false, "", "");
        System.out.println("licensing stand-in on 127.0.0.1:" + server.port());
    }
}
