/*
 * Wraps a Weaviate server's REST and GraphQL endpoints as callable tools: listing schema classes,
 * counting and searching objects, creating a class and inserting objects. Each public tool checks
 * its arguments, then ensureConnectionConfigured, then builds a request through newRequest, runs
 * it on the shared OkHttpClient and reads the reply through parseOrThrow. The two GraphQL tools
 * splice a checked class name into query text and hand a lambda to graphqlReturning, which posts
 * the query, rejects GraphQL errors and lets the lambda shape the parsed tree. All fields are
 * final and set once in the four-argument constructor, which every other constructor delegates to.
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
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weaviate vector-search tools — pure-Java HTTP client over Weaviate's
 * REST and GraphQL APIs.
 *
 * <h2>Operations (each one @Tool)</h2>
 * <ul>
 *   <li>{@link #weaviateClasses} — list schema classes from {@code /v1/schema}</li>
 *   <li>{@link #weaviateCount} — count objects in a class via the GraphQL
 *       Aggregate API ({@code { Aggregate { <Class> { meta { count } } } }})</li>
 *   <li>{@link #weaviateSearch} — nearVector search through
 *       {@code { Get { <Class>(nearVector: {...} limit: N) { _additional { id distance } } } }}</li>
 *   <li>{@link #weaviateCreateClass} — DESTRUCTIVE: POST {@code /v1/schema}</li>
 *   <li>{@link #weaviateUpsert} — DESTRUCTIVE: POST {@code /v1/objects}</li>
 * </ul>
 *
 * <h2>Class-name capitalisation</h2>
 * <p>Weaviate requires {@code class} names to start with an uppercase letter.
 * Callers passing {@code "docs"} would 404 on the GraphQL layer. We
 * normalise up-front via {@link #capitalise(String)} — first letter
 * upper-cased, rest kept as given. The same normalisation is applied in
 * every method, so callers can pass either {@code "docs"} or {@code "Docs"}.
 *
 * <h2>Auth</h2>
 * <p>A self-hosted Weaviate may run without auth. A bearer token can be
 * supplied via the {@code apiKey} constructor param: if non-blank, every
 * outbound request includes {@code Authorization: Bearer …}.
 *
 * <h2>Thread safety</h2>
 * <p>The class holds the base URL, optional api key, {@link OkHttpClient},
 * and {@link ObjectMapper} — all thread-safe. Explicit constructors allow
 * tests to inject a mock server URL and client.
 */
public class WeaviateTools {

    private static final Logger logger = LoggerFactory.getLogger(WeaviateTools.class);
    /**
     * Media type attached to every POST body built here, in GraphQL, schema and object requests
     * alike.
     */
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json");
    private static final String DEFAULT_URL = "http://localhost:8080";
    /**
     * A positive limit is capped at MAX_SEARCH_LIMIT, and zero or a negative value falls back to
     * this default: limit 5000 gives 1000, limit 0 or -3 gives 10.
     */
    private static final int DEFAULT_SEARCH_LIMIT = 10;
    private static final int MAX_SEARCH_LIMIT = 1000;
    /** Class names are spliced into GraphQL, so only plain identifiers are allowed there. */
    private static final Pattern GRAPHQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Stored with at most one trailing slash removed, so appending paths such as "/v1/schema" does
     * not produce a double slash in the usual case.
     */
    private final String baseUrl;
    /**
     * Null or blank means requests go out with no Authorization header; newRequest checks this on
     * every call.
     */
    private final String apiKey;
    /**
     * Shared by every call; its timeouts come from defaultClient unless a client is injected.
     */
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /** Default-config constructor — reads {@code WEAVIATE_URL} + {@code WEAVIATE_API_KEY}
     *  from env; if {@code WEAVIATE_URL} is unset, falls back to
     *  {@code http://localhost:8080} so a dev-loop service just works. */
    public WeaviateTools() {
        // A blank WEAVIATE_URL counts as unset and gives the localhost default, while the API key
        // is passed raw; a blank key simply adds no auth header.
        this(envOrDefault("WEAVIATE_URL", DEFAULT_URL),
             System.getenv("WEAVIATE_API_KEY"),
             defaultClient(),
             new ObjectMapper());
    }

    public WeaviateTools(String baseUrl) {
        this(baseUrl, null, defaultClient(), new ObjectMapper());
    }

    public WeaviateTools(String baseUrl, String apiKey) {
        this(baseUrl, apiKey, defaultClient(), new ObjectMapper());
    }

    /**
     * Nothing is validated here; a null or blank base URL is accepted and only reported when a
     * tool runs ensureConnectionConfigured.
     */
    public WeaviateTools(String baseUrl, String apiKey, OkHttpClient http, ObjectMapper mapper) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        this.apiKey = apiKey;
        this.http = http;
        this.mapper = mapper;
    }

    private static String envOrDefault(String envVar, String fallback) {
        String value = System.getenv(envVar);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Five seconds to connect and thirty to read; a timeout reaches the caller as an IOException
     * from execute.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(30))
                .build();
    }

    // ---------------------------------------------------------------
    // weaviate_classes — GET /v1/schema
    // ---------------------------------------------------------------

    @Tool(
            name = "weaviate_classes",
            description = "List all classes in the configured Weaviate schema. Returns "
                    + "the class names as a string array. Read-only.",
            keywords = {"weaviate", "vector", "schema", "classes", "list"},
            idempotent = true
    )
    public List<String> weaviateClasses() throws IOException {
        ensureConnectionConfigured();
        Request request = newRequest(baseUrl + "/v1/schema")
                .get()
                .build();
        // try-with-resources closes the response, which releases the connection back to the
        // client's pool.
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "weaviate_classes");
            JsonNode classes = root.path("classes");
            List<String> names = new ArrayList<>();
            // A missing or non-array "classes" node yields an empty list, and an entry without a
            // "class" field contributes an empty string, because path returns a missing node
            // instead of null.
            if (classes.isArray()) {
                for (JsonNode c : classes) names.add(c.path("class").asText());
            }
            return names;
        }
    }

    // ---------------------------------------------------------------
    // weaviate_count — GraphQL Aggregate
    // ---------------------------------------------------------------

    @Tool(
            name = "weaviate_count",
            description = "Count the objects in a Weaviate class via the Aggregate GraphQL API. "
                    + "Returns {\"class\": …, \"count\": N}. Class names are auto-capitalised "
                    + "(Weaviate requires the first letter uppercase). Read-only.",
            keywords = {"weaviate", "vector", "count", "aggregate"},
            idempotent = true
    )
    public Map<String, Object> weaviateCount(
            @ToolParam(description = "Class name (will be capitalised — \"docs\" → \"Docs\")") String collection
    ) throws IOException {
        // Order matters: the blank check runs before capitalise, which passes null and empty
        // strings through untouched, and the identifier check runs after it so the exact text
        // spliced into GraphQL is what gets validated.
        requireCollection(collection);
        ensureConnectionConfigured();
        String className = capitalise(collection);
        requireGraphqlName(className);
        // The name is checked against GRAPHQL_NAME just above, so it cannot close braces or add
        // fields; for "docs" the query reads { Aggregate { Docs { meta { count } } } }.
        String graphql = String.format(Locale.ROOT, """
                { Aggregate { %s { meta { count } } } }
                """, className);
        return graphqlReturning(graphql, root -> {
            // Shape: { "data": { "Aggregate": { "<Class>": [ { "meta": { "count": N } } ] } } }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("class", className);
            // The lookup key must equal the capitalised name sent in the query, since the response
            // nests results under that class name.
            JsonNode aggregate = root.path("data").path("Aggregate").path(className);
            long count = 0;
            // An empty or missing aggregate array, or a missing count field, leaves the count at 0
            // rather than failing.
            if (aggregate.isArray() && !aggregate.isEmpty()) {
                count = aggregate.get(0).path("meta").path("count").asLong(0);
            }
            out.put("count", count);
            return out;
        }, "weaviate_count");
    }

    // ---------------------------------------------------------------
    // weaviate_search — GraphQL Get with nearVector
    // ---------------------------------------------------------------

    @Tool(
            name = "weaviate_search",
            description = "Find the {limit} most similar objects to the query vector in a "
                    + "Weaviate class via the GraphQL Get + nearVector API. Returns a list "
                    + "of {id, distance} maps. Class name is auto-capitalised. Read-only.",
            keywords = {"weaviate", "vector", "search", "similarity", "nearvector", "rag", "knn"},
            idempotent = true
    )
    public List<Map<String, Object>> weaviateSearch(
            @ToolParam(description = "Class name (will be capitalised)") String collection,
            @ToolParam(description = "Query vector — array of floats matching the class's vector dimension") List<Double> vector,
            @ToolParam(description = "Number of results (1..1000); 0 falls back to default 10", required = false, defaultValue = "0") int limit
    ) throws IOException {
        requireCollection(collection);
        if (vector == null || vector.isEmpty()) {
            throw new IllegalArgumentException("vector must not be empty");
        }
        ensureConnectionConfigured();

        // Example: limit 25 gives 25, limit 1500 gives 1000, limit 0 gives 10.
        int cap = limit > 0 ? Math.min(limit, MAX_SEARCH_LIMIT) : DEFAULT_SEARCH_LIMIT;
        String className = capitalise(collection);
        requireGraphqlName(className);

        // Format the vector literally (Weaviate's GraphQL accepts inline float arrays).
        StringBuilder vectorLiteral = new StringBuilder("[");
        // Numbers are joined with commas and no spaces through Double's string form: [0.1, 0.25]
        // becomes "[0.1,0.25]".
        for (int i = 0; i < vector.size(); i++) {
            if (i > 0) vectorLiteral.append(',');
            vectorLiteral.append(vector.get(i));
        }
        vectorLiteral.append(']');

        // With collection "docs", vector [0.1,0.2] and cap 10 this yields { Get { Docs(nearVector:
        // {vector: [0.1,0.2]}, limit: 10) { _additional { id distance } } } }.
        String graphql = String.format(Locale.ROOT, """
                { Get { %s(nearVector: {vector: %s}, limit: %d) { _additional { id distance } } } }
                """, className, vectorLiteral, cap);

        return graphqlReturning(graphql, root -> {
            JsonNode results = root.path("data").path("Get").path(className);
            List<Map<String, Object>> hits = new ArrayList<>();
            if (results.isArray()) {
                for (JsonNode r : results) {
                    Map<String, Object> hit = new LinkedHashMap<>();
                    // Each hit keeps only the _additional fields; a missing id becomes "" and a
                    // missing distance 0.0, so every map has both keys.
                    JsonNode add = r.path("_additional");
                    hit.put("id", add.path("id").asText(""));
                    hit.put("distance", add.path("distance").asDouble(0.0));
                    hits.add(hit);
                }
            }
            return hits;
        }, "weaviate_search");
    }

    // ---------------------------------------------------------------
    // weaviate_create_class — POST /v1/schema (destructive)
    // ---------------------------------------------------------------

    @Tool(
            name = "weaviate_create_class",
            description = "DESTRUCTIVE: create a Weaviate class (collection). Class name is "
                    + "auto-capitalised. Idempotent on identical config; calling with different "
                    + "config on an existing class is an error from Weaviate's side. {dimension} "
                    + "is advisory — Weaviate auto-detects the dimension on first object insert "
                    + "if you don't pass a vectoriser config.",
            keywords = {"weaviate", "vector", "create", "schema", "class"},
            idempotent = true
    )
    public Map<String, Object> weaviateCreateClass(
            @ToolParam(description = "Class name (will be capitalised)") String collection
    ) throws IOException {
        requireCollection(collection);
        ensureConnectionConfigured();
        // Here the name travels inside a JSON body written by the mapper, not spliced into GraphQL
        // text, and only the blank check guards it.
        String className = capitalise(collection);

        // The schema body asks for no vectoriser module, so the class gets only the vectors
        // supplied with each object, as weaviateUpsert sends them.
        Map<String, Object> body = Map.of(
                "class", className,
                "vectorizer", "none");
        String json = mapper.writeValueAsString(body);

        Request request = newRequest(baseUrl + "/v1/schema")
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, "weaviate_create_class");
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("class", className);
            // Weaviate's response carries the class name back verbatim.
            out.put("status", root.path("class").asText(className));
            return out;
        }
    }

    // ---------------------------------------------------------------
    // weaviate_upsert — POST /v1/objects, one request per object
    // ---------------------------------------------------------------

    @Tool(
            name = "weaviate_upsert",
            description = "DESTRUCTIVE: insert or update objects in a Weaviate class. Each "
                    + "{objects[i]} is a {vector?, payload?} map; vector is the pre-computed "
                    + "embedding, payload populates the class's properties. Class name is "
                    + "auto-capitalised. Each object is POSTed individually (Weaviate's "
                    + "REST API does not bulk-insert via /v1/objects). Returns "
                    + "{class, total, succeeded}.",
            keywords = {"weaviate", "vector", "upsert", "insert", "embedding"},
            idempotent = true
    )
    public Map<String, Object> weaviateUpsert(
            @ToolParam(description = "Class name (will be capitalised)") String collection,
            @ToolParam(description = "Objects — list of {vector, payload?} maps") List<Map<String, Object>> objects
    ) throws IOException {
        requireCollection(collection);
        if (objects == null || objects.isEmpty()) {
            throw new IllegalArgumentException("objects must contain at least one entry");
        }
        ensureConnectionConfigured();
        String className = capitalise(collection);

        // Counts only 2xx replies; an HTTP failure is logged and the loop moves on. Example: three
        // objects with one rejected give total 3 and succeeded 2. A network IOException from
        // execute instead propagates at once, and no summary is returned.
        int succeeded = 0;
        for (Map<String, Object> obj : objects) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("class", className);
            // A null vector is left out, and a payload that is not a Map is dropped; such an
            // object is still posted with just its class.
            if (obj.get("vector") != null) body.put("vector", obj.get("vector"));
            Object payload = obj.get("payload");
            if (payload instanceof Map<?, ?>) body.put("properties", payload);

            String json = mapper.writeValueAsString(body);
            Request request = newRequest(baseUrl + "/v1/objects")
                    .post(RequestBody.create(json, JSON_MEDIA))
                    .build();
            try (Response response = http.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    succeeded++;
                } else if (response.body() != null) {
                    logger.warn("weaviate_upsert: HTTP {} on object — {}",
                            response.code(), truncate(response.body().string(), 200));
                }
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("class", className);
        out.put("total", objects.size());
        out.put("succeeded", succeeded);
        return out;
    }

    // ---------------------------------------------------------------
    // Helpers shared by every method.
    // ---------------------------------------------------------------

    /** POST {@code <baseUrl>/v1/graphql}, extract a derived value via a callback. */
    private <T> T graphqlReturning(String graphql, GraphqlExtractor<T> extractor, String op) throws IOException {
        // Wrapping the query in a map lets the mapper escape its quotes and newlines into the
        // {"query": …} JSON body.
        Map<String, Object> body = Map.of("query", graphql);
        String json = mapper.writeValueAsString(body);
        Request request = newRequest(baseUrl + "/v1/graphql")
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();
        try (Response response = http.newCall(request).execute()) {
            JsonNode root = parseOrThrow(response, op);
            // GraphQL reports a failed query (unknown class, wrong dimension) as HTTP 200 with "errors".
            if (root.has("errors")) {
                throw new IOException(op + " — Weaviate GraphQL errors: " + truncate(root.path("errors").toString(), 500));
            }
            // The body has already been read into the tree by parseOrThrow, so the extractor works
            // on memory only.
            return extractor.extract(root);
        }
    }

    /**
     * Receives the parsed, error-free GraphQL reply and builds the tool's return value;
     * weaviateCount and weaviateSearch pass it as lambdas.
     */
    @FunctionalInterface
    private interface GraphqlExtractor<T> {
        T extract(JsonNode root);
    }

    private static void requireCollection(String collection) {
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection (Weaviate class name) must not be blank");
        }
    }

    /**
     * Examples: "Docs" and "_tmp" pass, while "My-Docs", "Docs Two" and "1Docs" are rejected
     * before any request is built.
     */
    private static void requireGraphqlName(String className) {
        if (!GRAPHQL_NAME.matcher(className).matches()) {
            throw new IllegalArgumentException("collection (Weaviate class name) must contain only letters, digits and underscores");
        }
    }

    /**
     * With the default constructor this cannot fail, because a blank environment value falls back
     * to localhost; only explicit constructors can leave the URL null or blank, or a base URL of
     * "/" stripped to "".
     */
    private void ensureConnectionConfigured() {
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalStateException(
                    "Missing Weaviate base URL — set the WEAVIATE_URL environment variable, "
                            + "or pass the URL to the explicit constructor.");
        }
    }

    /**
     * The same Accept, Content-Type and User-Agent headers are set on every request, the GET
     * included; header replaces any earlier value of the same name.
     */
    private Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", "ZalsaVan/1.0");
        if (apiKey != null && !apiKey.isBlank()) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        return builder;
    }

    /**
     * Reads the whole body exactly once, so callers must not read it again; non-2xx bodies are
     * quoted up to 500 characters and non-JSON bodies up to 200, with the parse error kept as the
     * cause.
     */
    private JsonNode parseOrThrow(Response response, String op) throws IOException {
        String body = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException(op + " — Weaviate HTTP " + response.code() + ": " + truncate(body, 500));
        }
        try {
            return mapper.readTree(body);
        } catch (IOException e) {
            throw new IOException(op + " — Weaviate returned non-JSON body: " + truncate(body, 200), e);
        }
    }

    /** Upper-case the first character and keep the rest. Idempotent —
     *  passing {@code "BookReview"} returns {@code "BookReview"}. */
    static String capitalise(String s) {
        // Locale.ROOT keeps the result the same under every default locale, so "iris" becomes
        // "Iris" and not a dotted capital I; a leading underscore or digit is left unchanged.
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) return null;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Counts UTF-16 chars: a 600-char body with max 500 becomes its first 500 chars followed by an
     * ellipsis.
     */
    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
