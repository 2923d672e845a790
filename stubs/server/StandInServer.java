/*
 * Stand-in for the app's own server (https://app.primary-api.example/www/api/ and its backup
 * https://app.backup-api.example/www/api/), which cannot be had. It serves, on the loopback
 * address, the two calls of com.telrinor.web.CalendarAPI from the data file stubs/server/data.json:
 *   GET /www/api/events/gba?alias=<country>  the country's holidays (list of EventGsonModel)
 *   GET /www/api/ad-mob/app?id=<country>     the country's ad settings (AdPrefsGsonModel)
 * An unknown country, or any other path, gets 404. The data file's "pages" are served as HTML at
 * their path, so a link to one can be shared to the app as a note.
 *
 * Start: java -cp <gson jar> stubs/server/StandInServer.java [port, default 8089] [data file]
 * Point the app at it with the preferences apiBaseUrl / apiBackupUrl (CustomizationHelper), e.g.
 * http://127.0.0.1:8089/www/api/ . Tests start it in-process with start(0, data) and read the port
 * from getAddress().
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StandInServer {

    /** The path of the base URL the app's code gives. */
    public static final String API_PATH = "/www/api/";

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        HttpServer server = start(port, data);
        System.out.println("Stand-in server at http://127.0.0.1:" + server.getAddress().getPort()
                + API_PATH + " serving " + data.toAbsolutePath());
    }

    /**
     * Starts the server on the loopback address (port 0 picks a free port). The data file is read
     * on every request, so edits show at once. Stop it with stop(0).
     */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, data));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        int status = 500;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject root = JsonParser.parseString(
                    new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();

            if (!"GET".equals(exchange.getRequestMethod())) {
                status = send(exchange, 405, "text/plain", "Only GET is served");
            } else if (path.equals(API_PATH + "events/gba")) {
                status = sendCountryPart(exchange, root, query.get("alias"), "holidays");
            } else if (path.equals(API_PATH + "ad-mob/app")) {
                status = sendCountryPart(exchange, root, query.get("id"), "adPrefs");
            } else if (root.has("pages") && root.getAsJsonObject("pages").has(path)) {
                status = send(exchange, 200, "text/html",
                        root.getAsJsonObject("pages").get(path).getAsString());
            } else {
                status = send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = send(exchange, 500, "text/plain", "Stand-in server error: " + e);
        } finally {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + status);
            exchange.close();
        }
    }

    /** Sends the named part of a country's entry; the code is matched as sent, then upper-cased. */
    private static int sendCountryPart(HttpExchange exchange, JsonObject root, String country,
                                       String part) throws IOException {
        JsonObject countries = root.getAsJsonObject("countries");
        JsonElement entry = null;
        if (country != null && countries != null) {
            entry = countries.has(country) ? countries.get(country)
                    : countries.get(country.toUpperCase(Locale.ROOT));
        }
        if (entry == null || !entry.getAsJsonObject().has(part)) {
            return send(exchange, 404, "text/plain", "Unknown country: " + country);
        }
        return send(exchange, 200, "application/json", entry.getAsJsonObject().get(part).toString());
    }

    private static int send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }
}
