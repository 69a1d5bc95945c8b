// Stand-in for the tracking web service (login2.php and the vehicle icons), which can't be had here. It checks
// users against its own accounts and answers from its own recorded fixes, all read anew on each request from
// the folder named by the system property tracking.data (default stubs/tracking-server/data). It serves on
// 127.0.0.1:80; a hosts file (stubs/hosts, set with -Djdk.net.hosts.file) points tracking.example here.
// Start it by itself: java stubs/tracking-server/src/stub/tracking/TrackingServer.java
package stub.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {
    public static final String HOST = "tracking.example";

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Tracking stand-in on http://127.0.0.1:80, data in " + dataFolder().toAbsolutePath());
    }

    /** Starts serving, unless this process serves already. */
    public static void start() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/appA/login2.php", TrackingServer::login);
        server.createContext("/cliente/iconos/", TrackingServer::icon);
        server.start();
    }

    static Path dataFolder() {
        return Paths.get(System.getProperty("tracking.data", "stubs/tracking-server/data"));
    }

    /** The lines of a data file, split at ';', without comments. */
    static List<String[]> read(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataFolder().resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split(";", -1));
        }
        return rows;
    }

    static void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        List<String> gpsIDs = null;
        for (String[] account : read("cuentas.txt")) {
            if (account[0].equals(query.get("user")) && account[1].equals(query.get("pass")))
                gpsIDs = Arrays.asList(account[2].split(","));
        }
        String body;
        if (gpsIDs == null) {
            body = "{\"islogin\":0}";
        } else if (query.containsKey("ruta")) {
            body = route(gpsIDs, query.get("ruta"), Integer.parseInt(query.getOrDefault("vertices", "100")));
        } else {
            body = fleet(gpsIDs);
        }
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Each vehicle of the account at its latest fix. */
    static String fleet(List<String> gpsIDs) throws IOException {
        Map<String, String[]> latest = new HashMap<>();
        for (String[] fix : read("posiciones.txt"))
            latest.put(fix[0], fix);
        StringBuilder json = new StringBuilder("{\"islogin\":1,\"flota\":[");
        for (String[] vehicle : read("vehiculos.txt")) {
            String[] fix = latest.get(vehicle[0]);
            if (!gpsIDs.contains(vehicle[0]) || fix == null)
                continue;
            if (json.charAt(json.length() - 1) == '}')
                json.append(',');
            json.append("{\"gpsid\":").append(vehicle[0])
                    .append(",\"gpsname\":").append(quote(vehicle[1]))
                    .append(",\"lat\":").append(fix[1]).append(",\"long\":").append(fix[2])
                    .append(",\"date\":").append(quote(fix[3])).append(",\"time\":").append(quote(fix[4]))
                    .append(",\"pdi_origen\":").append(quote(fix[5])).append(",\"pdi_destino\":").append(quote(fix[6]))
                    .append(",\"text\":").append(quote(fix[7])).append(",\"smstext\":").append(quote(fix[8]))
                    .append(",\"img\":").append(quote(HOST + "/cliente/iconos/" + vehicle[2] + ".png")).append('}');
        }
        return json.append("]}").toString();
    }

    /** The vehicle's last fixes, newest first, if it belongs to the account. */
    static String route(List<String> gpsIDs, String gpsID, int vertices) throws IOException {
        List<String> points = new ArrayList<>();
        for (String[] fix : read("posiciones.txt")) {
            if (fix[0].equals(gpsID) && gpsIDs.contains(gpsID))
                points.add(0, "{\"lat\":" + fix[1] + ",\"long\":" + fix[2] + "}");
        }
        return "{\"islogin\":1,\"gpsid\":" + gpsID + ",\"gpsruta\":["
                + String.join(",", points.subList(0, Math.min(vertices, points.size()))) + "]}";
    }

    static void icon(HttpExchange exchange) throws IOException {
        Path file = dataFolder().resolve("iconos").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file))
            send(exchange, 200, Files.readAllBytes(file));
        else
            send(exchange, 404, new byte[0]);
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < ' ')
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
