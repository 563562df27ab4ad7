/*
 * Offers two tools that turn a URL into text. webScraper fetches the page through a GuardedFetcher
 * built around the same OkHttpClient and passes it the parse method. parse gates the content type,
 * reads a bounded number of bytes and builds a jsoup Document. The tool then either picks a
 * main-content element or applies a CSS selector to that document. firecrawl posts the URL as JSON
 * to the Firecrawl scrape endpoint with a bearer key and returns the reply's markdown field. Both
 * tools cap returned text at MAX_BODY_CHARS. A per-instance flag, seeded from the environment at
 * construction, decides whether private-network targets may be fetched.
 */
package com.zalsavan.tools.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.tools.system.SsrfGuard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/** Two scrapers: jsoup static-HTML extraction (free, no JS) and the Firecrawl Cloud API (paid, handles SPAs and bypasses anti-bot). */
public class WebScrapingTools {

    private static final String FIRECRAWL_SCRAPE = "https://api.firecrawl.dev/v1/scrape";
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json");
    // Maximum length of returned text.
    private static final int MAX_BODY_CHARS = 100_000;
    // Maximum number of bytes read from a fetched response body.
    private static final int MAX_FETCH_BYTES = 2 * 1024 * 1024;
    // XML media types: */xml, */xml-*, and */*+xml, with optional parameters.
    private static final Pattern XML_CONTENT_TYPE = Pattern.compile("^[^/;]+/(?:xml(?:-[^/;]+)?|[^/;]+\\+xml)(?:\\s*;.*)?$");

    private final OkHttpClient http;
    /**
     * Wraps the same client as http, so both tools share its connection pool and base timeouts.
     */
    private final GuardedFetcher fetcher;
    private final ObjectMapper mapper;
    private final String firecrawlApiKey;

    public WebScrapingTools() {
        // The key comes from EnvLoader and is checked only when firecrawl runs.
        this(EnvLoader.get("FIRECRAWL_API_KEY"), defaultClient(), new ObjectMapper());
    }

    /** Explicit-key constructor; the API key is taken as given instead of from the environment. */
    public WebScrapingTools(String firecrawlApiKey) { this(firecrawlApiKey, defaultClient(), new ObjectMapper()); }

    public WebScrapingTools(String firecrawlApiKey, OkHttpClient http, ObjectMapper mapper) {
        // Uses GuardedFetcher's default per-hop timeout and overall deadline.
        this(firecrawlApiKey, http, mapper, GuardedFetcher.DEFAULT_HOP_TIMEOUT, GuardedFetcher.DEFAULT_DEADLINE);
    }

    // Package-private constructor with an explicit per-hop timeout and overall deadline for fetches.
    WebScrapingTools(String firecrawlApiKey, OkHttpClient http, ObjectMapper mapper, Duration hopTimeout, Duration deadline) {
        this.firecrawlApiKey = firecrawlApiKey;
        this.http = http;
        this.mapper = mapper;
        this.fetcher = new GuardedFetcher(http, "web_scraper", hopTimeout, deadline);
        // Each instance reads the environment setting once, here. Later environment changes do not
        // affect an existing instance.
        this.allowPrivateNetwork = GuardedFetcher.envAllowsPrivate();
    }

    /** Whether the given value enables private-network fetch targets; delegates to GuardedFetcher. */
    static boolean allowsPrivate(String v) {
        return GuardedFetcher.allowsPrivate(v);
    }

    // Resolved once at construction from the environment; can be changed per instance via allowPrivateNetwork(boolean).
    private volatile boolean allowPrivateNetwork;

    /** Allows or forbids loopback/private/link-local fetch targets for this instance. */
    public WebScrapingTools allowPrivateNetwork(boolean allow) {
        // The field is volatile, so a change made on one thread is seen by the next fetch on
        // another. Returning this allows chaining after construction.
        this.allowPrivateNetwork = allow;
        return this;
    }

    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(15))
                .build();
    }

    // ── jsoup extraction (free, no JS) ──────────────────────────────────

    @Tool(name = "web_scraper",
            description = "Fetch a static web page and extract text content. "
                    + "With no selector, returns the page's main text (article body if detected, "
                    + "else the full <body>). With a CSS selector, returns the matching element(s) — "
                    + "text content by default, or a specific HTML attribute when {attribute} is set "
                    + "(e.g. \"href\" for link URLs). Static HTML only (no JavaScript execution); "
                    + "use a headless-browser tool for SPAs.",
            keywords = {"scrape", "web", "html", "jsoup", "extract", "css-selector"},
            idempotent = true)
    public String webScraper(
            @ToolParam(description = "Absolute URL to fetch (http or https)") String url,
            @ToolParam(description = "Optional CSS selector — when set, returns matching elements only",
                       required = false, defaultValue = "") String selector,
            @ToolParam(description = "Optional HTML attribute to extract (\"href\", \"src\", \"alt\", …) when selector is set",
                       required = false, defaultValue = "") String attribute
    ) throws IOException {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("url must not be blank");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException("url must start with http:// or https://");
        }
        // Throws IOException from the fetcher, or from parse when the content type is neither text
        // nor XML.
        Document doc = fetch(url);
        // A null or blank selector selects main-content mode, and any attribute is then ignored.
        if (selector == null || selector.isBlank()) {
            return extractMainContent(doc, url);
        }
        return extractWithSelector(doc, selector, attribute, url);
    }

    // ── Firecrawl Cloud (paid, handles SPAs + anti-bot) ────────────────

    @Tool(name = "firecrawl",
            description = "Scrape a single URL via the Firecrawl Cloud API and return clean Markdown — "
                    + "handles JavaScript-rendered pages, anti-bot bypass, and LLM-optimised output in one "
                    + "call. Requires FIRECRAWL_API_KEY (free tier: 500 credits/month from firecrawl.dev).",
            keywords = {"scrape", "firecrawl", "spa", "javascript", "markdown", "ai"},
            idempotent = true)
    public String firecrawl(
            @ToolParam(description = "Absolute URL to scrape (http or https)") String url
    ) throws IOException {
        // As in wolfram_alpha, the URL is validated before the key. Unlike webScraper, no scheme
        // check is made here.
        if (url == null || url.isBlank()) throw new IllegalArgumentException("url must not be blank");
        if (firecrawlApiKey == null || firecrawlApiKey.isBlank()) {
            throw new IllegalStateException("Missing API key for 'firecrawl' — set the FIRECRAWL_API_KEY environment variable, or pass the key to the WebScrapingTools explicit-key constructor. Get a key at https://firecrawl.dev (free tier: 500 credits/month).");
        }

        // LinkedHashMap keeps insertion order, so the JSON is written as
        // {"url":…,"formats":["markdown"]}.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("url", url);
        payload.put("formats", List.of("markdown"));
        String json = mapper.writeValueAsString(payload);

        // The key travels only in the Authorization header as a bearer token. The request URL is
        // the fixed endpoint.
        Request request = new Request.Builder()
                .url(FIRECRAWL_SCRAPE)
                .header("Authorization", "Bearer " + firecrawlApiKey)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();

        // This call uses the plain client, not the guarded fetcher. The target URL travels only
        // inside the JSON body, and parse's content-type rules do not apply.
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String err = response.body() != null ? response.body().string() : response.message();
                throw new IOException("Firecrawl HTTP " + response.code() + ": " + err);
            }
            String body = response.body() == null ? "" : response.body().string();
            JsonNode root = mapper.readTree(body);
            // A missing data or markdown field falls through path() to an empty string. That is
            // reported as no content, not as an error.
            String md = root.path("data").path("markdown").asText("");
            if (md.isEmpty()) {
                return "Firecrawl returned no markdown content for: " + url;
            }
            // A 150,000-char result comes back as its first 100,000 chars followed by
            // "\n…[truncated]".
            return md.length() > MAX_BODY_CHARS ? md.substring(0, MAX_BODY_CHARS) + "\n…[truncated]" : md;
        }
    }

    // ── internals ──────────────────────────────────────────────────────

    private Document fetch(String url) throws IOException {
        // Fetches through the SSRF-guarded fetcher and parses the response into a document.
        return fetcher.get(url, allowPrivateNetwork, WebScrapingTools::parse);
    }

    /** True when {@code host} is an IP literal; delegates to {@link SsrfGuard#isIpLiteral(String)}. */
    static boolean isIpLiteral(String host) {
        return SsrfGuard.isIpLiteral(host);
    }

    /** Delegates to {@link SsrfGuard#jdkParsesAsLiteral(String)}. */
    static boolean jdkParsesAsLiteral(String host) {
        return SsrfGuard.jdkParsesAsLiteral(host);
    }

    /**
     * Called by the fetcher with the final response and the URL it came from. The content-type
     * gate runs before any body bytes are read.
     */
    private static Document parse(Response response, HttpUrl source) throws IOException {
        ResponseBody body = response.body();
        // OkHttp reports a null contentType both when the header is missing and when it cannot be
        // parsed. Comparing with the raw header separates the two: "garbage" is rejected, while no
        // header at all passes.
        MediaType type = body.contentType();
        String rawType = response.header("Content-Type");
        // A Content-Type header that cannot be parsed as a media type is rejected.
        if (type == null && rawType != null && !rawType.isBlank()) {
            throw new IOException("web_scraper — unsupported content type " + rawType
                    + " at " + source + " (text or XML only)");
        }
        // A missing Content-Type is let through; otherwise only text/* and XML types are accepted.
        boolean xml = type != null && XML_CONTENT_TYPE.matcher(type.toString()).matches();
        // XML_CONTENT_TYPE matches e.g. application/xml, image/svg+xml and "text/xml;
        // charset=utf-8". So text/plain and application/rss+xml pass, while application/json and
        // image/png throw.
        if (type != null && !"text".equals(type.type()) && !xml) {
            throw new IOException("web_scraper — unsupported content type " + type
                    + " at " + source + " (text or XML only)");
        }
        // With no declared charset, jsoup detects the encoding itself. The fetched URL is the base URI.
        Charset charset = type == null ? null : type.charset();
        byte[] bytes;
        try (InputStream in = body.byteStream()) {
            // readNBytes stops at MAX_FETCH_BYTES (2 MiB). A larger page is parsed from its first
            // 2 MiB without any error, and the stream is closed afterwards.
            bytes = in.readNBytes(MAX_FETCH_BYTES);
        }
        // XML media types use the XML parser, everything else the HTML parser.
        return Jsoup.parse(new ByteArrayInputStream(bytes), charset == null ? null : charset.name(),
                source.toString(), xml ? Parser.xmlParser() : Parser.htmlParser());
    }

    /**
     * Lists each matched element's text, or the named attribute when one is given, each capped at
     * 1000 chars.
     */
    private String extractWithSelector(Document doc, String selector, String attribute, String sourceUrl) {
        Elements elements = doc.select(selector);
        if (elements.isEmpty()) {
            return "No elements matching selector '" + selector + "' on " + sourceUrl;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("**Scraped from:** ").append(sourceUrl).append('\n');
        sb.append("**Selector:** ").append(selector);
        if (attribute != null && !attribute.isBlank()) sb.append(" [").append(attribute).append(']');
        sb.append("\n\n");
        int i = 0;
        for (Element el : elements) {
            // The cap is checked before i grows, so the truncation note appears only when a 51st
            // element exists.
            if (i >= 50) {
                sb.append("…(more elements truncated)");
                break;
            }
            // i also counts skipped blank values, so numbering can jump. With three matches where
            // the second is empty, the output shows "1." and "3.".
            i++;
            // jsoup's attr returns an empty string for an absent attribute, so elements lacking it
            // are skipped by the blank check below.
            String value = (attribute == null || attribute.isBlank()) ? el.text() : el.attr(attribute);
            if (value == null || value.isBlank()) continue;
            sb.append(i).append(". ").append(truncate(value, 1000)).append('\n');
        }
        // trim drops the newline after the last item and, when every value was blank, the trailing
        // blank line of the header.
        return sb.toString().trim();
    }

    /**
     * The first article element in document order wins, then main, then role=main, and finally
     * body.
     */
    private String extractMainContent(Document doc, String sourceUrl) {
        // Prefer semantic main/article containers; fall back to body when none present.
        Element root = doc.selectFirst("article");
        if (root == null) root = doc.selectFirst("main");
        if (root == null) root = doc.selectFirst("[role=main]");
        if (root == null) root = doc.body();
        if (root == null) return "Could not parse a body from " + sourceUrl;
        String text = root.text();
        // Text over 100,000 chars keeps its first 100,000 chars plus "…".
        text = truncate(text, MAX_BODY_CHARS);
        return "**Scraped from:** " + sourceUrl + "\n\n" + text;
    }

    /**
     * Null becomes an empty string. The appended ellipsis makes a cut result max + 1 chars long,
     * e.g. 1001 for max 1000.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
