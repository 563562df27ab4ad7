/*
 * Exposes three agent tools that store, fetch by exact key and semantically search text memories
 * on a remote HTTP memory backend. Each tool method checks its arguments first. Store and search
 * then build a JSON body and hand it to post, while recall builds a query-string URL and hands it
 * to get. Both of those funnel into execute, which runs the call synchronously on the shared
 * OkHttpClient and returns the raw response body as a string. Any non-2xx status becomes an
 * IOException. The base URL, client and ObjectMapper are fixed at construction and are the only
 * state each instance holds.
 */
package com.zalsavan.tools.memory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.config.EnvLoader;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reever persistent memory tools — store / recall / semantic search.
 *
 * <p>Reever is a managed memory backend that gives agents long-lived,
 * queryable recall across sessions. Requests are sent without
 * authentication headers.
 *
 * <h3>Configuration</h3>
 * <table>
 *   <tr><td>{@code REEVER_API_URL}</td><td>Reever endpoint (default {@code https://api.reever.app})</td></tr>
 * </table>
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>{@code POST /memory/store} — body {@code {key, value, category?}}</li>
 *   <li>{@code GET /memory/recall?key=...} — fetch by exact key</li>
 *   <li>{@code POST /memory/search} — body {@code {query, category?, limit?}}</li>
 * </ul>
 */
public class MemoryTools {

    private static final Logger logger = LoggerFactory.getLogger(MemoryTools.class);
    /**
     * Media type attached to every POST body; post also sets an explicit Content-Type header
     * alongside it.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");

    /**
     * Fallback base URL, used when the environment variable or the constructor argument is null or
     * blank.
     */
    static final String DEFAULT_API_URL = "https://api.reever.app";
    /**
     * Search limit used when the caller passes zero or a negative number; MAX_LIMIT caps larger
     * requests, so clampLimit always yields a value in 1..100.
     */
    static final int DEFAULT_LIMIT = 10;
    static final int MAX_LIMIT = 100;

    /**
     * Endpoint paths beginning with a slash are appended to this by plain string concatenation, so
     * whatever characters the value ends with carry straight into every request URL.
     */
    private final String apiUrl;
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /** Production: read URL from REEVER_API_URL. */
    public MemoryTools() {
        // REEVER_API_URL is read through EnvLoader, and a missing or blank value falls back to
        // DEFAULT_API_URL; each instance builds its own client and mapper.
        this(envOrDefault("REEVER_API_URL", DEFAULT_API_URL), defaultClient(), new ObjectMapper());
    }

    /** Folk-friendly: explicit URL, defers to default client. */
    public MemoryTools(String apiUrl) {
        this(apiUrl, defaultClient(), new ObjectMapper());
    }

    /** Test-friendly: full control over URL, client, mapper. */
    public MemoryTools(String apiUrl, OkHttpClient http, ObjectMapper mapper) {
        // Null or blank URLs are replaced here as well, so every constructor path ends with a
        // non-blank base URL; http and mapper are stored exactly as given.
        this.apiUrl = (apiUrl == null || apiUrl.isBlank()) ? DEFAULT_API_URL : apiUrl;
        this.http = http;
        this.mapper = mapper;
    }

    /**
     * A short connect timeout and a longer read timeout; a timed-out call surfaces from execute as
     * an IOException.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(15))
                .build();
    }

    @Tool(
            name = "reever_store",
            description = "Store a memory in the Reever memory backend under {key} with {value}. "
                    + "Optional {category} groups memories for later filtering. "
                    + "Idempotent at the key level — calling twice with the same key overwrites the existing memory.",
            keywords = {"reever", "memory", "remember", "persist", "store"},
            idempotent = true
    )
    public String reeverStore(
            @ToolParam(description = "Memory key (any non-blank string)") String key,
            @ToolParam(description = "Memory content") String value,
            @ToolParam(description = "Optional category for grouping", required = false,
                    defaultValue = "") String category) throws IOException {
        // Both checks run before any body is built, so a blank key or value fails with
        // IllegalArgumentException and no network call is made.
        requireNonBlank(key, "key");
        requireNonBlank(value, "value");
        // LinkedHashMap keeps insertion order, so the serialized JSON lists key, value, then
        // category.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("key", key);
        body.put("value", value);
        // Category is sent only when it is non-blank, so the empty default leaves the field out of
        // the JSON instead of sending an empty category.
        if (category != null && !category.isBlank()) body.put("category", category);
        return post("/memory/store", body);
    }

    @Tool(
            name = "reever_recall",
            description = "Recall a previously-stored memory by exact key. "
                    + "Returns the raw JSON response (value + metadata + created_at) or a 404 surfaced "
                    + "as an IOException when the key does not exist.",
            keywords = {"reever", "memory", "recall", "get", "fetch"},
            idempotent = true
    )
    public String reeverRecall(
            @ToolParam(description = "Memory key to recall") String key) throws IOException {
        requireNonBlank(key, "key");
        // The HttpUrl query builder percent-encodes the key, so keys with spaces, ampersands or
        // other reserved characters reach the server intact. A 404 for an unknown key becomes an
        // IOException in execute.
        HttpUrl url = HttpUrl.parse(apiUrl + "/memory/recall").newBuilder()
                .addQueryParameter("key", key)
                .build();
        return get(url);
    }

    @Tool(
            name = "reever_search",
            description = "Semantic search across stored Reever memories. "
                    + "{query} is the natural-language search string. "
                    + "Optional {category} narrows the search to one group. "
                    + "{limit} clamps to [1, 100]. Returns the raw JSON results array.",
            keywords = {"reever", "memory", "search", "semantic", "find"},
            idempotent = true
    )
    public String reeverSearch(
            @ToolParam(description = "Natural-language search query") String query,
            @ToolParam(description = "Optional category filter", required = false,
                    defaultValue = "") String category,
            @ToolParam(description = "Max results (1..100); 0 → default 10", required = false,
                    defaultValue = "0") int limit) throws IOException {
        requireNonBlank(query, "query");
        // The clamped value is what gets sent, so the server never sees the raw argument; for
        // example, a limit of 0 is sent as 10.
        int n = clampLimit(limit);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("query", query);
        body.put("limit", n);
        if (category != null && !category.isBlank()) body.put("category", category);
        return post("/memory/search", body);
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────

    private String post(String path, Map<String, Object> body) throws IOException {
        // Serialization uses the shared ObjectMapper. A failure there throws
        // JsonProcessingException, which is an IOException, before any request is sent.
        Request request = new Request.Builder()
                .url(apiUrl + path)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(mapper.writeValueAsString(body), JSON_MEDIA))
                .build();
        // The bare path, not the full URL, becomes the label in error messages.
        return execute(request, path);
    }

    private String get(HttpUrl url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        // For GET the full URL, including its query string, is the label, so a failed recall's
        // message names the requested key.
        return execute(request, url.toString());
    }

    private String execute(Request request, String label) throws IOException {
        // try-with-resources closes the response, which releases its connection even when the
        // status check throws.
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status check so that error bodies can be quoted in the
            // exception message.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("reever — HTTP "
                        + response.code() + " from " + label + ": " + truncate(body, 500));
            }
            return body;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    static int clampLimit(int requested) {
        // Non-positive requests map to the default, not to 1. For example, -5 gives 10, 1 stays 1,
        // 37 stays 37 and 250 gives 100.
        if (requested <= 0) return DEFAULT_LIMIT;
        return Math.min(requested, MAX_LIMIT);
    }

    private static String envOrDefault(String name, String fallback) {
        // Blank values count as unset, matching the constructor's own fallback rule.
        String v = EnvLoader.get(name);
        return (v == null || v.isBlank()) ? fallback : v;
    }

    private static void requireNonBlank(String s, String name) {
        // Whitespace-only strings are rejected too, since isBlank treats them as blank.
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }

    private static String truncate(String s, int max) {
        // An ellipsis is appended only when text was cut, so a 600-character body becomes its
        // first 500 characters plus one more.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
