/*
 * Exposes tool methods that talk to a Qdrant server over its REST API using OkHttp and Jackson.
 * Each tool first checks its own arguments, then confirms a base URL is set, builds a request with
 * newRequest, and runs it inside try-with-resources so the response is always closed. parseOrThrow
 * turns any non-2xx status or non-JSON body into an IOException, and the tool then copies only
 * selected JSON fields into plain lists and maps. The URL, API key, HTTP client and mapper are
 * fixed at construction and shared by every call.
 */
package com.zalsavan.tools.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Qdrant vector database tools via raw HTTP (no client-SDK dependency).
 */
public class QdrantTools {
    private static final Logger logger = LoggerFactory.getLogger(QdrantTools.class);
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json");
    private static final String DEFAULT_URL = "http://localhost:6333";
    /**
     * The search limit is capped at MAX_SEARCH_LIMIT, and DEFAULT_SEARCH_LIMIT is used when the
     * caller passes zero or less.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 10;
    private static final int MAX_SEARCH_LIMIT = 1000;

    /**
     * Stored without a trailing slash so that appending "/collections..." never yields a double
     * slash. It may be null; that is only rejected when a tool runs.
     */
    private final String baseUrl;
    /**
     * When null or blank, requests carry no api-key header.
     */
    private final String apiKey;
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /**
     * Reads QDRANT_URL and falls back to the local default when it is unset or blank.
     * QDRANT_API_KEY may be absent, in which case requests go out unauthenticated.
     */
    public QdrantTools() {
        this(envOrDefault("QDRANT_URL", DEFAULT_URL),
             System.getenv("QDRANT_API_KEY"),
             defaultClient(),
             new ObjectMapper());
    }

    /**
     * A null URL is accepted here and fails only on the first tool call.
     */
    public QdrantTools(String baseUrl) {
        this(baseUrl, null, defaultClient(), new ObjectMapper());
    }

    public QdrantTools(String baseUrl, String apiKey) {
        this(baseUrl, apiKey, defaultClient(), new ObjectMapper());
    }

    /** Full constructor with an injectable HTTP client and JSON mapper. */
    public QdrantTools(String baseUrl, String apiKey, OkHttpClient http, ObjectMapper mapper) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        this.apiKey = apiKey;
        this.http = http;
        this.mapper = mapper;
    }

    /**
     * A blank environment value counts as unset, so QDRANT_URL="  " still resolves to the
     * fallback.
     */
    private static String envOrDefault(String envVar, String fallback) {
        String value = System.getenv(envVar);
        return (value != null && !value.isBlank()) ? value : fallback;
    }

    /**
     * Allows 5 seconds to connect and 30 seconds to read, so a slow search fails with an
     * IOException instead of hanging.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(30))
                .build();
    }

    // ── qdrant_collections ────────────────────────────────────────────────────

    @Tool(name = "qdrant_collections",
            description = "List all collections in the configured Qdrant instance. "
                    + "Returns the collection names as a JSON array. Read-only.",
            keywords = {"qdrant", "vector", "collections", "list"},
            idempotent = true)
    public List<String> qdrantCollections() throws IOException {
        ensureConnectionConfigured();
        Request request = newRequest(baseUrl + "/collections").get().build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "qdrant_collections");
            // path() returns a missing node rather than null. An absent "result" or "collections"
            // therefore gives an empty list, and so does a non-array value.
            JsonNode collections = root.path("result").path("collections");
            List<String> names = new ArrayList<>();
            if (collections.isArray()) {
                // An entry with no "name" field adds an empty string rather than being skipped.
                for (JsonNode c : collections) names.add(c.path("name").asText());
            }
            return names;
        }
    }

    // ── qdrant_count ──────────────────────────────────────────────────────────

    @Tool(name = "qdrant_count",
            description = "Get metadata for a Qdrant collection — vector count, dimension, "
                    + "distance metric, optimizer/indexing state. Returns a structured map; "
                    + "use vectors_count for the scalar point count. Read-only.",
            keywords = {"qdrant", "vector", "count", "size", "info"},
            idempotent = true)
    public Map<String, Object> qdrantCount(
        @ToolParam(description = "Collection name") String collection
    ) throws IOException {
        // Arguments are validated before the URL check, so a blank collection is reported even
        // when no server is configured.
        requireCollection(collection);
        ensureConnectionConfigured();

        Request request = newRequest(baseUrl + "/collections/" + collection).get().build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "qdrant_count");
            JsonNode result = root.path("result");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("collection", collection);
            // Each count defaults to 0 and status defaults to "" when the server omits the field
            // or sends null.
            out.put("vectors_count", result.path("vectors_count").asLong(0));
            out.put("indexed_vectors_count", result.path("indexed_vectors_count").asLong(0));
            out.put("points_count", result.path("points_count").asLong(0));
            out.put("status", result.path("status").asText(""));
            return out;
        }
    }

    // ── qdrant_search ─────────────────────────────────────────────────────────

    @Tool(name = "qdrant_search",
            description = "Find the {limit} most similar points to the given query vector in "
                    + "a Qdrant collection. Optional {filterJson} is a Qdrant filter object "
                    + "(JSON string, e.g. {\"must\": [{\"key\": \"category\", \"match\": "
                    + "{\"value\": \"news\"}}]}); leave blank for no filter. Returns a list "
                    + "of {id, score, payload} maps. Read-only.",
            keywords = {"qdrant", "vector", "search", "similarity", "rag", "knn"},
            idempotent = true)
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> qdrantSearch(
        @ToolParam(description = "Collection name") String collection,
        @ToolParam(description = "Query vector — array of floats matching the collection's dimension") List<Double> vector,
        @ToolParam(description = "Number of results (1..1000); 0 falls back to default 10", required = false, defaultValue = "0") int limit,
        @ToolParam(description = "Qdrant filter JSON (optional); blank = no filter", required = false, defaultValue = "") String filterJson
    ) throws IOException {
        requireCollection(collection);
        if (vector == null || vector.isEmpty()) {
            throw new IllegalArgumentException("vector must not be empty");
        }
        ensureConnectionConfigured();

        // For example, 0 or -5 gives 10, 50 stays 50, and 2000 is cut down to 1000.
        int cap = (limit > 0) ? Math.min(limit, MAX_SEARCH_LIMIT) : DEFAULT_SEARCH_LIMIT;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("vector", vector);
        body.put("limit", cap);
        // Asks the server to include each point's payload, which is copied into the hit maps
        // below.
        body.put("with_payload", true);
        if (filterJson != null && !filterJson.isBlank()) {
            // The filter is parsed before any request is sent. Malformed JSON throws a Jackson
            // exception, and a JSON value that is not an object fails the conversion to a map.
            JsonNode filter = mapper.readTree(filterJson);
            body.put("filter", mapper.convertValue(filter, Map.class));
        }
        // The LinkedHashMap keeps the body keys in insertion order: vector, limit, with_payload,
        // then filter.
        String json = mapper.writeValueAsString(body);
        Request request = newRequest(baseUrl + "/collections/" + collection + "/points/search")
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "qdrant_search");
            JsonNode results = root.path("result");
            List<Map<String, Object>> hits = new ArrayList<>();
            if (results.isArray()) {
                for (JsonNode r : results) {
                    Map<String, Object> hit = new LinkedHashMap<>();
                    // Numeric and string ids are both returned as text, so 42 becomes "42". An
                    // explicit JSON null stays null, while a missing id becomes "".
                    hit.put("id", r.path("id").isNull() ? null : r.path("id").asText());
                    hit.put("score", r.path("score").asDouble(0.0));
                    // The "payload" key is only added when the hit has one, so callers must allow
                    // it to be absent.
                    if (r.has("payload")) {
                        hit.put("payload", mapper.convertValue(r.path("payload"), Map.class));
                    }
                    hits.add(hit);
                }
            }
            return hits;
        }
    }

    // ── qdrant_create_collection ──────────────────────────────────────────────

    @Tool(name = "qdrant_create_collection",
            description = "DESTRUCTIVE: create a Qdrant collection with the given vector "
                    + "dimension and distance metric. PUT semantics — calling twice with "
                    + "the same args is a no-op; calling with different config on an "
                    + "existing collection is an error from Qdrant's side. {distance} "
                    + "accepts \"cosine\" (default), \"euclid\", or \"dot\".",
            keywords = {"qdrant", "vector", "create", "collection"},
            idempotent = true)
    public Map<String, Object> qdrantCreateCollection(
        @ToolParam(description = "Collection name") String collection,
        @ToolParam(description = "Vector dimension (e.g. 1536 for OpenAI text-embedding-3-small)") int dimension,
        @ToolParam(description = "Distance metric — \"cosine\" (default), \"euclid\", or \"dot\"", required = false, defaultValue = "cosine") String distance
    ) throws IOException {
        requireCollection(collection);
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be a positive integer");
        }
        ensureConnectionConfigured();

        // A blank or null metric means Cosine. Anything else goes through normaliseDistance, which
        // throws for unknown names before the request is built.
        String d = (distance == null || distance.isBlank()) ? "Cosine" : normaliseDistance(distance);
        Map<String, Object> vectorsConfig = new LinkedHashMap<>();
        vectorsConfig.put("size", dimension);
        vectorsConfig.put("distance", d);
        // For example, dimension 384 with "dot" sends {"vectors":{"size":384,"distance":"Dot"}}.
        Map<String, Object> body = Map.of("vectors", vectorsConfig);
        String json = mapper.writeValueAsString(body);
        Request request = newRequest(baseUrl + "/collections/" + collection)
                .put(RequestBody.create(json, JSON_MEDIA))
                .build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "qdrant_create_collection");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("collection", collection);
            out.put("dimension", dimension);
            // Echoes the normalised metric name ("Dot"), not the caller's spelling.
            out.put("distance", d);
            // A boolean result such as true comes back as the text "true"; a missing field gives
            // "".
            out.put("result", root.path("result").asText(""));
            out.put("status", root.path("status").asText(""));
            return out;
        }
    }

    // ── qdrant_upsert ─────────────────────────────────────────────────────────

    @Tool(name = "qdrant_upsert",
            description = "DESTRUCTIVE: insert or update points in a Qdrant collection. "
                    + "{points} is a list of {id, vector, payload?} maps; ids may be "
                    + "strings or integers. PUT semantics — same id with new vector "
                    + "overwrites. The endpoint is called with wait=true so the response "
                    + "confirms the write completed.",
            keywords = {"qdrant", "vector", "upsert", "insert", "embedding"},
            idempotent = true)
    public Map<String, Object> qdrantUpsert(
        @ToolParam(description = "Collection name") String collection,
        @ToolParam(description = "Points — list of {id, vector, payload?} maps") List<Map<String, Object>> points
    ) throws IOException {
        requireCollection(collection);
        if (points == null || points.isEmpty()) {
            throw new IllegalArgumentException("points must contain at least one entry");
        }
        ensureConnectionConfigured();

        // Points are serialised exactly as given, with no per-point checks here. A bad id or
        // vector is only reported through the server's HTTP error.
        Map<String, Object> body = Map.of("points", points);
        String json = mapper.writeValueAsString(body);
        // With wait=true the server replies only once the write is applied, rather than
        // acknowledging it on receipt.
        Request request = newRequest(baseUrl + "/collections/" + collection + "/points?wait=true")
                .put(RequestBody.create(json, JSON_MEDIA))
                .build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "qdrant_upsert");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("collection", collection);
            // Reports the number of points sent, not a count confirmed by the server.
            out.put("upserted", points.size());
            // Uses result.status when present, otherwise the top-level status, otherwise "".
            out.put("status", root.path("result").path("status").asText(root.path("status").asText("")));
            return out;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void requireCollection(String collection) {
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection must not be blank");
        }
    }

    private void ensureConnectionConfigured() {
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalStateException(
                    "Missing Qdrant base URL — set the QDRANT_URL environment "
                            + "variable, or pass the URL to the explicit constructor.");
        }
    }

    /**
     * Content-Type is set on GET requests too. The api-key header is added only when a non-blank
     * key was configured.
     */
    private Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", "ZalsaVan/1.0");
        if (apiKey != null && !apiKey.isBlank()) {
            builder.header("api-key", apiKey);
        }
        return builder;
    }

    /**
     * The body is read in full, and only once, before the status check so that HTTP errors can
     * quote it. The caller's try-with-resources still closes the response. Error text is cut to
     * 500 characters for HTTP failures and to 200 characters for parse failures.
     */
    private JsonNode parseOrThrow(Response response, String op) throws IOException {
        String body = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException(op + " — Qdrant HTTP " + response.code()
                    + ": " + truncate(body, 500));
        }
        try {
            return mapper.readTree(body);
        } catch (IOException e) {
            throw new IOException(op + " — Qdrant returned non-JSON body: "
                    + truncate(body, 200), e);
        }
    }

    /**
     * Matching ignores case using Locale.ROOT, so the result does not depend on the JVM's default
     * locale. For example, "EUCLIDEAN" becomes "Euclid" and "DotProduct" becomes "Dot".
     */
    private static String normaliseDistance(String d) {
        return switch (d.toLowerCase(Locale.ROOT)) {
            case "cosine" -> "Cosine";
            case "euclid", "euclidean" -> "Euclid";
            case "dot", "dotproduct" -> "Dot";
            default -> throw new IllegalArgumentException(
                    "Unknown distance metric '" + d + "' — use cosine, euclid, or dot");
        };
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) return null;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The result can be one character longer than max because of the ellipsis; truncate("abcdef",
     * 3) gives "abc…".
     */
    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
