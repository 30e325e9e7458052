// Stand-in for the app's server, which can't be had here (see README). It answers the two addresses the
// app posts to, from their form parameters, and keeps its terminals and referrals while it runs.
// Start: java stubs/server/AppServer.java 8080 (port 0 takes a free one), then run the app with
// -Dapp.server=http://127.0.0.1:8080/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    private final Map<String, String> terminals = new HashMap<>();
    private final Map<String, List<String>> referrals = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static HttpServer start(int port) throws IOException {
        AppServer app = new AppServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/business_terminal_sync_boda.php", exchange -> app.answer(exchange, true));
        server.createContext("/android/client_refer_process.php", exchange -> app.answer(exchange, false));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("AppServer on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort() + "/");
    }

    private synchronized void answer(HttpExchange exchange, boolean syncTerminal) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        byte[] body = (syncTerminal ? syncTerminal(form) : referClient(form)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String syncTerminal(Map<String, String> form) {
        String mobile = form.getOrDefault("user_mobile", "").trim(), key = form.get("terminal_key");
        if (mobile.isEmpty()) {
            return error("Enter your mobile number");
        }
        if (key == null) {
            key = terminals.computeIfAbsent(mobile, m -> String.format("%08x", random.nextInt()));
            return "{\"error\":false,\"terminalkey\":" + quote(key) + ",\"ok_mess\":" + quote("Your dandia key for " + mobile + " is " + key) + "}";
        }
        return key.equals(terminals.get(mobile)) ? ok("Terminal " + mobile + " is confirmed") : error("Mobile and key don't match");
    }

    private String referClient(Map<String, String> form) {
        String mobile = form.getOrDefault("user_mobile", ""), key = form.get("terminal_key"), ref = form.getOrDefault("ref_mobile", "");
        if (key == null || !key.equals(terminals.get(mobile))) {
            return error("Get a dandia key before inviting friends");
        }
        List<String> invited = referrals.computeIfAbsent(mobile, m -> new ArrayList<>());
        invited.add(ref);
        return ok(ref + " is invited to dandia (" + invited.size() + " invited so far)");
    }

    private static String ok(String message) {
        return "{\"error\":false,\"ok_mess\":" + quote(message) + "}";
    }

    private static String error(String message) {
        return "{\"error\":true,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
