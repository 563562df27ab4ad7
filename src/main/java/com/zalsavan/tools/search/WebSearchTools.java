/*
 * Turns a query into one HTTP call to a public search or package-registry service and returns a
 * Markdown text summary. Each tool method checks its arguments, requires an API key where the
 * service needs one, and builds a GET URL or a JSON POST body. It runs the request on the shared
 * OkHttp client, or through a GuardedFetcher for Wikipedia and SearXNG, then hands the body text
 * to a matching format method that parses it with the shared ObjectMapper. A non-2xx status
 * becomes an IOException; an empty result list becomes a plain "No ... results" message. Two
 * volatile fields hold a per-instance private-network and trusted-instance policy.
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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web search @Tool implementations backed by OkHttp against publicly
 * available search APIs.
 *
 * <p>Tools include:
 * <ul>
 *   <li>{@link #duckduckgo} — DuckDuckGo Instant Answer API. No key required;
 *       returns definitions + related topics. Best for encyclopedic / factual
 *       lookups. Does NOT do full web search.</li>
 *   <li>{@link #wikipedia} — MediaWiki API. No key required; searches a
 *       configurable language edition (default English). Best for
 *       background / reference info.</li>
 *   <li>{@link #brave} — Brave Search API. Requires {@code BRAVE_API_KEY}.</li>
 *   <li>{@link #serpapi} — Google search results via SerpApi.
 *       Requires {@code SERPAPI_API_KEY}.</li>
 *   <li>{@link #tavily} — Tavily AI-optimized search (answer + sources in one call).
 *       Requires {@code TAVILY_API_KEY}.</li>
 *   <li>{@link #wikidata} — Wikidata entity search via wbsearchentities.
 *       No key required. Returns QIDs, labels, and descriptions.</li>
 *   <li>{@link #searxng} — Meta-search via a SearXNG instance.
 *       Default instance: https://searx.be, unless the application trusts one.
 *       Instance URL is configurable via the second parameter.</li>
 * </ul>
 *
 * <p>The constructor-injectable form lets tests supply a mock
 * {@link OkHttpClient}; the zero-arg form reads keys from
 * {@code EnvLoader} at construction.
 */
public class WebSearchTools {

    private static final Logger logger = LoggerFactory.getLogger(WebSearchTools.class);

    private static final String DDG_ENDPOINT = "https://api.duckduckgo.com/";
    /**
     * The validated edition fills the %s as the first host label, so an edition of "tr" produces
     * the Turkish-edition host.
     */
    private static final String WIKIPEDIA_BASE = "https://%s.wikipedia.org/w/api.php";
    private static final String WIKIDATA_ENDPOINT = "https://www.wikidata.org/w/api.php";
    private static final String BRAVE_ENDPOINT = "https://api.search.brave.com/res/v1/web/search";
    private static final String SERPAPI_ENDPOINT = "https://serpapi.com/search";
    private static final String TAVILY_ENDPOINT = "https://api.tavily.com/search";
    /**
     * Used only by the exa tool, which POSTs JSON here and sends the key in an x-api-key header.
     */
    private static final String EXA_ENDPOINT = "https://api.exa.ai/search";
    // SearXNG instance used when none is trusted or given
    private static final String SEARXNG_DEFAULT_INSTANCE = "https://searx.be";

    // Package-registry search endpoints (no API key required)
    private static final String NPM_ENDPOINT          = "https://registry.npmjs.org/-/v1/search";
    private static final String MAVEN_ENDPOINT         = "https://search.maven.org/solrsearch/select";

    // Shared JSON media type for POST bodies
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json");

    /**
     * The single client behind every request, including those made through the two GuardedFetcher
     * instances built from it, so its timeouts apply to all tools.
     */
    private final OkHttpClient http;
    private final ObjectMapper mapper;
    /**
     * Keys may be null or blank. They are checked only when the matching tool runs, through
     * requireKey, so a missing key fails that one tool with IllegalStateException and leaves the
     * others usable.
     */
    private final String braveApiKey;
    private final String serpApiKey;
    private final String tavilyApiKey;
    private final String exaApiKey;
    private static final int DEFAULT_LIMIT = 5;

    /** Reads API keys from {@link EnvLoader} at construction. */
    public WebSearchTools() {
        // Keys are read from EnvLoader once, here, into final fields, so a key set in the
        // environment afterwards takes effect only in a new instance.
        this(
            EnvLoader.get("BRAVE_API_KEY"),
            EnvLoader.get("SERPAPI_API_KEY"),
            EnvLoader.get("TAVILY_API_KEY"),
            EnvLoader.get("EXA_API_KEY"),
            defaultClient(),
            new ObjectMapper()
        );
    }

    /** Explicit keys with the default client. */
    public WebSearchTools(String braveApiKey,
                          String serpApiKey,
                          String tavilyApiKey,
                          String exaApiKey) {
        // Same client and mapper defaults as the no-argument form, but any key may be passed as
        // null to leave that tool unusable.
        this(braveApiKey, serpApiKey, tavilyApiKey, exaApiKey, defaultClient(), new ObjectMapper());
    }

    /** Explicit keys + client — for tests or libraries that manage their own. */
    public WebSearchTools(String braveApiKey,
                          String serpApiKey,
                          String tavilyApiKey,
                          String exaApiKey,
                          OkHttpClient http,
                          ObjectMapper mapper) {
        this.braveApiKey = braveApiKey;
        this.serpApiKey = serpApiKey;
        this.tavilyApiKey = tavilyApiKey;
        this.exaApiKey = exaApiKey;
        this.http = http;
        this.mapper = mapper;
        // Both fetchers wrap the client passed in, so a mock client supplied by a test also serves
        // the guarded Wikipedia and SearXNG paths.
        this.searxngFetcher = new GuardedFetcher(http, "searxng");
        this.wikipediaFetcher = new GuardedFetcher(http, "wikipedia");
        // The environment's private-network setting is read once per instance;
        // allowPrivateNetwork(boolean) later overrides it for this instance only.
        this.allowPrivateNetwork = GuardedFetcher.envAllowsPrivate();
    }

    /**
     * Bounded timeouts stop a stalled service from holding a tool call indefinitely: at most 5
     * seconds to connect and 15 seconds of read inactivity.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(5))
            .readTimeout(Duration.ofSeconds(15))
            .build();
    }

    // -------------------------------------------------------------------------
    // DuckDuckGo Instant Answer
    // -------------------------------------------------------------------------

    /**
     * Query DuckDuckGo's Instant Answer API and return a Markdown
     * summary of the structured response (abstract, related
     * topics). No API key required.
     */
    @Tool(
        name = "duckduckgo",
        description = "Query the DuckDuckGo Instant Answer API for definitions, "
            + "general knowledge, and factual lookups. No API key needed. "
            + "Best for: 'what is X', 'who is Y', encyclopedic facts. "
            + "Returns a structured Markdown summary with up to 5 related topics, "
            + "or a 'no instant answers' message if the API has nothing for the query "
            + "(common for news / sports / real-time queries — try a web search engine instead).",
        keywords = {"search", "duckduckgo", "ddg", "definition", "fact", "knowledge"},
        idempotent = true)
    public String duckduckgo(
        @ToolParam(description = "The natural-language search query")
        String query) throws IOException {

        // Checked here rather than left to the service, so a blank query fails fast with
        // IllegalArgumentException and no request is made.
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query must not be blank");
        }

        // The query is form-encoded with URLEncoder, so a space becomes '+' and an '&' or '='
        // inside the query cannot add parameters. The remaining parameters are fixed text.
        String url = DDG_ENDPOINT + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&format=json&no_html=1&skip_disambig=1";

        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", "ZalsaVan/1.0")
            .build();

        // try-with-resources closes the response even when the status check throws, which releases
        // the connection back to the client.
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("DuckDuckGo returned HTTP " + response.code()
                    + " " + response.message());
            }
            // A missing body is read as the empty string and passed to the formatter like any
            // other text.
            String body = response.body() == null ? "" : response.body().string();
            return formatDdgResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // Wikipedia
    // -------------------------------------------------------------------------

    /**
     * Search Wikipedia via the MediaWiki API and return the top matching
     * article titles + short snippets. Language edition defaults to
     * {@code "en"}; pass {@code "tr"} to target turkish, etc.
     */
    @Tool(
        name = "wikipedia",
        description = "Search Wikipedia via the MediaWiki API and return the top "
            + "matching article titles + snippets. Returns the language edition's "
            + "results (default English). No API key needed. Use this for encyclopedic "
            + "depth — biographies, history, concepts. For real-time events / news, "
            + "use a web search engine instead.",
        keywords = {"search", "wikipedia", "wiki", "encyclopedia", "knowledge", "biography"},
        idempotent = true)
    public String wikipedia(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "Number of results (1..50; defaults to 5)",
            required = false, defaultValue = "5")
        int limit,
        @ToolParam(description = "Wikipedia edition code (e.g. \"en\", \"tr\", \"zh-yue\"): letters, digits and single hyphens; defaults to \"en\"",
            required = false, defaultValue = "en")
        String language) throws IOException {

        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query must not be blank");
        }

        // Out-of-range limits fall back to 5 rather than being clamped to the nearest bound: 0 or
        // 51 both give 5, while 50 is kept.
        int effectiveLimit = (limit > 0 && limit <= 50) ? limit : DEFAULT_LIMIT;
        // The edition becomes a host label in the URL, so it must pass languageLabel first. "EN"
        // is normalised to "en", and a value containing a dot, slash or space fails the pattern
        // and throws.
        String edition = languageLabel(language, "Wikipedia edition code such as \"en\" or \"zh-yue\"");
        String base = String.format(WIKIPEDIA_BASE, edition);

        String url = base + "?action=query&list=search&srsearch="
                + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&srlimit=" + effectiveLimit
                + "&format=json&utf8=1";

        // Unlike the fixed-host tools that call the client directly, this goes through
        // wikipediaFetcher with the instance's current private-network flag. bodyText then reads
        // the whole reply with no size cap.
        String body = wikipediaFetcher.get(url, allowPrivateNetwork, WebSearchTools::bodyText);
        // The validated edition is passed on, so result links and the empty-result message name
        // the same language host that was searched.
        return formatWikipediaResponse(body, query, edition);
    }

    /** Default language when no {@code language} parameter is supplied (blank counts as absent). */
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Accepted language label: lower-case letters and digits, starting with a
     * letter, in hyphen-separated parts with no empty part.
     */
    private static final Pattern LANGUAGE_LABEL =
            Pattern.compile("[a-z][a-z0-9]*(-[a-z0-9]+)*");

    /** Longest accepted language label. */
    private static final int MAX_LANGUAGE_LENGTH = 63;

    /** Longest potentially hostile model-controlled value repeated in rejection text. */
    private static final int LANGUAGE_ECHO_CAP = 32;

    /**
     * Normalises and validates a language code used in a request URL: a
     * missing or blank value falls back to {@code "en"}, a present one is
     * lower-cased and must be letters / digits / single hyphens, at most
     * 63 characters.
     *
     * @throws IllegalArgumentException when the code does not have that shape
     */
    private static String languageLabel(String code, String shape) {
        // Null and blank both mean "not supplied" and return "en" without any validation, so an
        // omitted language never raises an exception.
        if (code == null || code.isBlank()) {
            return DEFAULT_LANGUAGE;
        }
        // Fold case before the anchored match.
        String normalised = code.toLowerCase(Locale.ROOT);
        // The length test runs first, so an overlong value is rejected without running the regex.
        // matches() anchors the whole string, so "zh-yue" passes, while "1en" (leading digit) and
        // "-en", "en-" or "en--us" (empty part) fail.
        if (normalised.length() > MAX_LANGUAGE_LENGTH
                || !LANGUAGE_LABEL.matcher(normalised).matches()) {
            // The message shows the raw input, not the lower-cased form, and passes it through
            // echo so that its length and invisible characters stay bounded.
            throw new IllegalArgumentException("language must be a " + shape
                    + " (letters, digits and single hyphens, at most "
                    + MAX_LANGUAGE_LENGTH + " characters): " + echo(code));
        }
        return normalised;
    }

    /**
     * Renders a possibly hostile model-controlled value for exception text
     * without exploding diagnostics or visually rendering invisible Unicode.
     */
    private static String echo(String value) {
        // Values of up to 32 chars are echoed whole, with only their invisible code points
        // escaped.
        if (value.length() <= LANGUAGE_ECHO_CAP) {
            return "'" + escapeInvisible(value) + "'";
        }
        // Avoid splitting a surrogate pair at the substring boundary.
        int end = Character.isHighSurrogate(value.charAt(LANGUAGE_ECHO_CAP - 1))
                ? LANGUAGE_ECHO_CAP - 1 : LANGUAGE_ECHO_CAP;
        // Longer values keep their first 32 UTF-16 units, or 31 if unit 32 is a high surrogate,
        // and report the full length. For example, a 40-char value prints its first 32 units, an
        // ellipsis and "(40 characters)".
        return "'" + escapeInvisible(value.substring(0, end)) + "…' ("
                + value.length() + " characters)";
    }

    /** Escapes format/control/separator/surrogate code points in caller-owned text. */
    private static String escapeInvisible(String value) {
        // Sized for the usual case in which nothing needs escaping; escapes grow the builder as
        // needed.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ) {
            // Walking by code point keeps surrogate pairs together. An unpaired surrogate comes
            // back from codePointAt as itself, one char long, and is caught by the SURROGATE test
            // in isInvisible.
            int codePoint = value.codePointAt(i);
            int chars = Character.charCount(codePoint);
            if (isInvisible(codePoint)) {
                for (int ch = i; ch < i + chars; ch++) {
                    // Each UTF-16 unit of an invisible code point becomes a six-character
                    // backslash-u escape with four lower-case hex digits. A zero-width space
                    // therefore appears as the escape ending in 200b, and a supplementary code
                    // point becomes two escapes.
                    escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) value.charAt(ch)));
                }
            } else {
                escaped.appendCodePoint(codePoint);
            }
            // Advancing by charCount keeps i on code-point boundaries for the next codePointAt.
            i += chars;
        }
        return escaped.toString();
    }

    /**
     * ISO controls cover U+0000 to U+001F and U+007F to U+009F. The type checks add format
     * characters such as zero-width and bidirectional marks, the line and paragraph separators,
     * and lone surrogates.
     */
    private static boolean isInvisible(int codePoint) {
        int type = Character.getType(codePoint);
        return Character.isISOControl(codePoint)
                || type == Character.FORMAT
                || type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR
                || type == Character.SURROGATE;
    }

    /** Reads the whole response body as text. */
    private static String bodyText(Response response, HttpUrl hop) throws IOException {
        // This reader and searxngBody share the (Response, HttpUrl) shape that GuardedFetcher.get
        // takes as its last argument. This one reads the whole body with no size limit and turns a
        // missing body into the empty string.
        return response.body() == null ? "" : response.body().string();
    }

    /** Byte cap on a searxng response body (2 MiB). */
    static final int MAX_SEARXNG_BODY_BYTES = 2 << 20;

    /**
     * Reads a searxng answer with a byte cap. Exceeding the cap is an error,
     * never a truncated result — a partial JSON body would look like
     * "no results".
     */
    private static String searxngBody(Response response, HttpUrl hop) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            return "";
        }
        // A declared Content-Length over the cap fails at once without reading anything. An
        // unknown length (-1) or a small one goes on to the source check: request(cap + 1) buffers
        // up to one byte past the cap and returns false only if the stream ends first. For
        // example, a chunked 3 MiB reply fills cap + 1 bytes, returns true and is refused.
        if (body.contentLength() <= MAX_SEARXNG_BODY_BYTES
                && !body.source().request(MAX_SEARXNG_BODY_BYTES + 1L)) {
            // string() reads from the same source, so the bytes already buffered by request are
            // consumed from the buffer rather than fetched again.
            return body.string();
        }
        // The message names the scheme, host, port and path but leaves out the query, so the
        // search text is not repeated in the error.
        throw new IOException("searxng — response body over the "
                + MAX_SEARXNG_BODY_BYTES + "-byte cap: " + hop.scheme()
                + "://" + hop.host() + ":" + hop.port() + hop.encodedPath());
    }

    // -------------------------------------------------------------------------
    // Brave Search
    // -------------------------------------------------------------------------

    /**
     * Query the Brave Search API. Requires {@code BRAVE_API_KEY}; if the key
     * is missing, throws an {@link IllegalStateException} describing the
     * requirement so the caller knows immediately.
     */
    @Tool(
        name = "brave_search",
        description = "Web search via the Brave Search API — fast, privacy- "
            + "respecting, and good general-purpose recall including news / "
            + "sports / real-time topics. Requires BRAVE_API_KEY. Returns "
            + "a Markdown-formatted list of result titles, URLs, and short "
            + "descriptions.",
        keywords = {"search", "brave", "web", "news"},
        idempotent = true)
    public String brave(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "Number of results (1..20; defaults to 5)",
            required = false, defaultValue = "5")
        int count) throws IOException {

        // The query is checked before the key, so a blank query reports IllegalArgumentException
        // even when BRAVE_API_KEY is also missing.
        requireQuery(query);
        String key = requireKey(braveApiKey, "BRAVE_API_KEY", "brave_search");
        // Counts outside 1..20 fall back to 5 rather than to the nearest bound: 25 gives 5, and 20
        // stays 20.
        int n = count > 0 && count <= 20 ? count : DEFAULT_LIMIT;

        String url = BRAVE_ENDPOINT + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                   + "&count=" + n;

        // The key travels in a request header rather than in the URL.
        Request request = new Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Subscription-Token", key)
            .header("User-Agent", "ZalsaVan/1.0")
            .build();

        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Brave Search HTTP " + response.code()
                    + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatBraveResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // SerpApi (Google result parser)
    // -------------------------------------------------------------------------

    /**
     * Query SerpApi, which returns structured Google search results.
     * Requires {@code SERPAPI_API_KEY}. Use when Brave's coverage misses
     * what Google would surface.
     */
    @Tool(
        name = "serpapi",
        description = "Google search results via SerpApi (paid). Useful for "
            + "complex queries where you want Google's relevance ranking — "
            + "Knowledge Graph, answer boxes, organic results, and "
            + "\"People Also Ask\" sections all parsed in one call. "
            + "Requires SERPAPI_API_KEY.",
        keywords = {"search", "google", "serpapi", "serp"},
        idempotent = true)
    public String serpapi(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "SerpApi engine — \"google\" (default), "
            + "\"bing\", \"duckduckgo\", \"yahoo\", \"baidu\", \"yandex\"",
            required = false, defaultValue = "google")
        String engine) throws IOException {

        requireQuery(query);
        String key = requireKey(serpApiKey, "SERPAPI_API_KEY", "serpapi");
        // Any non-blank engine name is passed through unchecked apart from URL-encoding; only null
        // or blank falls back to "google".
        String engineName = (engine == null || engine.isBlank()) ? "google" : engine;

        // All three values, the key included, are URL-encoded into the query string, because this
        // service takes its key as a request parameter.
        String url = SERPAPI_ENDPOINT
                + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&api_key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "&engine=" + URLEncoder.encode(engineName, StandardCharsets.UTF_8);

        Request request = new Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .build();

        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("SerpApi HTTP " + response.code()
                    + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatSerpApiResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // Tavily AI-optimized search
    // -------------------------------------------------------------------------

    /**
     * Query the Tavily API. Tavily is optimized for AI/RAG workflows:
     * it returns an LLM-friendly answer summary plus the raw snippets it
     * was derived from, all within one structured response.
     * Requires {@code TAVILY_API_KEY}.
     */
    @Tool(
        name = "tavily",
        description = "AI-optimized search via the Tavily API. Best for "
            + "research-quality results: returns an LLM-summarized answer "
            + "plus the source documents the answer is grounded in, all in "
            + "one call. Requires TAVILY_API_KEY.",
        keywords = {"search", "tavily", "ai", "research", "rag"},
        idempotent = true)
    public String tavily(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "Search depth — \"basic\" (default, faster) "
            + "or \"advanced\" (deeper crawl, slower)",
            required = false, defaultValue = "basic")
        String depth) throws IOException {

        requireQuery(query);
        String key = requireKey(tavilyApiKey, "TAVILY_API_KEY", "tavily");
        // A blank depth means "basic". Anything else must match exactly, so "Advanced" with a
        // capital letter is refused before any request is made.
        String searchDepth = (depth == null || depth.isBlank()) ? "basic" : depth;
        if (!searchDepth.equals("basic") && !searchDepth.equals("advanced")) {
            throw new IllegalArgumentException(
                "Unsupported depth '" + depth + "' — use \"basic\" or \"advanced\"");
        }

        // JSON POST body; Tavily takes the API key inside it
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps the keys in insertion order in the serialised JSON. The result count
        // is fixed at 5, and include_answer requests the summary that formatTavilyResponse prints
        // first.
        payload.put("api_key", key);
        payload.put("query", query);
        payload.put("search_depth", searchDepth);
        payload.put("include_answer", true);
        payload.put("max_results", 5);

        // Serialising through the mapper escapes quotes and control characters in the query, so
        // the user's text cannot break the JSON body.
        String json = mapper.writeValueAsString(payload);
        Request request = new Request.Builder()
            .url(TAVILY_ENDPOINT)
            .header("Content-Type", "application/json")
            .post(RequestBody.create(json, JSON_MEDIA))
            .build();

        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Tavily HTTP " + response.code()
                    + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatTavilyResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // Exa neural search
    // -------------------------------------------------------------------------

    /**
     * Query the Exa API (formerly Metaphor). Exa is a neural/semantic search
     * engine built for LLM workflows — it returns highlights, full text, and
     * URLs in one structured response.
     * Requires {@code EXA_API_KEY}.
     */
    @Tool(
        name = "exa",
        description = "Neural search via Exa (formerly Metaphor). Built "
            + "specifically for LLM use cases — returns highlights and "
            + "extracted text alongside URLs, with optional autoprompt for "
            + "query refinement. Requires EXA_API_KEY.",
        keywords = {"search", "exa", "neural", "metaphor", "highlights", "rag"},
        idempotent = true)
    public String exa(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "Number of results (1..25; defaults to 10)",
            required = false, defaultValue = "10")
        int numResults) throws IOException {

        requireQuery(query);
        String key = requireKey(exaApiKey, "EXA_API_KEY", "exa");
        // Counts outside 1..25 fall back to 10: 0 gives 10, and 25 stays 25.
        int n = numResults > 0 && numResults <= 25 ? numResults : 10;

        // The nested contents map asks for both full text and highlights for each result.
        // formatExaResponse prints highlights when there are any and falls back to the text
        // otherwise.
        Map<String, Object> contents = new java.util.LinkedHashMap<>();
        contents.put("text", true);
        contents.put("highlights", true);

        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("query", query);
        payload.put("type", "neural");
        payload.put("useAutoprompt", true);
        payload.put("numResults", n);
        payload.put("contents", contents);

        // As with tavily, the mapper builds the body, but here the key is sent in a header rather
        // than inside the JSON.
        String json = mapper.writeValueAsString(payload);
        Request request = new Request.Builder()
            .url(EXA_ENDPOINT)
            .header("x-api-key", key)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .post(RequestBody.create(json, JSON_MEDIA))
            .build();

        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // On failure the error body, when there is one, goes into the exception text
                // instead of the status message, so the service's own error detail reaches the
                // caller.
                String err = response.body() != null ? response.body().string() : response.message();
                throw new IOException("Exa HTTP " + response.code() + ": " + err);
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatExaResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // Wikidata entity search
    // -------------------------------------------------------------------------

    /**
     * Search Wikidata via wbsearchentities. Returns structured entity matches
     * with their QID, label, and description in the requested language.
     * No API key required.
     */
    @Tool(
        name = "wikidata",
        description = "Query Wikidata for structured-knowledge entities "
            + "(people, places, concepts, …) and return their QID, label, "
            + "and short description. Returns up to {limit} matches in the "
            + "requested language. No API key needed. Useful when you want "
            + "canonical IDs to follow up with SPARQL queries against the "
            + "Wikidata Query Service.",
        keywords = {"search", "wikidata", "knowledge", "entity", "qid", "linked-data"},
        idempotent = true)
    public String wikidata(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "Number of results (1..50; defaults to 5)",
            required = false, defaultValue = "5")
        int limit,
        @ToolParam(description = "Wikidata language code (e.g. \"en\", \"tr\", \"zh-hans\"): letters, digits and single hyphens; defaults to \"en\"",
            required = false, defaultValue = "en")
        String language) throws IOException {

        requireQuery(query);
        // Out-of-range limits become 5, the same rule as in wikipedia.
        int n = limit > 0 && limit <= 50 ? limit : DEFAULT_LIMIT;
        // The validated label is appended below without encoding: the pattern admits only
        // lower-case letters, digits and hyphens, none of which need escaping in a query string.
        String lang = languageLabel(language, "Wikidata language code such as \"en\" or \"zh-hans\"");

        String url = WIKIDATA_ENDPOINT
                + "?action=wbsearchentities"
                + "&search=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&language=" + lang
                + "&limit=" + n
                + "&format=json";

        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", "ZalsaVan/1.0 (https://search-tools.example)")
            .header("Accept", "application/json")
            .build();

        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Wikidata HTTP " + response.code()
                    + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatWikidataResponse(body, query, lang);
        }
    }

    // -------------------------------------------------------------------------
    // SearXNG self-hosted meta-search
    // -------------------------------------------------------------------------

    /** Guarded fetcher for every SearXNG request, built on the {@code http} client. */
    private final GuardedFetcher searxngFetcher;

    /** Guarded fetcher for Wikipedia requests, built on the {@code http} client. */
    private final GuardedFetcher wikipediaFetcher;

    /**
     * Whether guarded fetches may reach PRIVATE / loopback / link-local
     * addresses. Starts from {@link GuardedFetcher#envAllowsPrivate()},
     * captured once at construction; {@link #allowPrivateNetwork(boolean)}
     * replaces it per instance.
     */
    private volatile boolean allowPrivateNetwork;

    /**
     * The application-sanctioned SearXNG instance, default {@code null} — a
     * {@code searxng} call then passes its {@code instance} argument straight
     * through. An application sets one with {@link #trustSearxngInstance}.
     * While it is set, only that instance is searched: the tool calls it with
     * no argument, and any other {@code instance} value — public or private —
     * is refused, so a model-supplied URL cannot steer a request at an
     * arbitrary host.
     */
    private volatile HttpUrl trustedSearxng;

    /**
     * Allow the guarded fetches ({@link #searxng}, {@link #wikipedia}) to reach
     * PRIVATE / loopback / link-local targets, e.g. a self-hosted SearXNG on the
     * host or LAN, which the private-address guard would otherwise refuse.
     *
     * @param allow {@code true} to permit private addresses, {@code false} to
     *              refuse them
     * @return this
     */
    public WebSearchTools allowPrivateNetwork(boolean allow) {
        // The field is volatile, so a change is seen by later reads in other threads. Both guarded
        // tools read it once per call, so a single call never mixes two settings.
        this.allowPrivateNetwork = allow;
        // Returns this so the setter can be chained after construction, for example with
        // trustSearxngInstance.
        return this;
    }

    /**
     * Opt the application into a sanctioned SearXNG instance.
     *
     * <p>While set, {@link #searxng} searches only this instance: a call passes
     * no {@code instance} argument, and any other {@code instance} value — public
     * or private — is refused.
     *
     * <p>An invalid URL throws {@link IllegalArgumentException} immediately,
     * not on the first call. {@code null} clears the opt-in, returning
     * {@link #searxng} to pass-through search.
     *
     * @param baseUrl the sanctioned instance's base URL, or {@code null} to clear
     * @return this
     */
    public WebSearchTools trustSearxngInstance(String baseUrl) {
        // null is the only way to clear the opt-in. A blank string goes on to HttpUrl.parse, which
        // fails on it, and the method throws.
        if (baseUrl == null) {
            this.trustedSearxng = null;
            return this;
        }
        // HttpUrl.parse returns null for anything that is not an absolute http or https URL, so
        // other schemes fail the check below.
        HttpUrl parsed = HttpUrl.parse(baseUrl);
        // Userinfo, a query or a fragment in the trusted base is refused.
        if (parsed == null
                || !(parsed.username().isEmpty() && parsed.password().isEmpty())
                || parsed.query() != null || parsed.fragment() != null) {
            throw new IllegalArgumentException(
                    "trusted searxng instance must be an http(s) base URL without user info, query or fragment: "
                            + baseUrl);
        }
        // The parsed form is stored, so later comparisons and the request builder work on OkHttp's
        // normalised URL rather than on the caller's text.
        this.trustedSearxng = parsed;
        return this;
    }

    /**
     * Whether {@code instance} names the sanctioned instance. Compared on the
     * PARSED URL, not the raw string, so a trailing slash, different-case host
     * or explicit default port still matches.
     */
    private static boolean isTrustedInstance(HttpUrl trusted, String instance) {
        // An instance that does not parse never matches, so the caller gets searxng's refusal
        // rather than a parse error.
        HttpUrl supplied = HttpUrl.parse(instance);
        // Both sides get a trailing slash before equals, so a base ending in /searx and one ending
        // in /searx/ compare equal. HttpUrl has already lower-cased the host and dropped a default
        // port while parsing.
        return supplied != null && withTrailingSlash(supplied).equals(withTrailingSlash(trusted));
    }

    /** Normalise to a trailing slash, so bases with and without one compare equal. */
    private static HttpUrl withTrailingSlash(HttpUrl url) {
        // Appending an empty path segment is how HttpUrl adds the slash: a path of /searx becomes
        // /searx/, while a bare host already has the path / and is returned unchanged.
        return url.encodedPath().endsWith("/")
                ? url
                : url.newBuilder().addPathSegment("").build();
    }

    /**
     * Query a SearXNG instance for privacy-aggregated web results. Defaults to
     * the trusted instance, else the public https://searx.be instance; without
     * a trusted instance, pass a custom {@code instance} base URL to target
     * your self-hosted deployment.
     */
    @Tool(
        name = "searxng",
        description = "Self-hosted meta-search via a SearXNG instance. "
            + "Aggregates multiple search engines without tracking. "
            + "{instance} accepts a public http(s) SearXNG instance URL; a "
            + "private or local instance is refused unless the application "
            + "allows the private network. When the application trusts an "
            + "instance, only that instance is searched: omit {instance}; any "
            + "other instance is refused. Defaults to the application's "
            + "trusted instance, else https://searx.be. {categories} narrows "
            + "the search (\"general\", \"images\", \"news\", \"science\", "
            + "\"social media\", …); defaults to \"general\".",
        keywords = {"search", "searxng", "self-hosted", "meta-search", "privacy"},
        idempotent = true)
    public String searxng(
        @ToolParam(description = "The natural-language search query")
        String query,
        @ToolParam(description = "Public http(s) SearXNG instance base URL; "
            + "defaults to the application's trusted instance, else "
            + "https://searx.be; while an instance is trusted, omit it: only "
            + "the trusted URL itself is accepted",
            required = false)
        String instance,
        @ToolParam(description = "Comma-separated categories (general/images/news/science/…); "
            + "defaults to \"general\"",
            required = false, defaultValue = "general")
        String categories,
        @ToolParam(description = "Language code or \"auto\"; defaults to \"auto\"",
            required = false, defaultValue = "auto")
        String language) throws IOException {

        // Validated first, so a blank query fails before the instance argument is considered at
        // all.
        requireQuery(query);

        // Read the configuration once, so the dispatch below sees one coherent
        // configuration even if it is reset mid-flight.
        HttpUrl trusted = trustedSearxng;
        boolean allowPrivate = allowPrivateNetwork;
        // Blank categories and language fall back to "general" and "auto". Neither is otherwise
        // validated; both are only URL-encoded.
        String cats = (categories == null || categories.isBlank()) ? "general" : categories;
        String lang = (language == null || language.isBlank()) ? "auto" : language;

        // A blank instance counts as omitted, so while an instance is trusted an empty string is
        // accepted rather than refused.
        boolean instanceGiven = instance != null && !instance.isBlank();

        // With a trusted base, "search" is added as a path segment, so a base of /searx or /searx/
        // is queried at /searx/search. The values are encoded with URLEncoder and added as
        // already-encoded parameters, so HttpUrl does not escape them a second time.
        if (trusted != null) {
            // The app opted into ONE sanctioned instance. Search only it: refuse
            // any other `instance` value or the request could be steered at an
            // arbitrary host.
            if (instanceGiven && !isTrustedInstance(trusted, instance)) {
                // The refusal does not echo the supplied instance, and it is raised before any
                // request is made.
                throw new IOException("searxng — instance not allowed by the SSRF guard: "
                        + "the application trusts one searxng instance and searches only "
                        + "there; omit instance to search it");
            }
            // The search path is appended to the trusted base path.
            HttpUrl request = trusted.newBuilder()
                    .addPathSegment("search")
                    .addEncodedQueryParameter("q", URLEncoder.encode(query, StandardCharsets.UTF_8))
                    .addEncodedQueryParameter("format", "json")
                    .addEncodedQueryParameter("categories", URLEncoder.encode(cats, StandardCharsets.UTF_8))
                    .addEncodedQueryParameter("language", URLEncoder.encode(lang, StandardCharsets.UTF_8))
                    .build();
            // Only the trusted request itself may reach a private address; any
            // other hop only if the private network is allowed.
            String body = searxngFetcher.get(request.toString(),
                    hop -> allowPrivate || hop.equals(request), WebSearchTools::searxngBody);
            // The header label drops one trailing slash, to match the form shown on the
            // pass-through path.
            String label = trusted.toString();
            if (label.endsWith("/")) {
                label = label.substring(0, label.length() - 1);
            }
            return formatSearxngResponse(body, query, label);
        }

        // No opt-in: pass the caller's instance straight through (or the public
        // default). The address guard still applies — a private instance is
        // refused unless the deployment or the application allowed the private
        // network.
        String base = instanceGiven ? instance : SEARXNG_DEFAULT_INSTANCE;
        // One trailing slash is dropped before "/search" is appended, so a base ending in "/" does
        // not produce a double slash. The caller's string is otherwise concatenated as is, not
        // parsed.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        String url = base + "/search"
                + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&format=json"
                + "&categories=" + URLEncoder.encode(cats, StandardCharsets.UTF_8)
                + "&language=" + URLEncoder.encode(lang, StandardCharsets.UTF_8);

        // Here the guard gets the plain flag, so a private target, including a named self-hosted
        // instance, is refused unless private access is allowed. The body is read through the 2
        // MiB capped reader.
        String body = searxngFetcher.get(url, allowPrivate, WebSearchTools::searxngBody);
        // The header shows the base actually used, which is the public default when no instance
        // was given.
        return formatSearxngResponse(body, query, base);
    }

    // -------------------------------------------------------------------------
    // Shared helpers
    // -------------------------------------------------------------------------

    private static void requireQuery(String query) {
        // duckduckgo and wikipedia carry the same check inline. A blank query raises
        // IllegalArgumentException, distinct from the IllegalStateException that requireKey raises
        // for a missing key.
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query must not be blank");
        }
    }

    private static String requireKey(String key, String envVar, String engineName) {
        // Blank counts as missing, so an environment variable set to spaces never reaches the
        // service. The message names both the tool and its variable so the caller knows which one
        // to set.
        if (key == null || key.isBlank()) {
            throw new IllegalStateException(
                "Missing API key for '" + engineName + "' — set the "
                + envVar + " environment variable, or pass the key "
                + "to the WebSearchTools explicit-keys constructor.");
        }
        return key;
    }

    private String formatBraveResponse(String body, String query) throws IOException {
        // readTree throws a Jackson exception on malformed JSON; that exception is an IOException
        // and propagates out of the tool method.
        JsonNode root = mapper.readTree(body);
        // path() never returns null: a missing "web" or "results" yields a missing node, which is
        // not an array and so lands in the no-results branch.
        JsonNode results = root.path("web").path("results");
        if (!results.isArray() || results.isEmpty()) {
            return "No Brave Search results for: " + query;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**Brave Search results for '").append(query).append("':**\n\n");
        int n = 0;
        // Every element of the array is listed, so the number of entries follows the count
        // parameter sent in the request.
        for (JsonNode r : results) {
            n++;
            // asText with a default covers missing fields: a missing title prints "Untitled", and
            // a missing url prints an indented empty line.
            sb.append(n).append(". **").append(r.path("title").asText("Untitled")).append("**\n");
            sb.append("   ").append(r.path("url").asText("")).append('\n');
            String desc = r.path("description").asText("");
            if (!desc.isEmpty()) {
                // Only the description goes through stripHtml; titles are printed as received.
                sb.append("   ").append(stripHtml(desc)).append('\n');
            }
        }
        return sb.toString();
    }

    private String formatSerpApiResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        StringBuilder sb = new StringBuilder();

        // Answer box
        if (root.has("answer_box")) {
            JsonNode box = root.get("answer_box");
            // Only a non-empty answer field is printed, so an answer box without one adds nothing.
            String ans = box.path("answer").asText("");
            if (!ans.isEmpty()) {
                sb.append("**Answer Box:** ").append(ans).append("\n\n");
            }
        }
        if (root.has("knowledge_graph")) {
            JsonNode kg = root.get("knowledge_graph");
            String title = kg.path("title").asText("");
            String desc = kg.path("description").asText("");
            // Either a title or a description is enough to print the Knowledge Graph block.
            if (!title.isEmpty() || !desc.isEmpty()) {
                sb.append("**Knowledge Graph:** ").append(title).append('\n');
                if (!desc.isEmpty()) sb.append(desc).append("\n\n");
            }
        }

        JsonNode organic = root.path("organic_results");
        if (organic.isArray() && !organic.isEmpty()) {
            sb.append("**Organic Results:**\n\n");
            int n = 0;
            for (JsonNode r : organic) {
                // Capped at 5 organic results, however many the service returns.
                if (n >= 5) break;
                n++;
                sb.append(n).append(". **").append(r.path("title").asText("Untitled")).append("**\n");
                sb.append("   ").append(r.path("link").asText("")).append('\n');
                String snippet = r.path("snippet").asText("");
                if (!snippet.isEmpty()) sb.append("   ").append(snippet).append('\n');
            }
        }

        // The no-results message appears only when none of the three sections appended any text.
        if (sb.length() == 0) {
            return "No SerpApi results for: " + query;
        }
        return sb.toString();
    }

    private String formatTavilyResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        StringBuilder sb = new StringBuilder();

        // The answer is appended first, so the summary comes before its sources.
        String answer = root.path("answer").asText("");
        if (!answer.isEmpty()) {
            sb.append("**AI Answer:**\n").append(answer).append("\n\n");
        }

        JsonNode results = root.path("results");
        if (results.isArray() && !results.isEmpty()) {
            sb.append("**Sources:**\n\n");
            int n = 0;
            for (JsonNode r : results) {
                // The cap of 5 matches the max_results value sent in the request payload.
                if (n >= 5) break;
                n++;
                sb.append(n).append(". **").append(r.path("title").asText("Untitled")).append("**\n");
                sb.append("   ").append(r.path("url").asText("")).append('\n');
                String content = r.path("content").asText("");
                if (!content.isEmpty()) {
                    // Content over 300 chars is cut to its first 300 and marked with "...", so a
                    // 450-char snippet prints as 303 characters.
                    String snippet = content.length() > 300 ? content.substring(0, 300) + "..." : content;
                    sb.append("   ").append(snippet).append('\n');
                }
            }
        }

        if (sb.length() == 0) {
            return "No Tavily results for: " + query;
        }
        return sb.toString();
    }

    private String formatWikidataResponse(String body, String query, String language)
            throws IOException {
        JsonNode root = mapper.readTree(body);
        // Matches are read from the top-level search array. A missing or empty array gives a
        // message that names the language that was searched.
        JsonNode results = root.path("search");
        if (!results.isArray() || results.isEmpty()) {
            return "No Wikidata entities for '" + query + "' (" + language + ").";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**Wikidata results for '").append(query).append("':**\n\n");
        int n = 0;
        for (JsonNode r : results) {
            n++;
            String id = r.path("id").asText();
            String label = r.path("label").asText("");
            String desc = r.path("description").asText("");
            // Each entry prints the id, then the label when there is one, inside one bold span,
            // followed by a link built from the id.
            sb.append(n).append(". **").append(id);
            if (!label.isEmpty()) sb.append(" — ").append(label);
            sb.append("**\n");
            if (!desc.isEmpty()) sb.append("   ").append(desc).append('\n');
            sb.append("   https://www.wikidata.org/wiki/").append(id).append('\n');
        }
        return sb.toString();
    }

    private String formatSearxngResponse(String body, String query, String instance)
            throws IOException {
        // instance is the display label chosen by searxng, and it appears in both the header and
        // the empty-result message.
        JsonNode root = mapper.readTree(body);
        JsonNode results = root.path("results");
        if (!results.isArray() || results.isEmpty()) {
            return "No SearXNG results for '" + query + "' (instance: " + instance + ").";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**SearXNG results for '").append(query).append("'")
          .append(" (").append(instance).append("):**\n\n");
        int n = 0;
        for (JsonNode r : results) {
            // At most 10 results are listed, and their content is printed whole, without stripHtml
            // or truncation.
            if (n >= 10) break;
            n++;
            sb.append(n).append(". **").append(r.path("title").asText("Untitled")).append("**\n");
            sb.append("   ").append(r.path("url").asText("")).append('\n');
            String content = r.path("content").asText("");
            if (!content.isEmpty()) {
                sb.append("   ").append(content).append('\n');
            }
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Response formatting
    // -------------------------------------------------------------------------

    /**
     * Parse DDG's JSON response into a compact Markdown summary. The
     * {@code Abstract} / {@code AbstractURL} / {@code RelatedTopics[]}
     * fields are rendered when populated.
     */
    private String formatDdgResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        StringBuilder sb = new StringBuilder();

        // The abstract is printed only when present and non-empty, and its source line only when
        // AbstractURL is non-empty.
        if (root.has("Abstract") && !root.get("Abstract").asText().isEmpty()) {
            sb.append("**Instant Answer:**\n");
            sb.append(root.get("Abstract").asText()).append("\n\n");
            String src = root.has("AbstractURL") ? root.get("AbstractURL").asText() : "";
            if (!src.isEmpty()) {
                sb.append("Source: ").append(src).append("\n\n");
            }
        }

        if (root.has("RelatedTopics") && root.get("RelatedTopics").isArray()) {
            JsonNode topics = root.get("RelatedTopics");
            if (topics.size() > 0) {
                sb.append("**Related:**\n");
                int n = 0;
                // The cap check comes before the Text check. Topics without Text are skipped
                // without using one of the five slots, so the numbering stays consecutive.
                for (JsonNode t : topics) {
                    if (n >= 5) break;
                    String text = t.has("Text") ? t.get("Text").asText() : "";
                    if (text.isEmpty()) continue;
                    n++;
                    sb.append(n).append(". ").append(text).append('\n');
                    String first = t.has("FirstURL") ? t.get("FirstURL").asText() : "";
                    if (!first.isEmpty()) {
                        sb.append("   URL: ").append(first).append('\n');
                    }
                }
            }
        }

        // Empty output means neither section produced text. The query is logged at debug level,
        // and the caller gets guidance toward a web-search tool instead of an empty string.
        if (sb.length() == 0) {
            logger.debug("DuckDuckGo Instant Answer empty for query: {}", query);
            return "No instant answers found for: " + query
                + "\nDuckDuckGo's Instant Answer API works best for definitions "
                + "and factual lookups. For news / sports / real-time queries, "
                + "use a web search engine like Brave or SerpApi.";
        }

        return sb.toString();
    }

    /** Parse Wikipedia search JSON into a compact Markdown summary. */
    private String formatWikipediaResponse(String body, String query, String language)
            throws IOException {
        JsonNode root = mapper.readTree(body);
        // Results are read from query.search; a missing path yields a missing node, which is not
        // an array, and leads to the no-results message.
        JsonNode results = root.path("query").path("search");
        if (!results.isArray() || results.size() == 0) {
            return "No Wikipedia results for '" + query + "' (" + language + ").";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**Wikipedia results for '").append(query).append("':**\n\n");
        int n = 0;
        for (JsonNode r : results) {
            n++;
            // Titles are printed as received; only the snippet goes through stripHtml.
            String title = r.path("title").asText();
            // Strip HTML tags from the `snippet`
            String snippet = stripHtml(r.path("snippet").asText());
            sb.append(n).append(". **").append(title).append("**\n");
            if (!snippet.isEmpty()) {
                sb.append("   ").append(snippet).append("\n");
            }
            // Links replace spaces with underscores, then URL-encode the title, so "Java
            // (programming language)" becomes Java_%28programming_language%29 under the searched
            // edition's host.
            sb.append("   https://").append(language).append(".wikipedia.org/wiki/")
              .append(URLEncoder.encode(title.replace(' ', '_'), StandardCharsets.UTF_8))
              .append('\n');
        }
        return sb.toString();
    }

    /**
     * Removes everything from a "<" to the next ">", then collapses runs of whitespace and trims,
     * so "<b>foo</b>  bar " becomes "foo bar". HTML entities are left undecoded.
     */
    private static String stripHtml(String html) {
        // Minimal sanitiser: drop HTML tags and collapse whitespace for plain-text output.
        return html.replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim();
    }

    // -------------------------------------------------------------------------
    // npm — Node.js package registry (no API key; public JSON)
    // -------------------------------------------------------------------------

    /**
     * Search the npm registry via the public search endpoint
     * ({@code registry.npmjs.org/-/v1/search}). No API key required. Returns
     * up to 10 packages with name, version, description, publisher,
     * and registry URL.
     */
    @Tool(
        name = "npm",
        description = "Search the public npm registry for JavaScript / "
            + "TypeScript packages. No API key needed. Returns up to 10 "
            + "matches with name, version, description, publisher, and "
            + "keywords.",
        keywords = {"search", "npm", "package", "javascript", "typescript", "node"},
        idempotent = true)
    public String npm(
        @ToolParam(description = "Package-search query (name, keyword, or description fragment)")
        String query) throws IOException {

        requireQuery(query);
        // size=10 asks for ten results, matching the ten-entry cap in formatNpmResponse.
        String url = NPM_ENDPOINT + "?text=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&size=10";
        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", "ZalsaVan/1.0")
            .header("Accept", "application/json")
            .build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("npm HTTP " + response.code() + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatNpmResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // Maven Central — Java artifact registry (no API key; public Solr search)
    // -------------------------------------------------------------------------

    /**
     * Search Maven Central via {@code search.maven.org/solrsearch/select}.
     * No API key required. Returns up to 10 artifacts with groupId,
     * artifactId, latest version, and Maven coordinates.
     */
    @Tool(
        name = "maven_central",
        description = "Search Maven Central for Java artifacts. No API "
            + "key needed. Returns up to 10 matches with groupId, "
            + "artifactId, latest version, packaging type, and Maven "
            + "Central URL.",
        keywords = {"search", "maven", "central", "java", "artifact", "dependency"},
        idempotent = true)
    public String mavenCentral(
        @ToolParam(description = "Maven Central search query (artifact name, group, or full coordinate fragment)")
        String query) throws IOException {

        requireQuery(query);
        // rows=10 asks for ten documents, and wt=json selects a JSON reply, which
        // formatMavenResponse reads under response.docs.
        String url = MAVEN_ENDPOINT + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                   + "&rows=10&wt=json";
        Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", "ZalsaVan/1.0")
            .header("Accept", "application/json")
            .build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Maven Central HTTP " + response.code() + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            return formatMavenResponse(body, query);
        }
    }

    // -------------------------------------------------------------------------
    // Package-registry response formatters
    // -------------------------------------------------------------------------

    private String formatNpmResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        // Each element of objects carries its data under a package field; a missing or non-array
        // objects gives the no-results message.
        JsonNode objects = root.path("objects");
        if (!objects.isArray() || objects.isEmpty()) {
            return "No npm packages for: " + query;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**npm packages for '").append(query).append("':**\n\n");
        int n = 0;
        for (JsonNode obj : objects) {
            // The cap check runs before the skip, so at most ten packages are printed. Entries
            // without a package field neither count toward the cap nor get a number.
            if (n >= 10) break;
            JsonNode pkg = obj.path("package");
            if (pkg.isMissingNode()) continue;
            n++;
            String name = pkg.path("name").asText("");
            String version = pkg.path("version").asText("");
            String desc = pkg.path("description").asText("");
            String publisher = pkg.path("publisher").path("username").asText("");
            sb.append(n).append(". **").append(name);
            // With a version the bold closes before it, as in "**name** v1.2.3"; without one the
            // bold simply closes.
            if (!version.isEmpty()) sb.append("** v").append(version);
            else sb.append("**");
            sb.append('\n');
            if (!desc.isEmpty()) sb.append("   ").append(desc).append('\n');
            if (!publisher.isEmpty()) sb.append("   publisher: ").append(publisher).append('\n');
            sb.append("   https://www.npmjs.com/package/").append(name).append('\n');
        }
        return sb.toString();
    }

    private String formatMavenResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        // Documents are read from response.docs; a missing or empty array gives the no-results
        // message.
        JsonNode docs = root.path("response").path("docs");
        if (!docs.isArray() || docs.isEmpty()) {
            return "No Maven Central artifacts for: " + query;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**Maven Central results for '").append(query).append("':**\n\n");
        int n = 0;
        for (JsonNode doc : docs) {
            if (n >= 10) break;
            String g = doc.path("g").asText("");
            String a = doc.path("a").asText("");
            String v = doc.path("latestVersion").asText("");
            String packaging = doc.path("p").asText("");
            // versionCount defaults to 0 when absent, and the versions line is printed only for a
            // positive count.
            int versionCount = doc.path("versionCount").asInt(0);
            // A doc missing g or a is skipped without using a number, after the ten-entry cap
            // check has already run.
            if (g.isEmpty() || a.isEmpty()) continue;
            n++;
            // The heading is g and a joined by a colon, followed by the latest version when one is
            // present.
            sb.append(n).append(". **").append(g).append(":").append(a);
            if (!v.isEmpty()) sb.append("** v").append(v);
            else sb.append("**");
            sb.append('\n');
            if (!packaging.isEmpty()) sb.append("   type: ").append(packaging).append('\n');
            if (versionCount > 0) sb.append("   versions on file: ").append(versionCount).append('\n');
            sb.append("   https://central.sonatype.com/artifact/")
              .append(g).append("/").append(a).append('\n');
        }
        return sb.toString();
    }

    /** Parse Exa search JSON into a compact Markdown summary. */
    private String formatExaResponse(String body, String query) throws IOException {
        JsonNode root = mapper.readTree(body);
        JsonNode results = root.path("results");
        if (!results.isArray() || results.isEmpty()) {
            return "No Exa results for: " + query;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**Exa results for '").append(query).append("':**\n\n");
        int n = 0;
        // Every returned result is listed; the numResults sent in the request bounds how many
        // there are.
        for (JsonNode r : results) {
            n++;
            sb.append(n).append(". **").append(r.path("title").asText("Untitled")).append("**\n");
            sb.append("   ").append(r.path("url").asText("")).append('\n');
            // Prefer highlights (short relevant excerpts) over full text
            JsonNode highlights = r.path("highlights");
            if (highlights.isArray() && !highlights.isEmpty()) {
                StringBuilder hl = new StringBuilder();
                // At most the first two highlights are joined with " … ", and the joined text is
                // then cut to 300 chars plus "...". For example, two 200-char highlights join to
                // 403 chars and print as their first 300 followed by "...".
                for (int i = 0; i < Math.min(2, highlights.size()); i++) {
                    if (hl.length() > 0) hl.append(" … ");
                    hl.append(highlights.get(i).asText());
                }
                String hlText = hl.length() > 300 ? hl.substring(0, 300) + "..." : hl.toString();
                sb.append("   ").append(hlText).append('\n');
            } else {
                // Without highlights the full text is used and cut the same way. A result with
                // neither prints only its title and URL.
                String text = r.path("text").asText("");
                if (!text.isEmpty()) {
                    String snippet = text.length() > 300 ? text.substring(0, 300) + "..." : text;
                    sb.append("   ").append(snippet).append('\n');
                }
            }
        }
        return sb.toString();
    }
}
