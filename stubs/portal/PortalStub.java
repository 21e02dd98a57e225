/*
 * Stand-in for the fitness portal that the JRF app wraps (the real one can't be had here).
 * It serves the maintenance file (main), the JSON API (api/login, api/logout, api/getprofile) with
 * cookie sessions, and small web pages, for the users and menus in users.txt beside this file.
 * Run from the project root: java stubs/portal/PortalStub.java [port]   (8080, the app's live_url)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class PortalStub {
    private static final String SESSION = "JRFSESSION";

    public final String base;
    private final HttpServer server;
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, String> pages = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        PortalStub portal = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get("stubs/portal/users.txt"));
        System.out.println("Portal stand-in at " + portal.base);
    }

    /** Starts the portal on localhost; port 0 takes a free one. */
    public PortalStub(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] user = line.split("\\|", -1);
                users.put(user[0], user);
                for (String item : user[4].split(",")) {
                    pages.put(item.split("=")[1], item.split("=")[0]);
                }
            }
        }
        pages.put("login", "Login");
        pages.put("register", "Register");
        pages.put("forgot-password", "Forgot password");
        pages.put("edit-account", "Edit account");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String token = match("(?:^|;\\s*)" + SESSION + "=([^;]*)", exchange.getRequestHeaders().getFirst("Cookie"));
        String[] user = token == null ? null : users.get(sessions.get(token));
        if (path.equals("main")) {
            send(exchange, 200, "{\"urls\": {\"web_login\": " + q(base + "page/login") + ", \"register\": "
                    + q(base + "page/register") + ", \"forgot_password\": " + q(base + "page/forgot-password")
                    + ", \"edit_account\": " + q(base + "page/edit-account") + "}, \"apis\": {\"login\": "
                    + q(base + "api/login") + ", \"logout\": " + q(base + "api/logout") + ", \"getprofile\": "
                    + q(base + "api/getprofile") + "}, \"authenticated\": " + (user != null) + "}");
        } else if (path.equals("api/login") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] match = users.get(field("email", body));
            boolean success = match != null && match[1].equals(field("password", body));
            if (success) {
                String newToken = UUID.randomUUID().toString();
                sessions.put(newToken, match[0]);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + newToken + "; Path=/");
            }
            send(exchange, 200, "{\"success\": " + success + "}");
        } else if (path.equals("api/logout")) {
            if (token != null) {
                sessions.remove(token);
            }
            send(exchange, 200, "{\"success\": true}");
        } else if (path.equals("api/getprofile")) {
            if (user == null) {
                send(exchange, 401, "{\"error\": \"not signed in\"}");
                return;
            }
            StringBuilder menu = new StringBuilder();
            for (String item : user[4].split(",")) {
                String page = item.split("=")[1];
                menu.append(menu.length() == 0 ? "" : ", ").append("{\"title\": ").append(q(item.split("=")[0]))
                        .append(", \"image\": \"\", \"url\": ")
                        .append(q(page.equals("notifications") ? page : base + "page/" + page)).append("}");
            }
            send(exchange, 200, "{\"name\": " + q(user[2]) + ", \"avatar\": "
                    + q(user[3].isEmpty() ? "" : base + user[3]) + ", \"menu_urls\": [" + menu + "]}");
        } else if (path.equals("avatar.png")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
        } else if (path.startsWith("page/") && pages.containsKey(path.substring(5))) {
            String title = pages.get(path.substring(5));
            reply(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "{\"error\": \"not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A string field of a flat JSON object. */
    private static String field(String name, String json) {
        String value = match("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", json);
        return value == null ? null : value.replaceAll("\\\\(.)", "$1");
    }

    private static String match(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
