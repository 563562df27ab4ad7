/*
 * Exposes three annotated tools that each turn a plain-text query into a text answer by calling a
 * public HTTP endpoint. The two Yahoo Finance tools share callYahoo, which builds a search URL
 * that asks for either quotes or news and parses the JSON reply with the shared ObjectMapper. Each
 * tool then walks that tree and renders a numbered Markdown-style list. The WolframAlpha tool
 * sends the query together with the app id and returns the reply body unchanged. Every tool
 * rejects a blank query before any network call, and all calls go through the one OkHttpClient
 * held by the instance.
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
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Finance + knowledge tools that don't fit general web/news/scientific search: Yahoo Finance lookups (no key) and WolframAlpha Short Answers (key-gated). */
public class SpecializedSearchTools {

    private static final String YAHOO_SEARCH = "https://query1.finance.yahoo.com/v1/finance/search";
    private static final String WOLFRAM_SHORT = "https://api.wolframalpha.com/v1/result";

    private final OkHttpClient http;
    private final ObjectMapper mapper;
    /**
     * May be null or blank. Only wolframAlpha checks it, so the Yahoo tools work without any key.
     */
    private final String wolframAppId;

    public SpecializedSearchTools() {
        // Whatever EnvLoader returns is stored unchecked. A missing id surfaces only when
        // wolframAlpha is called.
        this(EnvLoader.get("WOLFRAM_APP_ID"), defaultClient(), new ObjectMapper());
    }

    /** Explicit-key constructor; the app id is taken as given instead of from the environment. */
    public SpecializedSearchTools(String wolframAppId) { this(wolframAppId, defaultClient(), new ObjectMapper()); }

    /**
     * Nothing is validated here. A null client or mapper fails only on the first tool call that
     * uses it.
     */
    public SpecializedSearchTools(String wolframAppId, OkHttpClient http, ObjectMapper mapper) {
        this.wolframAppId = wolframAppId;
        this.http = http;
        this.mapper = mapper;
    }

    /**
     * Shared by all tools built with the shorter constructors: 5 seconds to connect and up to 15
     * seconds between reads.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(15))
                .build();
    }

    // ── Yahoo Finance helpers ──────────────────────────────────────────

    @Tool(name = "yahoo_finance_lookup",
            description = "Look up stock / ETF / mutual-fund / crypto symbols on Yahoo Finance. "
                    + "Returns up to 5 matching symbols with ticker, name, instrument type, "
                    + "exchange, and the Yahoo Finance URL. No API key required. "
                    + "For news use yahoo_finance_news instead.",
            keywords = {"finance", "yahoo", "stock", "ticker", "symbol", "etf", "crypto"},
            idempotent = true)
    public String yahooFinanceLookup(
            @ToolParam(description = "Symbol or company name to look up (e.g. \"AAPL\", \"Tesla\", \"BTC-USD\")") String query
    ) throws IOException {
        if (query == null || query.isBlank()) throw new IllegalArgumentException("query must not be blank");
        // Requests 5 quotes and 0 news items. The loop below also caps output at 5.
        JsonNode root = callYahoo(query, 5, 0);
        JsonNode quotes = root.path("quotes");
        // path() returns a missing node instead of null, so an absent or non-array "quotes" field
        // also ends here with the no-match message.
        if (!quotes.isArray() || quotes.isEmpty()) return "No Yahoo Finance symbols match: " + query;
        StringBuilder sb = new StringBuilder();
        sb.append("**Symbols matching '").append(query).append("':**\n\n");
        int n = 0;
        for (JsonNode q : quotes) {
            // n grows before the symbol check, so an entry without a symbol still takes a slot and
            // a number. For quotes [AAPL, (no symbol), MSFT] the output shows "1. AAPL" and "3.
            // MSFT".
            if (n >= 5) break;
            n++;
            String symbol = q.path("symbol").asText("");
            if (symbol.isEmpty()) continue;
            String longname = q.path("longname").asText("");
            String shortname = q.path("shortname").asText("");
            // The long name wins. The short name is used only when the long one is missing or
            // empty.
            String name = !longname.isEmpty() ? longname : shortname;
            String type = q.path("quoteType").asText("");
            String exch = q.path("exchange").asText("");
            sb.append(n).append(". **").append(symbol).append("**");
            if (!name.isEmpty()) sb.append(" — ").append(name);
            sb.append('\n');
            if (!type.isEmpty()) sb.append("   type: ").append(type).append('\n');
            if (!exch.isEmpty()) sb.append("   exchange: ").append(exch).append('\n');
            sb.append("   https://finance.yahoo.com/quote/").append(symbol).append('\n');
        }
        return sb.toString();
    }

    @Tool(name = "yahoo_finance_news",
            description = "Search Yahoo Finance news for articles related to a company, ticker, or financial topic. "
                    + "Returns up to 10 articles with title, publisher, publish date, related tickers, and direct URL. "
                    + "No API key required.",
            keywords = {"finance", "yahoo", "news", "stock", "market", "earnings"},
            idempotent = true)
    public String yahooFinanceNews(
            @ToolParam(description = "Search query (company name, ticker symbol, financial topic)") String query
    ) throws IOException {
        if (query == null || query.isBlank()) throw new IllegalArgumentException("query must not be blank");
        // Requests no quotes and 10 news items, matching the cap of 10 in the loop.
        JsonNode root = callYahoo(query, 0, 10);
        JsonNode news = root.path("news");
        if (!news.isArray() || news.isEmpty()) return "No Yahoo Finance news for: " + query;
        StringBuilder sb = new StringBuilder();
        sb.append("**Yahoo Finance news for '").append(query).append("':**\n\n");
        int n = 0;
        // A SimpleDateFormat is not thread-safe, so a fresh one is made per call. It formats in
        // the JVM's default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (JsonNode a : news) {
            if (n >= 10) break;
            // Unlike the lookup, n counts only articles that have a title. Numbering therefore has
            // no gaps, and up to 10 titled articles are shown.
            String title = a.path("title").asText("");
            if (title.isEmpty()) continue;
            n++;
            String publisher = a.path("publisher").asText("");
            String link = a.path("link").asText("");
            // The value is treated as epoch seconds and multiplied by 1000 for Date, e.g.
            // 1700000000 becomes 1700000000000 ms. A missing or zero value skips the date line.
            long t = a.path("providerPublishTime").asLong(0);
            sb.append(n).append(". **").append(title).append("**\n");
            if (!link.isEmpty()) sb.append("   ").append(link).append('\n');
            if (!publisher.isEmpty()) sb.append("   source: ").append(publisher).append('\n');
            if (t > 0) sb.append("   date: ").append(fmt.format(new Date(t * 1000L))).append('\n');
            JsonNode tickers = a.path("relatedTickers");
            if (tickers.isArray() && !tickers.isEmpty()) {
                StringBuilder tb = new StringBuilder();
                // Only the first five related tickers are listed, joined by ", ".
                for (int i = 0; i < Math.min(5, tickers.size()); i++) {
                    if (tb.length() > 0) tb.append(", ");
                    tb.append(tickers.get(i).asText());
                }
                sb.append("   tickers: ").append(tb).append('\n');
            }
        }
        return sb.toString();
    }

    // ── WolframAlpha Short Answers ─────────────────────────────────────

    @Tool(name = "wolfram_alpha",
            description = "Compute answers using WolframAlpha's Short Answer API. "
                    + "Best for: math (\"integral of sin x\"), unit conversion (\"100 USD in EUR\"), "
                    + "scientific facts (\"speed of light in km/h\"), structured factual queries "
                    + "(\"population of Turkey 2023\"). Returns a single short text answer. "
                    + "Requires WOLFRAM_APP_ID — get one for free at https://developer.wolframalpha.com/.",
            keywords = {"compute", "wolfram", "math", "science", "unit-conversion", "facts"},
            idempotent = true)
    public String wolframAlpha(
            @ToolParam(description = "Plain-text question (math, science, unit conversion, factual query)") String query
    ) throws IOException {
        // The query is checked before the key, so a blank query reports that error even when the
        // key is also missing.
        if (query == null || query.isBlank()) throw new IllegalArgumentException("query must not be blank");
        if (wolframAppId == null || wolframAppId.isBlank()) {
            throw new IllegalStateException("Missing API key for 'wolfram_alpha' — set the WOLFRAM_APP_ID environment variable, or pass the key to the SpecializedSearchTools explicit-key constructor. Free at https://developer.wolframalpha.com/.");
        }
        // Both the app id and the query are URL-encoded as UTF-8, so spaces become "+" and an "&"
        // in the query cannot start a new parameter. units=metric is always sent.
        String url = WOLFRAM_SHORT
                + "?appid=" + URLEncoder.encode(wolframAppId, StandardCharsets.UTF_8)
                + "&i=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&units=metric";
        Request request = new Request.Builder().url(url).header("User-Agent", "ZalsaVan/1.0").build();
        try (Response response = http.newCall(request).execute()) {
            // A non-2xx reply becomes an IOException carrying the status code and the body text.
            // When there is no body, the status message is used instead.
            if (!response.isSuccessful()) {
                String body = response.body() != null ? response.body().string() : response.message();
                throw new IOException("WolframAlpha HTTP " + response.code() + ": " + body);
            }
            // The plain-text body is the answer itself and is returned without parsing.
            return response.body() != null ? response.body().string() : "(empty response)";
        }
    }

    // ── internals ──────────────────────────────────────────────────────

    private JsonNode callYahoo(String query, int quotesCount, int newsCount) throws IOException {
        // enableFuzzyQuery=false is always sent. The two counts decide whether quotes, news or
        // both are requested.
        String url = YAHOO_SEARCH
                + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&quotesCount=" + quotesCount
                + "&newsCount=" + newsCount
                + "&enableFuzzyQuery=false";
        // Sends a browser-style User-Agent and asks explicitly for JSON.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (compatible; ZalsaVan/1.0; +https://bot.example)")
                .header("Accept", "application/json")
                .build();
        // try-with-resources closes the response and releases the connection, even when the status
        // check throws.
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Yahoo Finance HTTP " + response.code() + " " + response.message());
            }
            String body = response.body() == null ? "" : response.body().string();
            // Malformed JSON makes readTree throw a Jackson exception, which is a subtype of
            // IOException. Callers therefore see it through their own throws clause.
            return mapper.readTree(body);
        }
    }
}
