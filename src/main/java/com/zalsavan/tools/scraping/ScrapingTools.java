/*
 * Wraps three calls to the Apify REST API behind tool methods: running an actor and waiting for
 * its dataset items, searching the public store, and fetching one actor's metadata. Every tool
 * first checks the API key, then its required argument, and then sends a single request through
 * the shared OkHttp client, authorized with a Bearer header. The two read-only tools go through
 * the common GET helper, while the run tool posts a JSON body itself. Responses come back as raw
 * JSON text. Any non-2xx status becomes an IOException carrying the status code and at most 500
 * characters of the body.
 */
package com.zalsavan.tools.scraping;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.config.EnvLoader;

import java.io.IOException;
import java.time.Duration;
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
 * Apify-backed scraping helpers.
 *
 * <p>Three tools:
 *
 * <ul>
 *   <li>{@link #apifyRunActor} — invoke a known Apify Actor by its
 *       {@code user/slug} id and wait for synchronous dataset items</li>
 *   <li>{@link #apifySearchActors} — discover actors in the public Apify
 *       Store when the LLM doesn't already know an actor id</li>
 *   <li>{@link #apifyActorInfo} — metadata + input schema for one actor,
 *       useful before {@code apify_run_actor} on an unfamiliar task</li>
 * </ul>
 *
 * <p>{@link #apifyRunActor} uses Apify's synchronous run endpoint and the
 * default client's read timeout is 180 s; long-running actors need a different
 * actor or async execution, which this class does not offer.
 *
 * <p>Reads:
 *
 * <ul>
 *   <li>{@code APIFY_API_KEY} — required</li>
 * </ul>
 */
public class ScrapingTools {

    private static final Logger logger = LoggerFactory.getLogger(ScrapingTools.class);
    /**
     * Content type of the serialized actor input that apifyRunActor posts.
     */
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");
    private static final String API_BASE = "https://api.apify.com/v2";

    /** Store search limit used when no positive limit is requested. */
    static final int DEFAULT_LIMIT = 10;

    /** Upper bound on the store search limit. */
    static final int MAX_LIMIT = 100;

    /**
     * May be null or blank, because nothing checks it at construction. A missing key only shows up
     * as an IllegalStateException when a tool is invoked.
     */
    private final String apiKey;
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /**
     * Reads APIFY_API_KEY through EnvLoader and builds its own client and mapper.
     */
    public ScrapingTools() {
        this(EnvLoader.get("APIFY_API_KEY"), defaultClient(), new ObjectMapper());
    }

    public ScrapingTools(String apiKey) {
        this(apiKey, defaultClient(), new ObjectMapper());
    }

    /**
     * Stores all three arguments exactly as given, with no null checks.
     */
    public ScrapingTools(String apiKey, OkHttpClient http, ObjectMapper mapper) {
        this.apiKey = apiKey;
        this.http = http;
        this.mapper = mapper;
    }

    private static OkHttpClient defaultClient() {
        // Long read timeout because the synchronous run endpoint keeps the
        // connection open while the actor runs.
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(180))
                .build();
    }

    @Tool(
            name = "apify_run_actor",
            description = "Run an Apify actor synchronously and return its dataset items as JSON. "
                    + "{actorId} is the actor's full id (e.g. \"junglee/amazon-crawler\", "
                    + "\"apify/website-content-crawler\"). {input} is the actor-specific JSON "
                    + "input map (see the actor's input schema). Returns the dataset items array. "
                    + "Read-timeout is 180s — pick a different actor (or use the async pattern) "
                    + "for long-running scrapes. Requires APIFY_API_KEY.",
            keywords = {"apify", "scrape", "scraper", "crawl", "actor"},
            idempotent = false
    )
    public String apifyRunActor(
            @ToolParam(description = "Apify actor id (e.g. \"junglee/amazon-crawler\")") String actorId,
            @ToolParam(description = "Actor input as a JSON map (consult the actor's input schema)",
                    required = false) Map<String, Object> input
    ) throws IOException {
        // The key check runs before argument validation, so a call with both a missing key and a
        // blank id reports the key.
        ensureApiKey();
        requireNonBlank(actorId, "actorId");

        // A null input becomes an empty map, which the mapper writes as {}, so the POST always
        // carries a JSON object.
        Map<String, Object> body = input == null ? Map.of() : input;
        // Every slash becomes a tilde so the id stays one path segment:
        // apify/website-content-crawler is requested as apify~website-content-crawler.
        String safeActorId = actorId.replace("/", "~");
        // With the default client, this call can wait up to the 180 s read timeout while the actor
        // runs. A client passed to the explicit constructor brings its own limits.
        Request req = new Request.Builder()
                .url(API_BASE + "/acts/" + safeActorId + "/run-sync-get-dataset-items")
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(mapper.writeValueAsString(body), JSON_MEDIA))
                .build();

        try (Response resp = http.newCall(req).execute()) {
            // The body is read before the status check so that a failed run can carry the
            // service's error text in the exception. An absent body is treated as empty.
            String respBody = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("apify_run_actor — HTTP " + resp.code() + ": "
                        + truncate(respBody, 500));
            }
            // The dataset items are returned as raw JSON text, with no parsing or reshaping.
            return respBody;
        }
    }

    @Tool(
            name = "apify_search_actors",
            description = "Search the Apify Store for actors by free-text {query}. {limit} clamps "
                    + "to [1, 100]. Returns the raw JSON store listing. Use this when the LLM "
                    + "doesn't already know an actor id and needs to discover one for a particular "
                    + "site / task. Requires APIFY_API_KEY.",
            keywords = {"apify", "search", "actors", "store", "discovery"},
            idempotent = true
    )
    public String apifySearchActors(
            @ToolParam(description = "Free-text actor search query (e.g. \"linkedin profile\")") String query,
            @ToolParam(description = "Max results (1..100); 0 → default 10",
                    required = false, defaultValue = "0") int limit
    ) throws IOException {
        ensureApiKey();
        requireNonBlank(query, "query");
        // A limit of 0, the tool's default, becomes 10, and 250 becomes 100.
        int n = clampLimit(limit);

        // Parsing the constant base cannot yield null. The builder percent-encodes the query, so
        // free text containing spaces or ampersands stays a single parameter.
        HttpUrl url = HttpUrl.parse(API_BASE + "/store").newBuilder()
                .addQueryParameter("search", query)
                .addQueryParameter("limit", String.valueOf(n))
                .build();

        return get(url);
    }

    @Tool(
            name = "apify_actor_info",
            description = "Fetch metadata + input schema for a single Apify actor by id. Useful "
                    + "when the LLM needs to know what fields an actor's input map accepts "
                    + "before calling apify_run_actor. Requires APIFY_API_KEY.",
            keywords = {"apify", "actor", "info", "schema"},
            idempotent = true
    )
    public String apifyActorInfo(
            @ToolParam(description = "Apify actor id") String actorId
    ) throws IOException {
        ensureApiKey();
        requireNonBlank(actorId, "actorId");
        String safeActorId = actorId.replace("/", "~");
        // Uses the same tilde form of the id as apifyRunActor, so both tools accept the same
        // user/slug id.
        return get(HttpUrl.parse(API_BASE + "/acts/" + safeActorId));
    }

    // ---- plumbing ---------------------------------------------------------

    private String get(HttpUrl url) throws IOException {
        // Shared GET for the read-only tools. It uses the same Bearer auth as the run call but
        // sends no body, and it also reads the body before checking the status so errors can quote
        // the response. The message names the URL as well, which holds only the query, never the
        // key.
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + apiKey)
                .get()
                .build();
        try (Response resp = http.newCall(req).execute()) {
            String body = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("apify — HTTP " + resp.code()
                        + " from " + url + ": " + truncate(body, 500));
            }
            return body;
        }
    }

    /**
     * Maps any request into 1..100. Zero or a negative value gives DEFAULT_LIMIT, so -5 yields 10,
     * 37 stays 37, and 500 is cut to 100.
     */
    static int clampLimit(int requested) {
        if (requested <= 0) return DEFAULT_LIMIT;
        return Math.min(requested, MAX_LIMIT);
    }

    /**
     * Null, empty and whitespace-only values are all rejected with an IllegalArgumentException
     * that names the parameter.
     */
    private static void requireNonBlank(String value, String name) {
        if (value != null && !value.isBlank()) return;
        throw new IllegalArgumentException(name + " must not be blank");
    }

    /**
     * Throws IllegalStateException rather than IllegalArgumentException, because the problem lies
     * in configuration, not in the tool's arguments.
     */
    private void ensureApiKey() {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalStateException(
                    "Missing APIFY_API_KEY for the 'apify_*' tools — set the env var, "
                            + "or pass it to the explicit constructor. Sign up at apify.com.");
        }
    }

    /**
     * Caps error text for exception messages: a 600-character body becomes its first 500
     * characters plus an ellipsis, 501 in all. The input must not be null.
     */
    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
