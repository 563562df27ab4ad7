/*
 * Stand-in for the outside web services that the search, Q&A, finance and scraping tools call
 * (DuckDuckGo, Wikipedia, Wikidata, Brave, SerpApi, Tavily, Exa, SearXNG, npm, Maven Central,
 * Hacker News search, Stack Exchange, Yahoo Finance, WolframAlpha, Firecrawl, Apify), none of which
 * can be reached here. It listens on 127.0.0.1:PORT as an HTTP proxy: a CONNECT to one of those
 * hosts gets TLS with a certificate made at start (its trust store is written to TRUSTSTORE) and the
 * request is routed on its Host header; a plain request names the host as its first path segment,
 * e.g. http://127.0.0.1:PORT/docs.zalsavan.test/java. Every answer is computed by searching the
 * records of DATA (JSON) for the words of the query; a missing or wrong key (DATA's "apiKey") is
 * answered with the service's own 401/403. The pages are also served as HTML at docs.zalsavan.test.
 * Usage: java -cp target/zalsavan-tools.jar stubs/ServicesStub.java PORT DATA TRUSTSTORE
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServicesStub {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final char[] PASSWORD = "services-stub".toCharArray();
    /** The hosts named in the stand-in's certificate. */
    static final List<String> HOSTS = List.of("api.duckduckgo.com", "*.wikipedia.org", "www.wikidata.org",
            "api.search.brave.com", "serpapi.com", "api.tavily.com", "api.exa.ai", "searx.be",
            "registry.npmjs.org", "search.maven.org", "hn.algolia.com", "api.stackexchange.com",
            "query1.finance.yahoo.com", "api.wolframalpha.com", "api.firecrawl.dev", "api.apify.com",
            "docs.zalsavan.test");
    static final Set<String> STOP_WORDS = Set.of("the", "and", "for", "what", "who", "how", "with", "from", "does");

    record Reply(int status, String type, byte[] body) {}

    static JsonNode data;
    static String apiKey;

    public static void main(String[] args) throws Exception {
        data = MAPPER.readTree(new File(args[1]));
        apiKey = data.path("apiKey").asText();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        plain.createContext("/", exchange -> serve(exchange, true));
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of(args[2]))));
        tls.createContext("/", exchange -> serve(exchange, false));
        for (HttpServer server : List.of(plain, tls)) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        try (ServerSocket front = new ServerSocket(Integer.parseInt(args[0]), 50, loopback)) {
            while (true) {
                Socket client = front.accept();
                new Thread(() -> tunnel(client, plain.getAddress().getPort(), tls.getAddress().getPort())).start();
            }
        }
    }

    /** A fresh key and certificate for HOSTS; the certificate alone goes to an unencrypted trust store. */
    static SSLContext sslContext(Path trustStore) throws Exception {
        Path keyStore = Files.createTempDirectory("services-stub").resolve("server.p12");
        String san = HOSTS.stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass",
                new String(PASSWORD), "-alias", "stub", "-keyalg", "EC", "-dname", "CN=services-stub",
                "-validity", "30", "-ext", "SAN=" + san).redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        System.setProperty("keystore.pkcs12.macAlgorithm", "NONE");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("services-stub", keys.getCertificate("stub"));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, null);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** A CONNECT is answered and its stream joined to the HTTPS server; any other request goes to the plain one. */
    static void tunnel(Socket client, int plainPort, int tlsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            boolean connect = line.startsWith("CONNECT ");
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), connect ? tlsPort : plainPort)) {
                if (connect) {
                    while (!readLine(in).isEmpty()) {
                        // the proxy request's headers
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    upstream.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread back = new Thread(() -> copy(upstream, client));
                back.start();
                copy(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    static void serve(HttpExchange exchange, boolean plain) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (plain) {
            int slash = path.indexOf('/', 1);
            host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] in = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            reply = answer(host, exchange.getRequestMethod(), path, query, exchange.getRequestHeaders(), in);
        } catch (Exception e) {
            reply = json(500, Map.of("error", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    static Reply answer(String host, String method, String path, Map<String, String> q, Headers headers, byte[] in)
            throws IOException {
        JsonNode body = in.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(in);
        String bearer = String.valueOf(headers.getFirst("Authorization"));
        switch (host.endsWith(".wikipedia.org") ? "wikipedia" : host) {
            case "api.duckduckgo.com": {
                List<JsonNode> pages = search("pages", q.get("q"), "title", "text");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("Heading", pages.isEmpty() ? "" : pages.get(0).path("title").asText());
                out.put("Abstract", pages.isEmpty() ? "" : pages.get(0).path("text").asText());
                out.put("AbstractURL", pages.isEmpty() ? "" : pages.get(0).path("url").asText());
                out.put("RelatedTopics", pages.stream().skip(1).map(p -> Map.of("Text",
                        p.path("title").asText() + " - " + firstSentence(p), "FirstURL", p.path("url").asText())).toList());
                return json(200, out);
            }
            case "wikipedia":
                return json(200, Map.of("query", Map.of("search", limit(search("pages", q.get("srsearch"), "title", "text"),
                        q.get("srlimit")).stream().map(p -> Map.of("title", p.path("title").asText(),
                        "snippet", highlight(firstSentence(p), q.get("srsearch")))).toList())));
            case "www.wikidata.org":
                return json(200, Map.of("searchinfo", Map.of("search", q.get("search")), "search",
                        limit(search("entities", q.get("search"), "label", "description"), q.get("limit"))));
            case "api.search.brave.com":
                if (!apiKey.equals(headers.getFirst("X-Subscription-Token"))) {
                    return json(401, Map.of("type", "ErrorResponse", "error", Map.of("code", "SUBSCRIPTION_TOKEN_INVALID",
                            "detail", "The provided subscription token is invalid.", "status", 401)));
                }
                return json(200, Map.of("type", "search", "web", Map.of("results", limit(search("pages", q.get("q"),
                        "title", "text"), q.get("count")).stream().map(p -> Map.of("title", p.path("title").asText(),
                        "url", p.path("url").asText(), "description", firstSentence(p))).toList())));
            case "serpapi.com": {
                if (!apiKey.equals(q.get("api_key"))) {
                    return json(401, Map.of("error", "Invalid API key. Your API key should be here: https://serpapi.com/manage-api-key"));
                }
                Map<String, Object> out = new LinkedHashMap<>();
                search("facts", q.get("q"), "question").stream().findFirst()
                        .ifPresent(f -> out.put("answer_box", Map.of("answer", f.path("answer").asText())));
                search("entities", q.get("q"), "label").stream().findFirst().ifPresent(e -> out.put("knowledge_graph",
                        Map.of("title", e.path("label").asText(), "description", e.path("description").asText())));
                List<JsonNode> pages = search("pages", q.get("q"), "title", "text");
                List<Map<String, Object>> organic = new ArrayList<>();
                for (JsonNode p : pages) {
                    organic.add(Map.of("position", organic.size() + 1, "title", p.path("title").asText(),
                            "link", p.path("url").asText(), "snippet", firstSentence(p)));
                }
                out.put("organic_results", organic);
                return json(200, out);
            }
            case "api.tavily.com": {
                if (!apiKey.equals(body.path("api_key").asText())) {
                    return json(401, Map.of("detail", Map.of("error", "Unauthorized: missing or invalid API key.")));
                }
                String text = body.path("query").asText();
                List<JsonNode> pages = limit(search("pages", text, "title", "text"), body.path("max_results").asText());
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("query", text);
                out.put("answer", search("facts", text, "question").stream().map(f -> f.path("answer").asText()).findFirst()
                        .orElse(pages.isEmpty() ? "" : firstSentence(pages.get(0))));
                out.put("results", pages.stream().map(p -> Map.of("title", p.path("title").asText(), "url",
                        p.path("url").asText(), "content", p.path("text").asText())).toList());
                return json(200, out);
            }
            case "api.exa.ai": {
                if (!apiKey.equals(headers.getFirst("x-api-key"))) {
                    return json(401, Map.of("error", "Invalid API key"));
                }
                String text = body.path("query").asText();
                return json(200, Map.of("results", limit(search("pages", text, "title", "text"),
                        body.path("numResults").asText()).stream().map(p -> Map.of("title", p.path("title").asText(),
                        "url", p.path("url").asText(), "text", p.path("text").asText(),
                        "highlights", Arrays.stream(p.path("text").asText().split("(?<=\\.) "))
                                .filter(s -> !disjoint(words(s), words(text))).toList())).toList()));
            }
            case "searx.be":
                return json(200, Map.of("query", q.get("q"), "results", search("pages", q.get("q"), "title", "text").stream()
                        .map(p -> Map.of("title", p.path("title").asText(), "url", p.path("url").asText(),
                                "content", firstSentence(p), "engine", "services-stub")).toList()));
            case "registry.npmjs.org": {
                List<JsonNode> found = limit(search("npm", q.get("text"), "name", "description"), q.get("size"));
                return json(200, Map.of("total", found.size(), "objects", found.stream().map(p -> Map.of("package", Map.of(
                        "name", p.path("name").asText(), "version", p.path("version").asText(), "description",
                        p.path("description").asText(), "publisher", Map.of("username", p.path("publisher").asText())))).toList()));
            }
            case "search.maven.org": {
                List<JsonNode> found = limit(search("maven", q.get("q"), "g", "a", "text"), q.get("rows"));
                return json(200, Map.of("response", Map.of("numFound", found.size(), "start", 0, "docs", found.stream()
                        .map(d -> Map.of("id", d.path("g").asText() + ":" + d.path("a").asText(), "g", d.path("g"),
                                "a", d.path("a"), "latestVersion", d.path("latestVersion"), "p", d.path("p"),
                                "versionCount", d.path("versionCount"))).toList())));
            }
            case "hn.algolia.com": {
                String tag = q.getOrDefault("tags", "story");
                return json(200, Map.of("query", q.get("query"), "hits", limit(search("stories", q.get("query"), "title")
                        .stream().filter(s -> s.path("_tags").toString().contains('"' + tag + '"')).toList(), q.get("hitsPerPage"))));
            }
            case "api.stackexchange.com":
                if (q.containsKey("key") && !apiKey.equals(q.get("key"))) {
                    return json(400, Map.of("error_id", 400, "error_name", "bad_parameter", "error_message", "key"));
                }
                return json(200, Map.of("items", limit(search("questions", q.get("intitle"), "title"), q.get("pagesize")),
                        "has_more", false, "quota_remaining", 299));
            case "query1.finance.yahoo.com":
                return json(200, Map.of("quotes", limit(search("quotes", q.get("q"), "symbol", "longname", "shortname"),
                        q.get("quotesCount")), "news", limit(search("news", q.get("q"), "title", "relatedTickers"),
                        q.get("newsCount"))));
            case "api.wolframalpha.com": {
                if (!apiKey.equals(q.get("appid"))) {
                    return new Reply(403, "text/plain", "Error 1: Invalid appid".getBytes(StandardCharsets.UTF_8));
                }
                String answer = search("facts", q.get("i"), "question").stream().map(f -> f.path("answer").asText())
                        .findFirst().orElse(null);
                return answer == null ? new Reply(501, "text/plain", "No short answer available".getBytes(StandardCharsets.UTF_8))
                        : new Reply(200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            }
            case "api.firecrawl.dev": {
                if (!bearer.equals("Bearer " + apiKey)) {
                    return json(401, Map.of("success", false, "error", "Unauthorized: Invalid token"));
                }
                JsonNode page = page(body.path("url").asText());
                if (page == null) {
                    return json(404, Map.of("success", false, "error", "Page not found: " + body.path("url").asText()));
                }
                return json(200, Map.of("success", true, "data", Map.of("markdown", "# " + page.path("title").asText()
                        + "\n\n" + page.path("text").asText() + "\n", "metadata", Map.of("title", page.path("title").asText(),
                        "sourceURL", page.path("url").asText(), "statusCode", 200))));
            }
            case "api.apify.com":
                return apify(method, path, q, bearer, body);
            case "docs.zalsavan.test": {
                JsonNode page = page("https://docs.zalsavan.test" + path);
                if (page == null) {
                    return new Reply(404, "text/html", "<html><body><h1>Not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                }
                String title = page.path("title").asText();
                return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>"
                        + "<nav><a href=\"/\">Docs</a></nav><article><h1>" + title + "</h1><p>" + page.path("text").asText()
                        + "</p></article></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            default:
                return json(404, Map.of("error", "no such service: " + host));
        }
    }

    /** Apify: the store search, an actor's record, and a synchronous run that searches the actor's dataset. */
    static Reply apify(String method, String path, Map<String, String> q, String bearer, JsonNode input) {
        if (!bearer.equals("Bearer " + apiKey)) {
            return json(401, Map.of("error", Map.of("type", "token-not-found",
                    "message", "User was not found or authentication token is not valid")));
        }
        if (path.equals("/v2/store")) {
            List<JsonNode> found = limit(search("actors", q.get("search"), "name", "title", "description"), q.get("limit"));
            return json(200, Map.of("data", Map.of("total", found.size(), "count", found.size(), "offset", 0,
                    "limit", found.size(), "items", found)));
        }
        String[] parts = path.split("/");
        JsonNode actor = null;
        for (JsonNode a : data.path("actors")) {
            if (parts.length > 3 && (parts[3].equals(a.path("id").asText())
                    || parts[3].equals(a.path("username").asText() + "~" + a.path("name").asText()))) {
                actor = a;
            }
        }
        if (actor == null) {
            return json(404, Map.of("error", Map.of("type", "record-not-found", "message", "Actor was not found")));
        }
        if (parts.length == 4 && method.equals("GET")) {
            return json(200, Map.of("data", actor));
        }
        if (parts.length == 5 && parts[4].equals("run-sync-get-dataset-items") && method.equals("POST")) {
            if (input.path("query").asText().isBlank()) {
                return json(400, Map.of("error", Map.of("type", "invalid-input",
                        "message", "Input is not valid: Field input.query is required")));
            }
            return json(201, limit(search(actor.path("dataset").asText(), input.path("query").asText(), "title", "text"),
                    input.path("maxItems").asText()));
        }
        return json(404, Map.of("error", Map.of("type", "page-not-found", "message", "No such route: " + path)));
    }

    /** The records of a data section that share words with the query in the given fields, most shared first. */
    static List<JsonNode> search(String section, String query, String... fields) {
        Set<String> wanted = words(query);
        Map<JsonNode, Long> scores = new LinkedHashMap<>();
        for (JsonNode record : data.path(section)) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                JsonNode value = record.path(field);
                text.append(' ').append(value.isValueNode() ? value.asText() : value.toString());
            }
            Set<String> have = words(text.toString());
            long score = wanted.stream().filter(have::contains).count();
            if (score > 0) {
                scores.put(record, score);
            }
        }
        return scores.entrySet().stream().sorted(Map.Entry.<JsonNode, Long>comparingByValue(Comparator.reverseOrder()))
                .map(Map.Entry::getKey).toList();
    }

    static Set<String> words(String text) {
        return Arrays.stream(String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> w.length() > 2 && !STOP_WORDS.contains(w)).collect(Collectors.toSet());
    }

    static boolean disjoint(Set<String> a, Set<String> b) {
        return a.stream().noneMatch(b::contains);
    }

    static <T> List<T> limit(List<T> list, String count) {
        int n = count == null || count.isBlank() ? list.size() : Integer.parseInt(count);
        return list.subList(0, Math.max(0, Math.min(n, list.size())));
    }

    static JsonNode page(String url) {
        for (JsonNode page : data.path("pages")) {
            if (page.path("url").asText().equals(url)) {
                return page;
            }
        }
        return null;
    }

    static String firstSentence(JsonNode page) {
        return page.path("text").asText().split("(?<=\\.) ")[0];
    }

    /** Marks the query's words the way MediaWiki's search snippets do. */
    static String highlight(String text, String query) {
        Set<String> wanted = words(query);
        return Arrays.stream(text.split(" ")).map(w -> wanted.contains(w.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""))
                ? "<span class=\"searchmatch\">" + w + "</span>" : w).collect(Collectors.joining(" "));
    }

    static Reply json(int status, Object value) {
        try {
            return new Reply(status, "application/json", MAPPER.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
