/*
 * Stand-in for the Square Payments API, which cannot be reached here. Serves GET /v2/payments on
 * 127.0.0.1:PORT (first argument, default 8091) from the payments in the JSON file named by the
 * second argument (default square-payments.json beside it): filtered by begin_time/end_time
 * (created_at, [begin, end)) and location_id, paged by limit with a cursor. A request without a
 * bearer token is answered 401. Run with the project's jar on the class path.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SquareStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path data = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("user.dir"), "stubs", "square-payments.json");
        JsonNode payments = MAPPER.readTree(data.toFile()).path("payments");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/payments", exchange -> {
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                    send(exchange, 401, Map.of("errors", List.of(Map.of("category", "AUTHENTICATION_ERROR", "code", "UNAUTHORIZED"))));
                    return;
                }
                Map<String, String> q = query(exchange);
                OffsetDateTime begin = OffsetDateTime.parse(q.get("begin_time"));
                OffsetDateTime end = OffsetDateTime.parse(q.get("end_time"));
                int limit = Math.min(Integer.parseInt(q.getOrDefault("limit", "100")), 100);
                int start = Integer.parseInt(q.getOrDefault("cursor", "0"));
                List<JsonNode> matching = new ArrayList<>();
                for (JsonNode p : payments) {
                    OffsetDateTime created = OffsetDateTime.parse(p.path("created_at").asText());
                    boolean inLocation = q.get("location_id") == null || q.get("location_id").equals(p.path("location_id").asText());
                    if (!created.isBefore(begin) && created.isBefore(end) && inLocation) matching.add(p);
                }
                // One page holds at most two payments, so a caller must follow the cursor.
                int stop = Math.min(matching.size(), start + Math.min(limit, 2));
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("payments", matching.subList(Math.min(start, stop), stop));
                if (stop < matching.size()) body.put("cursor", String.valueOf(stop));
                send(exchange, 200, body);
            } catch (RuntimeException e) {
                send(exchange, 400, Map.of("errors", List.of(Map.of("category", "INVALID_REQUEST_ERROR", "detail", e.toString()))));
            }
        });
        server.start();
        System.out.println("Square stand-in on 127.0.0.1:" + port);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static void send(HttpExchange exchange, int status, Object body) {
        try {
            byte[] bytes = MAPPER.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (java.io.IOException e) {
            // The client went away.
        }
    }
}
