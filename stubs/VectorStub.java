/*
 * Stand-in for the Qdrant and Weaviate servers, which are not served here. One HTTP server on
 * 127.0.0.1:PORT (first argument, default 6333) keeps collections/classes and points/objects in
 * memory and answers the REST routes that QdrantTools (/collections...) and WeaviateTools
 * (/v1/schema, /v1/objects, /v1/graphql with Aggregate count and Get nearVector) call, with a real
 * vector search: Cosine, Dot or Euclid for Qdrant, cosine distance for Weaviate.
 * Run with the project's jar on the class path.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds Qdrant collections and Weaviate classes in two static in-memory maps that last only as
 * long as the process; qdrant serves every /collections route, weaviate every /v1 route, and both
 * reply through send, so the qdrant and weaviate handlers never see each other's data.
 */
public class VectorStub {

    static final ObjectMapper MAPPER = new ObjectMapper();
    record Point(String id, double[] vector, JsonNode payload) {}
    record Collection(int size, String distance, Map<String, Point> points) {}
    static final Map<String, Collection> COLLECTIONS = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Point>> CLASSES = new ConcurrentHashMap<>();
    static final Pattern AGGREGATE = Pattern.compile("Aggregate \\{ (\\w+) \\{");
    static final Pattern GET = Pattern.compile("Get \\{ (\\w+)\\(nearVector: \\{vector: \\[([^\\]]*)\\]\\}, limit: (\\d+)\\)");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6333;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/collections", VectorStub::qdrant);
        server.createContext("/v1", VectorStub::weaviate);
        server.start();
        System.out.println("Qdrant/Weaviate stand-in on 127.0.0.1:" + port);
    }

    static void qdrant(HttpExchange ex) {
        try (ex) {
            String[] parts = ex.getRequestURI().getPath().split("/");
            String method = ex.getRequestMethod();
            JsonNode body = method.equals("GET") ? null : MAPPER.readTree(ex.getRequestBody());
            if (parts.length == 2) {
                List<Map<String, String>> names = new ArrayList<>();
                COLLECTIONS.keySet().forEach(n -> names.add(Map.of("name", n)));
                send(ex, 200, Map.of("result", Map.of("collections", names), "status", "ok"));
                return;
            }
            String name = parts[2];
            Collection c = COLLECTIONS.get(name);
            if (parts.length == 3 && method.equals("PUT")) {
                // A PUT for a collection that already exists replaces it and drops its points
                // here, unlike Qdrant, which refuses to create a collection that already exists.
                COLLECTIONS.put(name, new Collection(body.path("vectors").path("size").asInt(),
                        body.path("vectors").path("distance").asText("Cosine"), new ConcurrentHashMap<>()));
                send(ex, 200, Map.of("result", true, "status", "ok"));
            } else if (c == null) {
                send(ex, 404, Map.of("status", Map.of("error", "Not found: Collection `" + name + "` doesn't exist!")));
            } else if (parts.length == 3) {
                int n = c.points().size();
                send(ex, 200, Map.of("result", Map.of("status", "green", "vectors_count", n,
                        "indexed_vectors_count", n, "points_count", n), "status", "ok"));
            } else if (parts.length == 4 && method.equals("PUT")) {
                for (JsonNode p : body.path("points")) {
                    double[] v = MAPPER.convertValue(p.path("vector"), double[].class);
                    if (v.length != c.size()) {
                        send(ex, 400, Map.of("status", Map.of("error", "Wrong input: Vector dimension error: expected dim: "
                                + c.size() + ", got " + v.length)));
                        return;
                    }
                    c.points().put(p.path("id").asText(), new Point(p.path("id").asText(), v, p.path("payload")));
                }
                send(ex, 200, Map.of("result", Map.of("operation_id", 0, "status", "completed"), "status", "ok"));
            } else {
                double[] query = MAPPER.convertValue(body.path("vector"), double[].class);
                if (query.length != c.size()) {
                    send(ex, 400, Map.of("status", Map.of("error", "Wrong input: Vector dimension error: expected dim: "
                            + c.size() + ", got " + query.length)));
                    return;
                }
                List<Map<String, Object>> hits = new ArrayList<>();
                for (Point p : c.points().values()) {
                    if (!matches(p.payload(), body.path("filter"))) continue;
                    Map<String, Object> hit = new LinkedHashMap<>();
                    hit.put("id", p.id());
                    hit.put("score", score(c.distance(), query, p.vector()));
                    hit.put("payload", p.payload());
                    hits.add(hit);
                }
                Comparator<Map<String, Object>> byScore = Comparator.comparingDouble(h -> (double) h.get("score"));
                hits.sort(c.distance().equals("Euclid") ? byScore : byScore.reversed());
                send(ex, 200, Map.of("result", hits.subList(0, Math.min(body.path("limit").asInt(10), hits.size())), "status", "ok"));
            }
        } catch (Exception e) {
            send(ex, 400, Map.of("status", Map.of("error", e.toString())));
        }
    }

    /** Qdrant's must-match filter: every {key, match: {value}} condition holds on the payload. */
    static boolean matches(JsonNode payload, JsonNode filter) {
        // Only the must list is read; should and must_not clauses are ignored in this stub, unlike
        // Qdrant, which applies them.
        for (JsonNode cond : filter.path("must")) {
            if (!payload.path(cond.path("key").asText()).asText().equals(cond.path("match").path("value").asText())) {
                return false;
            }
        }
        return true;
    }

    static double score(String distance, double[] a, double[] b) {
        double dot = 0, na = 0, nb = 0, sq = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
            sq += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return switch (distance) {
            case "Dot" -> dot;
            case "Euclid" -> Math.sqrt(sq);
            default -> dot / Math.sqrt(na * nb);
        };
    }

    static void weaviate(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            JsonNode body = ex.getRequestMethod().equals("GET") ? null : MAPPER.readTree(ex.getRequestBody());
            if (path.equals("/v1/schema") && body == null) {
                List<Map<String, String>> classes = new ArrayList<>();
                CLASSES.keySet().forEach(n -> classes.add(Map.of("class", n)));
                send(ex, 200, Map.of("classes", classes));
            } else if (path.equals("/v1/schema")) {
                // The class name is stored exactly as sent, unlike Weaviate, which capitalizes its
                // first letter.
                if (CLASSES.putIfAbsent(body.path("class").asText(), new ConcurrentHashMap<>()) != null) {
                    send(ex, 422, Map.of("error", List.of(Map.of("message", "class name " + body.path("class").asText() + " already exists"))));
                } else {
                    send(ex, 200, body);
                }
            } else if (path.equals("/v1/objects")) {
                Map<String, Point> objects = CLASSES.get(body.path("class").asText());
                if (objects == null) {
                    send(ex, 422, Map.of("error", List.of(Map.of("message", "class " + body.path("class").asText() + " not found"))));
                    return;
                }
                // A fresh random id is made for every object, even when the request carries its
                // own id, unlike Weaviate, which stores the object under the given id.
                String id = UUID.randomUUID().toString();
                objects.put(id, new Point(id, MAPPER.convertValue(body.path("vector"), double[].class), body.path("properties")));
                send(ex, 200, Map.of("id", id, "class", body.path("class").asText()));
            } else {
                String query = body.path("query").asText();
                Matcher agg = AGGREGATE.matcher(query);
                Matcher get = GET.matcher(query);
                String cls = agg.find() ? agg.group(1) : get.find() ? get.group(1) : "";
                Map<String, Point> objects = CLASSES.get(cls);
                if (objects == null) {
                    send(ex, 200, Map.of("errors", List.of(Map.of("message", "Cannot query field \"" + cls + "\""))));
                } else if (query.contains("Aggregate")) {
                    send(ex, 200, Map.of("data", Map.of("Aggregate", Map.of(cls, List.of(Map.of("meta", Map.of("count", objects.size())))))));
                } else {
                    double[] q = MAPPER.readValue("[" + get.group(2) + "]", double[].class);
                    List<Map<String, Object>> hits = new ArrayList<>();
                    for (Point p : objects.values()) {
                        hits.add(Map.of("_additional", Map.of("id", p.id(), "distance", 1 - score("Cosine", q, p.vector()))));
                    }
                    hits.sort(Comparator.comparingDouble(h -> (double) ((Map<?, ?>) h.get("_additional")).get("distance")));
                    send(ex, 200, Map.of("data", Map.of("Get", Map.of(cls, hits.subList(0, Math.min(Integer.parseInt(get.group(3)), hits.size()))))));
                }
            }
        } catch (Exception e) {
            send(ex, 500, Map.of("error", List.of(Map.of("message", e.toString()))));
        }
    }

    static void send(HttpExchange ex, int status, Object body) {
        try {
            byte[] bytes = MAPPER.writeValueAsBytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (java.io.IOException e) {
            // The client went away.
        }
    }
}
