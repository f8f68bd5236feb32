/*
 * Stand-in for the map web service that jvrp.util.mapService.FastCostMatrix calls
 * (the solver's "-c http://HOST:PORT/map/distance_matrix"). The real service is not available here.
 *
 * Start (JDK 17, no build needed):   java stubs/MapServiceStub.java 8090
 *
 * POST /map/distance_matrix  body {"locations": [[lat, lon], ...]}
 * answers {"distances": [[...]], "times": [[...]]}: great-circle (haversine) distances in metres
 * and travel times in seconds at a fixed speed, row = from, column = to.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapServiceStub {

    static final double EARTH_RADIUS = 6371000.0;    // metres
    static final double SPEED = 40.0 / 3.6;          // 40 km/h in metres per second
    static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/map/distance_matrix", MapServiceStub::handle);
        server.start();
        System.out.println("Map service stand-in on http://localhost:" + port + "/map/distance_matrix");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int start = body.indexOf("\"locations\"");
        if (!"POST".equals(exchange.getRequestMethod()) || start < 0) {
            reply(exchange, 400, "{\"error\": \"POST {\\\"locations\\\": [[lat, lon], ...]}\"}");
            return;
        }
        List<Double> numbers = new ArrayList<>();
        int end = body.indexOf("]]", start);
        Matcher m = NUMBER.matcher(body.substring(start, end < 0 ? body.length() : end));
        while (m.find()) {
            numbers.add(Double.parseDouble(m.group()));
        }
        int n = numbers.size() / 2;
        StringBuilder distances = new StringBuilder("[");
        StringBuilder times = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            distances.append(i > 0 ? ",[" : "[");
            times.append(i > 0 ? ",[" : "[");
            for (int j = 0; j < n; j++) {
                double d = haversine(numbers.get(2 * i), numbers.get(2 * i + 1), numbers.get(2 * j), numbers.get(2 * j + 1));
                distances.append(j > 0 ? "," : "").append(d);
                times.append(j > 0 ? "," : "").append(d / SPEED);
            }
            distances.append("]");
            times.append("]");
        }
        reply(exchange, 200, "{\"distances\":" + distances + "],\"times\":" + times + "]}");
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
