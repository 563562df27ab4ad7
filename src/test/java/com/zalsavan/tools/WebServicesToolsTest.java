/*
 * Invokes each web-facing tool through the shared registry and checks fragments of its formatted
 * text, so each test pins both the request and the layout of the result. The last two tests build
 * tool objects directly instead. They check that a missing key fails inside the tool, that a
 * rejected key surfaces as the service's HTTP status in an IOException, and that private addresses
 * fail once the opt-in is off.
 */
package com.zalsavan.tools;

import static com.zalsavan.tools.ToolsMainTest.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.tools.scraping.ScrapingTools;
import com.zalsavan.tools.search.SpecializedSearchTools;
import com.zalsavan.tools.search.WebScrapingTools;
import com.zalsavan.tools.search.WebSearchTools;
import com.zalsavan.tools.system.SystemTools;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The web search, Q&A, finance and scraping tools as the start joins them, sent through
 * ZALSAVAN_SERVICES_PROXY to stubs/ServicesStub.java, whose data is stubs/services-data.json; the
 * keys are that file's apiKey and ZALSAVAN_HTTP_ALLOW_PRIVATE is set (see .ci/run).
 */
class WebServicesToolsTest {

    static final String LOCAL_PAGE = "http://" + System.getenv().getOrDefault("ZALSAVAN_SERVICES_PROXY", "127.0.0.1:8093")
            + "/docs.zalsavan.test/rust";

    @BeforeAll
    static void start() throws Exception {
        // Reuses the shared registry and builds it only if another class has not done so.
        ToolsMainTest.start();
    }

    /**
     * Each expected fragment must occur somewhere in the result, and the order among them is not
     * checked.
     */
    static void assertFinds(String tool, String json, String... expected) throws Exception {
        String result = call(tool, json);
        for (String text : expected) {
            // The failure message carries the tool, the arguments and the full output, so a
            // mismatch shows what came back.
            assertTrue(result.contains(text), tool + " " + json + " → " + result);
        }
    }

    @Test
    void duckduckgo() throws Exception {
        assertFinds("duckduckgo", "{\"query\":\"What is Java\"}", "**Instant Answer:**\nJava is a class-based",
                "Source: https://docs.zalsavan.test/java");
        assertFinds("duckduckgo", "{\"query\":\"relational database\"}", "PostgreSQL is an open source",
                "**Related:**\n1. Redis - Redis is an in-memory");
        // A query with no match gives a message, not an exception.
        assertTrue(call("duckduckgo", "{\"query\":\"zebra\"}").startsWith("No instant answers found for: zebra"));
    }

    @Test
    void wikipedia() throws Exception {
        assertFinds("wikipedia", "{\"query\":\"programming language\",\"limit\":2}", "1. **Java (programming language)**",
                "2. **Python", "https://en.wikipedia.org/wiki/Java_%28programming_language%29");
        // The limit is checked from both sides: the first two entries appear and the Rust entry
        // does not.
        assertFalse(call("wikipedia", "{\"query\":\"programming language\",\"limit\":2}").contains("Rust"));
        // The upper-case code DE still yields a link on the de host, so the language code is
        // matched case-insensitively.
        assertFinds("wikipedia", "{\"query\":\"Moon\",\"language\":\"DE\"}", "1. **Moon**\n   The Moon is",
                "https://de.wikipedia.org/wiki/Moon");
    }

    @Test
    void wikidata() throws Exception {
        assertFinds("wikidata", "{\"query\":\"moon\"}", "1. **Q405 — Moon**", "natural satellite");
        assertFinds("wikidata", "{\"query\":\"photosynthesis\"}", "**Q11982 — photosynthesis**");
    }

    @Test
    void braveSearch() throws Exception {
        // count 1 keeps only the first result. The second query runs without count.
        assertFinds("brave_search", "{\"query\":\"in-memory database\",\"count\":1}", "1. **Redis**\n   https://docs.zalsavan.test/redis");
        assertFinds("brave_search", "{\"query\":\"garbage collector\"}", "1. **Rust (programming language)**");
    }

    @Test
    void serpapi() throws Exception {
        assertFinds("serpapi", "{\"query\":\"capital of France\"}", "**Answer Box:** Paris");
        assertFinds("serpapi", "{\"query\":\"Python syntax\"}", "**Knowledge Graph:** Python",
                "1. **Python (programming language)**\n   https://docs.zalsavan.test/python");
    }

    @Test
    void tavily() throws Exception {
        assertFinds("tavily", "{\"query\":\"boiling point of water\"}", "**AI Answer:**\n100 degrees Celsius");
        assertFinds("tavily", "{\"query\":\"chloroplasts\",\"depth\":\"advanced\"}", "1. **Photosynthesis**");
        // depth accepts "advanced" above, but "deep" is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> call("tavily", "{\"query\":\"x\",\"depth\":\"deep\"}"));
    }

    @Test
    void exa() throws Exception {
        assertFinds("exa", "{\"query\":\"borrow checker\"}", "1. **Rust (programming language)**", "The borrow checker enforces");
        assertFinds("exa", "{\"query\":\"Sun Microsystems\"}", "1. **Java", "Java was released by Sun Microsystems in 1995.");
    }

    @Test
    void searxng() throws Exception {
        assertFinds("searxng", "{\"query\":\"relational database\"}", "(https://searx.be):**", "1. **PostgreSQL**");
        assertFinds("searxng", "{\"query\":\"bytecode\"}", "1. **Java (programming language)**");
    }

    @Test
    void npm() throws Exception {
        assertFinds("npm", "{\"query\":\"http client\"}", "1. **axios** v1.7.9", "publisher: jasonsaayman");
        assertFinds("npm", "{\"query\":\"user interfaces\"}", "1. **react** v19.0.0");
    }

    @Test
    void mavenCentral() throws Exception {
        assertFinds("maven_central", "{\"query\":\"html parser\"}", "1. **org.jsoup:jsoup** v1.18.3", "versions on file: 61");
        assertFinds("maven_central", "{\"query\":\"okhttp\"}", "1. **com.squareup.okhttp3:okhttp** v4.12.0");
    }

    @Test
    void hackernews() throws Exception {
        // tags narrows the search to one post type. Each entry's line joins points, comments and
        // date, and it ends with the item link.
        assertFinds("hackernews", "{\"query\":\"java language\",\"tags\":\"ask_hn\"}", "1. **Ask HN: Is Java",
                "133 points · 241 comments · 2026-07-21", "item?id=41000003");
        assertFinds("hackernews", "{\"query\":\"PostgreSQL released\",\"count\":1}", "1. **PostgreSQL 18 released**");
    }

    @Test
    void stackoverflowSearch() throws Exception {
        assertFinds("stackoverflow_search", "{\"query\":\"java stream\"}", "1. Java stream group by and count", "answered=true");
        assertFinds("stackoverflow_search", "{\"query\":\"borrow checker\"}", "answers=0 · answered=false");
    }

    @Test
    void yahooFinance() throws Exception {
        assertFinds("yahoo_finance_lookup", "{\"query\":\"Tesla\"}", "1. **TSLA** — Tesla, Inc.", "type: EQUITY");
        assertFinds("yahoo_finance_lookup", "{\"query\":\"BTC-USD\"}", "**BTC-USD** — Bitcoin USD", "type: CRYPTOCURRENCY");
        // News entries list the tickers they mention and their source after the headline.
        assertFinds("yahoo_finance_news", "{\"query\":\"Apple\"}", "**Apple reports record services revenue**", "tickers: MSFT, AAPL");
        assertFinds("yahoo_finance_news", "{\"query\":\"bitcoin\"}", "1. **Bitcoin climbs past a new high**", "source: Coin Desk Daily");
    }

    @Test
    void wolframAlpha() throws Exception {
        // The result is the bare answer text with no heading. An unknown query surfaces as an
        // IOException carrying HTTP 501.
        assertTrue(call("wolfram_alpha", "{\"query\":\"boiling point of water\"}").equals("100 degrees Celsius"));
        assertTrue(call("wolfram_alpha", "{\"query\":\"speed of light\"}").contains("299792"));
        assertTrue(assertThrows(IOException.class, () -> call("wolfram_alpha", "{\"query\":\"zebra\"}"))
                .getMessage().contains("HTTP 501"));
    }

    @Test
    void webScraperAndHttpRequest() throws Exception {
        assertFinds("web_scraper", "{\"url\":\"https://docs.zalsavan.test/moon\"}", "The Moon is the only natural satellite");
        // With selector and attribute, the scraper prints each matched element's attribute as a
        // numbered line. This request reaches a loopback page only because of the private-network
        // opt-in.
        assertFinds("web_scraper", "{\"url\":\"" + LOCAL_PAGE + "\",\"selector\":\"nav a\",\"attribute\":\"href\"}", "1. /");
        assertFinds("http_request", "{\"method\":\"GET\",\"url\":\"" + LOCAL_PAGE + "\"}", "Status: 200", "<h1>Rust (programming language)</h1>");
    }

    @Test
    void firecrawl() throws Exception {
        assertFinds("firecrawl", "{\"url\":\"https://docs.zalsavan.test/redis\"}", "# Redis\n\nRedis is an in-memory");
        assertFinds("firecrawl", "{\"url\":\"https://docs.zalsavan.test/python\"}", "# Python (programming language)");
    }

    @Test
    void markitdownOfAUrl() throws Exception {
        assertFinds("markitdown", "{\"source\":\"https://docs.zalsavan.test/redis\"}", "# Redis\n\nRedis is an in-memory");
        // A page the service has no data for ends in IOException rather than empty text.
        assertThrows(IOException.class, () -> call("markitdown", "{\"source\":\"https://docs.zalsavan.test/nothing\"}"));
    }

    @Test
    void apify() throws Exception {
        assertFinds("apify_search_actors", "{\"query\":\"hacker news\"}", "\"name\":\"hn-stories\"");
        assertFinds("apify_actor_info", "{\"actorId\":\"zalsavan/page-search\"}", "\"inputSchema\"");
        // input is a nested JSON object handed to the actor, and the run's items come back as raw
        // JSON.
        assertFinds("apify_run_actor", "{\"actorId\":\"zalsavan/page-search\",\"input\":{\"query\":\"moon landing\",\"maxItems\":1}}",
                "[{\"title\":\"Moon\"");
        assertFinds("apify_run_actor", "{\"actorId\":\"zalsavan/hn-stories\",\"input\":{\"query\":\"cache\"}}", "Memcached to Redis");
        // An unknown actor surfaces as an IOException carrying the service's 404.
        assertTrue(assertThrows(IOException.class, () -> call("apify_actor_info", "{\"actorId\":\"nobody/none\"}"))
                .getMessage().contains("HTTP 404"));
    }

    @Test
    void missingKeysAreTheToolsOwnErrorAndWrongKeysTheServices() {
        // Built directly with null keys, so none of the registry's configured keys apply.
        WebSearchTools none = new WebSearchTools(null, null, null, null);
        WebScrapingTools noFirecrawl = new WebScrapingTools(null);
        ScrapingTools noApify = new ScrapingTools(null);
        // Every call here must throw IllegalStateException mentioning "Missing", so the key check
        // happens in the tool rather than at the service.
        for (Executable missing : List.<Executable>of(() -> none.brave("x", 5), () -> none.serpapi("x", ""),
                () -> none.tavily("x", ""), () -> none.exa("x", 5), () -> new SpecializedSearchTools(null).wolframAlpha("x"),
                () -> noFirecrawl.firecrawl("https://docs.zalsavan.test/java"), () -> noApify.apifyActorInfo("a/b"),
                () -> noApify.apifySearchActors("x", 0), () -> noApify.apifyRunActor("a/b", Map.of()))) {
            assertTrue(assertThrows(IllegalStateException.class, missing).getMessage().contains("Missing"));
        }
        // Any non-null key passes the tool's own check, so these calls reach the service, which
        // refuses them with 401 inside an IOException.
        WebSearchTools wrong = new WebSearchTools("wrong", "wrong", "wrong", "wrong");
        ScrapingTools wrongApify = new ScrapingTools("wrong");
        for (Executable refused : List.<Executable>of(() -> wrong.brave("x", 5), () -> wrong.serpapi("x", ""),
                () -> wrong.tavily("x", ""), () -> wrong.exa("x", 5), () -> new WebScrapingTools("wrong").firecrawl("x"),
                () -> wrongApify.apifySearchActors("x", 0))) {
            assertTrue(assertThrows(IOException.class, refused).getMessage().contains("401"));
        }
        // This service answers a bad key with 403 rather than 401, so it is checked on its own.
        assertTrue(assertThrows(IOException.class, () -> new SpecializedSearchTools("wrong").wolframAlpha("x"))
                .getMessage().contains("403"));
    }

    @Test
    void privateAndProxiedAddressesNeedTheOptIn() {
        // allowPrivateNetwork(false) turns the opt-in off on a fresh instance. The loopback page,
        // the HTTP request to it and the Wikipedia lookup routed through the local proxy must then
        // all fail with IOException.
        assertThrows(IOException.class, () -> new WebScrapingTools(null).allowPrivateNetwork(false).webScraper(LOCAL_PAGE, "", ""));
        assertThrows(IOException.class, () -> new SystemTools().allowPrivateNetwork(false).httpRequest("GET", LOCAL_PAGE, null, null));
        assertThrows(IOException.class, () -> new WebSearchTools().allowPrivateNetwork(false).wikipedia("Moon", 5, "en"));
    }
}
