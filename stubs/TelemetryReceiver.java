/*
 * Stand-in for the telemetry server: listens on 127.0.0.1, takes a POST of a JSON object of at most
 * 8 KiB whose "event" is one of the app's event names and answers 204, printing and keeping the
 * body; anything else gets a 4xx. By hand:  java stubs/TelemetryReceiver.java 8787
 * (then build the app with -Dtelemetry.url=http://127.0.0.1:8787/telemetry). Tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TelemetryReceiver {
    static final int MAX_BODY = 8 * 1024;
    static final Set<String> EVENTS = Set.of("app_started", "app_crash", "download_started", "download_completed",
            "download_failed", "engine_updated", "engine_error", "test_event");
    private static final Pattern EVENT = Pattern.compile("\"event\"\\s*:\\s*\"([a-z_]+)\"");

    /** Bodies accepted so far, oldest first. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private TelemetryReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TelemetryReceiver start(int port) throws IOException {
        return new TelemetryReceiver(port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            byte[] data = exchange.getRequestBody().readNBytes(MAX_BODY + 1);
            String body = new String(data, StandardCharsets.UTF_8).trim();
            Matcher m = EVENT.matcher(body);
            if (data.length > MAX_BODY) {
                status = 413;
            } else if (!body.startsWith("{") || !body.endsWith("}") || !m.find() || !EVENTS.contains(m.group(1))) {
                status = 400;
            } else {
                bodies.add(body);
                System.out.println("telemetry: " + body);
                status = 204;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("telemetry receiver on http://127.0.0.1:" + port + "/telemetry");
    }
}
