/*
 * Two search tools that query public developer-community APIs, Hacker News through Algolia and
 * Stack Overflow through the Stack Exchange API, and turn the JSON replies into numbered Markdown
 * lists for a model to read. Each tool validates its query, builds the request URL by hand with
 * form-encoded parameters, sends one GET through the shared client, and fails with an IOException
 * on any non-2xx status. A per-service formatter then parses the body with the shared
 * ObjectMapper. It returns a plain no-results sentence when the expected array is missing or
 * empty. Only Stack Exchange takes a key, and the key goes into the URL only when set.
 */
package com.zalsavan.tools.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.config.EnvLoader;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Q&amp;A and tech news search via developer-community APIs. Two tools, both
 * free, no API key required (Stack Exchange's optional key raises its rate
 * limit but isn't needed for normal use).
 *
 * <ul>
 *   <li>{@link #hackernews} — Algolia HN Search (stories, comments, polls,
 *       Show HN, Ask HN). No auth, no key.</li>
 *   <li>{@link #stackoverflow} — Stack Exchange API. No auth needed at the
 *       300-req-per-day-per-IP default; set {@code STACKEXCHANGE_KEY} to get
 *       10K/day. Tool returns the top 5 matching questions for the query.</li>
 * </ul>
 *
 * <p>Reads:
 *
 * <ul>
 *   <li>{@code STACKEXCHANGE_KEY} — optional, raises Stack Exchange rate limit</li>
 * </ul>
 */
public class QnATools {

    private static final String ALGOLIA_HN =
            "https://hn.algolia.com/api/v1/search";
    private static final String STACKEXCHANGE =
            "https://api.stackexchange.com/2.3/search";

    private static final int DEFAULT_HN_LIMIT = 10;
    private static final int MAX_HN_LIMIT = 50;

    private final OkHttpClient http;
    private final ObjectMapper mapper;
    /**
     * Optional. A null or blank value means requests go out without a key parameter.
     */
    private final String stackExchangeKey;

    public QnATools() {
        this(EnvLoader.get("STACKEXCHANGE_KEY"), defaultClient(), new ObjectMapper());
    }

    public QnATools(String stackExchangeKey) {
        this(stackExchangeKey, defaultClient(), new ObjectMapper());
    }

    public QnATools(String stackExchangeKey, OkHttpClient http, ObjectMapper mapper) {
        this.stackExchangeKey = stackExchangeKey;
        this.http = http;
        this.mapper = mapper;
    }

    /**
     * Used only when no client is passed in. The 15 s read timeout bounds how long either search
     * waits for a reply.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(15))
                .build();
    }

    // ---- public tools -----------------------------------------------------

    @Tool(
            name = "hackernews",
            description = "Search Hacker News stories via the Algolia HN API. Returns up to "
                    + "{count} stories matching the query, sorted by relevance, with title, "
                    + "points, comment count, age, external URL, and HN discussion link. "
                    + "{tags} restricts the result type — \"story\" (default), \"comment\", "
                    + "\"poll\", \"show_hn\", \"ask_hn\". No API key needed.",
            keywords = {"search", "hackernews", "hn", "tech", "startup", "yc"},
            idempotent = true
    )
    public String hackernews(
            @ToolParam(description = "The natural-language search query") String query,
            @ToolParam(description = "Number of stories (1..50; defaults to 10)", required = false,
                    defaultValue = "10") int count,
            @ToolParam(description = "Result type — \"story\" (default), \"comment\", "
                    + "\"poll\", \"show_hn\", \"ask_hn\"", required = false,
                    defaultValue = "story") String tags
    ) throws IOException {
        // Blank covers empty and whitespace-only queries. Both tools reject them before any
        // request is made.
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query must not be blank");
        }
        // Clamps into 1..50 instead of falling back to a default: 0 or -3 gives 1, 75 gives 50,
        // and 20 is kept.
        int n = Math.min(Math.max(count, 1), MAX_HN_LIMIT);
        // A null or blank tags value falls back to story. Any other value is passed through
        // unchecked, leaving an unknown type for Algolia to handle.
        String t = (tags == null || tags.isBlank()) ? "story" : tags;
        // URLEncoder produces form encoding, so the spaces in a query such as rust async runtime
        // are sent as plus signs.
        String url = ALGOLIA_HN
                + "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&tags=" + URLEncoder.encode(t, StandardCharsets.UTF_8)
                + "&hitsPerPage=" + n;
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "ZalsaVan/1.0")
                .header("Accept", "application/json")
                .build();
        // The status is checked before the body is read, so unlike the Apify tools, the error text
        // carries only the status line and not the body.
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("Hacker News (Algolia) HTTP " + resp.code() + " "
                        + resp.message());
            }
            String body = resp.body() == null ? "" : resp.body().string();
            // The raw query, not the encoded one, is passed so that the heading and the no-results
            // message echo what the caller typed.
            return formatHnResponse(body, query);
        }
    }

    @Tool(
            name = "stackoverflow_search",
            description = "Search Stack Overflow via the Stack Exchange API for questions "
                    + "matching the query in their title. Returns the top 5 questions "
                    + "with score, answer count, is-answered flag, and direct link. The "
                    + "optional STACKEXCHANGE_KEY env var raises the per-IP daily quota "
                    + "from 300 to 10,000 requests; the tool works without it.",
            keywords = {"search", "stackoverflow", "stack", "questions", "developer"},
            idempotent = true
    )
    public String stackoverflow(
            @ToolParam(description = "The natural-language search query (matched against question titles)") String query
    ) throws IOException {
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query must not be blank");
        }
        // Sort, order, site and page size are fixed; only the title search and the optional key
        // vary per call.
        StringBuilder url = new StringBuilder(STACKEXCHANGE);
        url.append("?order=desc&sort=relevance&site=stackoverflow&pagesize=5");
        // intitle matches question titles only, so the text of question bodies is not searched.
        url.append("&intitle=").append(URLEncoder.encode(query, StandardCharsets.UTF_8));
        if (stackExchangeKey != null && !stackExchangeKey.isBlank()) {
            // The key is encoded like the query and appended only when non-blank, so an empty
            // STACKEXCHANGE_KEY behaves like an unset one.
            url.append("&key=").append(URLEncoder.encode(stackExchangeKey, StandardCharsets.UTF_8));
        }
        Request req = new Request.Builder()
                .url(url.toString())
                .header("User-Agent", "ZalsaVan/1.0")
                .header("Accept", "application/json")
                .build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("Stack Exchange HTTP " + resp.code() + " "
                        + resp.message());
            }
            String body = resp.body() == null ? "" : resp.body().string();
            return formatStackOverflowResponse(body, query);
        }
    }

    // ---- formatting -------------------------------------------------------

    private String formatHnResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        // path() never returns null: a missing hits field yields a missing node, which fails
        // isArray and leads to the no-results message.
        JsonNode hits = root.path("hits");
        if (!hits.isArray() || hits.isEmpty()) {
            return "No Hacker News results for: " + query;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("**Hacker News results for '").append(query).append("':**\n\n");
        int n = 0;
        // Every hit is printed, since the count is already limited by the hitsPerPage value sent
        // with the request.
        for (JsonNode h : hits) {
            n++;
            // asText with a default returns that default only for absent or JSON-null fields. A
            // hit without a title therefore prints (no title), and missing numbers print as 0.
            String title = h.path("title").asText("(no title)");
            int points = h.path("points").asInt(0);
            int comments = h.path("num_comments").asInt(0);
            String storyUrl = h.path("url").asText("");
            String objectId = h.path("objectID").asText("");
            String createdAt = h.path("created_at").asText("");
            sb.append(n).append(". **").append(title).append("**\n");
            sb.append("   ").append(points).append(" points · ")
                    .append(comments).append(" comments");
            if (!createdAt.isEmpty()) {
                // Keeps the first ten characters of the timestamp, the date part of an ISO-8601
                // value. Shorter strings are kept whole instead of throwing.
                sb.append(" · ").append(createdAt.substring(0, Math.min(10, createdAt.length())));
            }
            sb.append('\n');
            if (!storyUrl.isEmpty()) {
                sb.append("   ").append(storyUrl).append('\n');
            }
            // The discussion link is built from objectID, so it is printed even when the hit has
            // no external URL.
            if (!objectId.isEmpty()) {
                sb.append("   discussion: https://news.ycombinator.com/item?id=")
                        .append(objectId).append('\n');
            }
        }
        return sb.toString();
    }

    private String formatStackOverflowResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        JsonNode items = root.path("items");
        if (!items.isArray() || items.isEmpty()) {
            return "No Stack Overflow questions for: " + query;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("**Stack Overflow results for '").append(query).append("':**\n\n");
        int n = 0;
        for (JsonNode item : items) {
            // A second cap at five, matching the pagesize sent, so the output never lists more
            // than five even if the reply holds more items.
            if (n >= 5) break;
            n++;
            // Titles go through stripHtml before printing, so markup in a title does not reach the
            // output.
            String title = stripHtml(item.path("title").asText("(no title)"));
            String link = item.path("link").asText("");
            int score = item.path("score").asInt(0);
            int answers = item.path("answer_count").asInt(0);
            boolean answered = item.path("is_answered").asBoolean(false);
            sb.append(n).append(". ").append(title).append('\n');
            sb.append("   score=").append(score)
                    .append(" · answers=").append(answers)
                    .append(" · answered=").append(answered)
                    .append('\n');
            if (!link.isEmpty()) {
                sb.append("   ").append(link).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * For example, "<b>Java</b>   streams" followed by a newline becomes "Java streams". A lone <
     * with no closing > is left in place.
     */
    private static String stripHtml(String html) {
        // Strips tags and collapses whitespace; HTML entities are left as they are.
        return html.replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim();
    }
}
