/*
 * Stand-in for the outside web services that the search, Q&A, finance and scraping tools call
 * (DuckDuckGo, Wikipedia, Wikidata, Brave, SerpApi, Tavily, Exa, SearXNG, npm, Maven Central,
 * Hacker News search, Stack Exchange, Yahoo Finance, WolframAlpha, Firecrawl, Apify) and the
 * productivity, messaging, speech, code-sandbox, Lightning and memory tools (Google Calendar and
 * Drive, Slack and Discord webhooks, Twilio, ElevenLabs, Cartesia, Deepgram, E2B, an LND node at
 * host lnd.local, the Reever memory API), none of which can be reached here. It listens on
 * 127.0.0.1:PORT as an HTTP proxy: a CONNECT to one of those hosts gets TLS with a certificate
 * made at start (its trust store is written to TRUSTSTORE) and the request is routed on its Host header; a plain request names the host as its first path segment,
 * e.g. http://127.0.0.1:PORT/docs.zalsavan.test/java. Every answer is computed by searching the
 * records of DATA (JSON) for the words of the query; a missing or wrong key (DATA's "apiKey") is
 * answered with the service's own 401/403. The pages are also served as HTML at docs.zalsavan.test.
 * Events, files, messages, sandboxes, invoices and memories are kept in memory: calendar events are
 * listed by time, Drive files searched by name, a sandbox is a temporary directory whose commands
 * run under bash, an invoice is settled once, and speech is a WAV tone a tenth of a second a letter.
 * Usage: java -cp target/zalsavan-tools.jar stubs/ServicesStub.java PORT DATA TRUSTSTORE
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
            "docs.zalsavan.test", "www.googleapis.com", "hooks.slack.com", "discord.com", "api.twilio.com",
            "api.elevenlabs.io", "api.cartesia.ai", "api.deepgram.com", "api.e2b.dev", "api.reever.app");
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

    /** The fields of a query string or an application/x-www-form-urlencoded body. */
    static Map<String, String> form(String raw) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void serve(HttpExchange exchange, boolean plain) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (plain) {
            int slash = path.indexOf('/', 1);
            host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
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
            throws Exception {
        JsonNode body = String.valueOf(headers.getFirst("Content-Type")).contains("json") && in.length > 0
                ? MAPPER.readTree(in) : MAPPER.createObjectNode();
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
                // total counts only the packages returned after limit, whereas the npm registry
                // search reports every match.
                return json(200, Map.of("total", found.size(), "objects", found.stream().map(p -> Map.of("package", Map.of(
                        "name", p.path("name").asText(), "version", p.path("version").asText(), "description",
                        p.path("description").asText(), "publisher", Map.of("username", p.path("publisher").asText())))).toList()));
            }
            case "search.maven.org": {
                List<JsonNode> found = limit(search("maven", q.get("q"), "g", "a", "text"), q.get("rows"));
                // numFound counts only the rows returned after limit, whereas Maven Central's Solr
                // search reports every match.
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
                // has_more is always false and quota_remaining is a fixed 299, whereas Stack
                // Exchange pages its results and counts down the caller's quota.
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
                // Only URLs listed in DATA's pages can be scraped; any other URL gets 404, whereas
                // Firecrawl fetches the page live.
                if (page == null) {
                    return json(404, Map.of("success", false, "error", "Page not found: " + body.path("url").asText()));
                }
                return json(200, Map.of("success", true, "data", Map.of("markdown", "# " + page.path("title").asText()
                        + "\n\n" + page.path("text").asText() + "\n", "metadata", Map.of("title", page.path("title").asText(),
                        "sourceURL", page.path("url").asText(), "statusCode", 200))));
            }
            case "api.apify.com":
                return apify(method, path, q, bearer, body);
            case "www.googleapis.com":
                return bearer.equals("Bearer " + apiKey) ? Workspace.google(method, path, q, headers, in)
                        : json(401, Map.of("error", Map.of("code", 401, "status", "UNAUTHENTICATED",
                                "message", "Request had invalid authentication credentials.")));
            case "hooks.slack.com":
            case "discord.com":
                return Workspace.webhook(host, method, path, body);
            case "api.twilio.com":
                return Workspace.twilio(method, path, bearer, new String(in, StandardCharsets.UTF_8));
            case "api.elevenlabs.io":
            case "api.cartesia.ai":
            case "api.deepgram.com": {
                String key = host.equals("api.elevenlabs.io") ? headers.getFirst("xi-api-key")
                        : host.equals("api.cartesia.ai") ? headers.getFirst("X-API-Key") : bearer.replaceFirst("^Token ", "");
                if (!apiKey.equals(key)) {
                    return json(401, Map.of("detail", Map.of("status", "invalid_api_key", "message", "Invalid API key")));
                }
                // The reply is always this WAV, whatever output format the request asks for,
                // whereas ElevenLabs, Cartesia and Deepgram encode audio in the requested format.
                return new Reply(200, "audio/wav", Workspace.speech(body.has("transcript")
                        ? body.path("transcript").asText() : body.path("text").asText()));
            }
            case "api.e2b.dev":
                return apiKey.equals(headers.getFirst("X-API-Key")) ? Workspace.e2b(method, path, q, body)
                        : json(401, Map.of("code", 401, "message", "Invalid API key"));
            case "lnd.local":
                return apiKey.equals(headers.getFirst("Grpc-Metadata-macaroon")) ? Workspace.lightning(method, path, body)
                        : json(401, Map.of("code", 2, "message", "verification failed: signature mismatch"));
            case "api.reever.app":
                return Workspace.memory(path, q, body);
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

    /** What the workspace services keep between calls: events, Drive files, messages, sandboxes, invoices and memories. */
    static class Workspace {

        static final Map<String, ObjectNode> EVENTS = new ConcurrentHashMap<>();
        static final Map<String, ObjectNode> FILES = new ConcurrentHashMap<>();
        static final Map<String, List<JsonNode>> POSTS = new ConcurrentHashMap<>();
        static final Map<String, ObjectNode> SMS = new ConcurrentHashMap<>();
        static final Map<String, Path> SANDBOXES = new ConcurrentHashMap<>();
        static final Map<String, ObjectNode> INVOICES = new ConcurrentHashMap<>();
        static final Map<String, ObjectNode> MEMORIES = new ConcurrentHashMap<>();
        static final SecureRandom RANDOM = new SecureRandom();

        static String newId(String prefix) {
            byte[] bytes = new byte[8];
            RANDOM.nextBytes(bytes);
            return prefix + HexFormat.of().formatHex(bytes);
        }

        /** Calendar events kept per calendar and listed by start time; Drive files searched by name and uploaded as multipart. */
        static Reply google(String method, String path, Map<String, String> q, Headers headers, byte[] in) throws IOException {
            String[] parts = path.split("/");
            if (path.startsWith("/calendar/v3/calendars/") && parts.length == 7) {
                ObjectNode event = EVENTS.get(parts[4] + "/" + parts[6]);
                return event == null ? notFound() : json(200, event);
            }
            if (path.startsWith("/calendar/v3/calendars/") && method.equals("POST")) {
                ObjectNode event = (ObjectNode) MAPPER.readTree(in);
                // Both ends must carry a dateTime, so an all-day event given only a date is
                // answered with 400, whereas Google Calendar accepts it.
                try {
                    OffsetDateTime.parse(event.path("start").path("dateTime").asText());
                    OffsetDateTime.parse(event.path("end").path("dateTime").asText());
                } catch (DateTimeParseException e) {
                    return json(400, Map.of("error", Map.of("code", 400, "message", "Invalid start or end time.")));
                }
                String id = newId("ev");
                event.put("id", id).put("status", "confirmed").put("htmlLink", "https://calendar.google.com/event?eid=" + id);
                EVENTS.put(parts[4] + "/" + id, event);
                return json(200, event);
            }
            if (path.startsWith("/calendar/v3/calendars/")) {
                // timeMin and timeMax are required here: if either is missing the parse throws and
                // serve answers 500, whereas Google Calendar treats both as optional.
                OffsetDateTime from = OffsetDateTime.parse(q.get("timeMin"));
                OffsetDateTime to = OffsetDateTime.parse(q.get("timeMax"));
                // An event is kept only if its start lies in [timeMin, timeMax), and the list is
                // always sorted by start. Google Calendar instead compares an event's end with
                // timeMin, so an event already under way at timeMin is left out here.
                List<ObjectNode> items = EVENTS.entrySet().stream().filter(e -> e.getKey().startsWith(parts[4] + "/"))
                        .map(Map.Entry::getValue).filter(e -> !start(e).isBefore(from) && start(e).isBefore(to))
                        .sorted(Comparator.comparing(Workspace::start)).toList();
                return json(200, Map.of("kind", "calendar#events", "items", limit(items, q.get("maxResults"))));
            }
            if (path.equals("/drive/v3/files")) {
                // Only "name contains '…'" and "name = '…'" are understood, and any other q is
                // answered with 400, whereas Drive accepts its full query language.
                Matcher filter = Pattern.compile("name (contains|=) '(.*)'").matcher(q.getOrDefault("q", "name contains ''"));
                if (!filter.matches()) {
                    return json(400, Map.of("error", Map.of("code", 400, "message", "Invalid Value", "location", "q")));
                }
                List<Map<String, Object>> files = FILES.values().stream().filter(f -> filter.group(1).equals("=")
                        ? f.path("name").asText().equals(filter.group(2)) : f.path("name").asText().contains(filter.group(2)))
                        .sorted(Comparator.comparing(f -> f.path("name").asText())).map(f -> Map.<String, Object>of("id", f.path("id"),
                                "name", f.path("name"), "mimeType", f.path("mimeType"), "size", String.valueOf(f.path("content").asText()
                                        .getBytes(StandardCharsets.UTF_8).length), "modifiedTime", f.path("modifiedTime"))).toList();
                return json(200, Map.of("files", limit(files, q.get("pageSize"))));
            }
            if (path.startsWith("/drive/v3/files/") && FILES.containsKey(parts[4])) {
                ObjectNode file = FILES.get(parts[4]);
                return "media".equals(q.get("alt")) ? new Reply(200, file.path("mimeType").asText(),
                        file.path("content").asText().getBytes(StandardCharsets.UTF_8)) : json(200, file.without("content"));
            }
            if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                // Every upload is read as multipart, with metadata first and content second,
                // whatever uploadType says. Drive also accepts media and resumable uploads.
                String boundary = String.valueOf(headers.getFirst("Content-Type")).replaceFirst(".*boundary=([^;]+).*", "$1");
                String[] sections = new String(in, StandardCharsets.UTF_8).split(Pattern.quote("--" + boundary));
                ObjectNode file = (ObjectNode) MAPPER.readTree(sections[1].substring(sections[1].indexOf("\r\n\r\n") + 4));
                String content = sections[2].substring(sections[2].indexOf("\r\n\r\n") + 4);
                file.put("kind", "drive#file").put("id", newId("f")).put("modifiedTime", Instant.now().toString());
                FILES.put(file.path("id").asText(), file.put("content", content.substring(0, content.length() - 2)));
                return json(200, file.deepCopy().without(List.of("content", "modifiedTime")));
            }
            return notFound();
        }

        static OffsetDateTime start(JsonNode event) {
            return OffsetDateTime.parse(event.path("start").path("dateTime").asText());
        }

        static Reply notFound() {
            return json(404, Map.of("error", Map.of("code", 404, "message", "Not Found")));
        }

        /** Slack and Discord webhooks: the last path segment is the token; a POST is recorded, a GET lists what was recorded. */
        static Reply webhook(String host, String method, String path, JsonNode message) {
            boolean slack = host.equals("hooks.slack.com");
            if (!path.substring(path.lastIndexOf('/') + 1).equals(apiKey)) {
                return slack ? new Reply(403, "text/plain", "invalid_token".getBytes(StandardCharsets.UTF_8))
                        : json(401, Map.of("message", "Invalid Webhook Token", "code", 50027));
            }
            List<JsonNode> posts = POSTS.computeIfAbsent(host + path, k -> new CopyOnWriteArrayList<>());
            if (method.equals("GET")) {
                return json(200, posts);
            }
            posts.add(message);
            return slack ? new Reply(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)) : new Reply(204, "application/json", new byte[0]);
        }

        /** Twilio Messages: Basic auth of the account SID and DATA's key; a message sent is queued and then reads as delivered. */
        static Reply twilio(String method, String path, String authorization, String body) {
            String[] parts = path.split("/");
            String sid = parts.length > 3 ? parts[3] : "";
            if (!authorization.equals("Basic " + Base64.getEncoder().encodeToString((sid + ":" + apiKey)
                    .getBytes(StandardCharsets.UTF_8)))) {
                return json(401, Map.of("code", 20003, "message", "Authenticate", "status", 401));
            }
            if (method.equals("POST") && path.endsWith("/Messages.json")) {
                Map<String, String> fields = form(body);
                String to = fields.getOrDefault("To", "");
                if (!to.matches("\\+[1-9]\\d{7,14}")) {
                    return json(400, Map.of("code", 21211, "message", "The 'To' number " + to + " is not a valid phone number.", "status", 400));
                }
                ObjectNode message = MAPPER.createObjectNode().put("sid", newId("SM")).put("account_sid", sid).put("to", to)
                        .put("from", fields.get("From")).put("body", fields.get("Body")).put("status", "queued");
                SMS.put(message.path("sid").asText(), message.deepCopy().put("status", "delivered"));
                return json(201, message);
            }
            ObjectNode message = SMS.get(parts[parts.length - 1].replace(".json", ""));
            return message == null ? json(404, Map.of("code", 20404, "message", "The requested resource " + path + " was not found",
                    "status", 404)) : json(200, message);
        }

        /** An 8 kHz, 8-bit mono WAV with a tenth of a second of tone for each letter or digit, pitched by the character. */
        static byte[] speech(String text) {
            String letters = text.replaceAll("[^\\p{L}\\p{N}]", "");
            int samples = 800 * letters.length();
            ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                    .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
            for (int i = 0; i < samples; i++) {
                double pitch = 200 + 20 * (Character.toLowerCase(letters.charAt(i / 800)) % 32);
                wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / 8000)));
            }
            return wav.array();
        }

        /** E2B: a sandbox is a temporary directory; commands run under bash in its /home/user, and files are kept under it. */
        static Reply e2b(String method, String path, Map<String, String> q, JsonNode body) throws IOException, InterruptedException {
            String[] parts = path.split("/");
            if (parts.length == 2 && method.equals("POST")) {
                String id = newId(body.path("template").asText("base") + "-");
                Path dir = Files.createTempDirectory("e2b-" + id);
                Files.createDirectories(dir.resolve("home/user"));
                SANDBOXES.put(id, dir);
                return json(201, Map.of("sandboxId", id, "templateID", body.path("template").asText("base")));
            }
            if (parts.length == 2) {
                return json(200, SANDBOXES.keySet().stream().sorted().map(id -> Map.of("sandboxID", id,
                        "templateID", id.substring(0, id.lastIndexOf('-')))).toList());
            }
            Path dir = SANDBOXES.get(parts[2]);
            if (dir == null) {
                return json(404, Map.of("code", 404, "message", "sandbox \"" + parts[2] + "\" not found"));
            }
            if (parts.length == 3 && method.equals("DELETE")) {
                SANDBOXES.remove(parts[2]);
                try (var files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
                return new Reply(204, "application/json", new byte[0]);
            }
            if (parts[3].equals("processes")) {
                Path out = Files.createTempFile("e2b", ".out");
                Path err = Files.createTempFile("e2b", ".err");
                ProcessBuilder builder = new ProcessBuilder("bash", "-c", body.path("cmd").asText()
                        .replace("/home/user", dir + "/home/user")).directory(dir.resolve("home/user").toFile())
                        .redirectOutput(out.toFile()).redirectError(err.toFile());
                builder.environment().put("HOME", dir.resolve("home/user").toString());
                Process process = builder.start();
                boolean done = process.waitFor(body.path("timeout").asLong(30000), TimeUnit.MILLISECONDS);
                if (!done) {
                    process.destroyForcibly().waitFor();
                }
                return json(200, Map.of("stdout", Files.readString(out), "stderr", Files.readString(err)
                        + (done ? "" : "process timed out"), "exitCode", done ? process.exitValue() : 124));
            }
            String name = method.equals("POST") ? body.path("path").asText() : q.getOrDefault("path", "");
            Path file = (name.startsWith("/") ? dir.resolve(name.substring(1)) : dir.resolve("home/user").resolve(name)).normalize();
            if (!file.startsWith(dir)) {
                return json(400, Map.of("code", 400, "message", "path outside the sandbox: " + name));
            }
            if (method.equals("POST")) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, body.path("content").asText());
                return json(200, Map.of("path", name, "size", Files.size(file)));
            }
            return Files.isRegularFile(file) ? new Reply(200, "text/plain; charset=utf-8", Files.readAllBytes(file))
                    : json(404, Map.of("code", 404, "message", "file \"" + name + "\" not found"));
        }

        /** An LND node: an invoice's hash is the SHA-256 of a random preimage, and it can be paid once. */
        static Reply lightning(String method, String path, JsonNode body) throws Exception {
            if (method.equals("POST") && path.equals("/v1/invoices")) {
                byte[] preimage = new byte[32];
                RANDOM.nextBytes(preimage);
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(preimage);
                // The payment request is just a prefix, the amount and the hex hash, not a signed
                // bech32 BOLT11 invoice as LND issues, so only this node's payreq lookup can read
                // it.
                String request = "lnbcrt" + body.path("value").asLong() * 10 + "n1p" + HexFormat.of().formatHex(hash);
                ObjectNode invoice = MAPPER.createObjectNode().put("payment_request", request)
                        .put("r_hash", Base64.getEncoder().encodeToString(hash)).put("add_index", INVOICES.size() + 1)
                        .put("value", body.path("value").asLong()).put("expiry", body.path("expiry").asLong())
                        .put("memo", body.path("memo").asText()).put("preimage", Base64.getEncoder().encodeToString(preimage))
                        .put("settled", false);
                INVOICES.put(request, invoice);
                return json(200, Map.of("r_hash", invoice.path("r_hash"), "payment_request", request, "add_index",
                        String.valueOf(invoice.path("add_index").asLong())));
            }
            if (method.equals("GET") && path.startsWith("/v1/payreq/")) {
                ObjectNode invoice = INVOICES.get(path.substring("/v1/payreq/".length()));
                if (invoice == null) {
                    return json(400, Map.of("code", 2, "message", "invoice not found on this node"));
                }
                return json(200, Map.of("destination", "02" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(apiKey.getBytes(StandardCharsets.UTF_8))), "payment_hash", HexFormat.of()
                        .formatHex(Base64.getDecoder().decode(invoice.path("r_hash").asText())), "num_satoshis",
                        invoice.path("value").asText(), "expiry", invoice.path("expiry").asText(), "description", invoice.path("memo").asText()));
            }
            if (method.equals("POST") && path.equals("/v1/channels/transactions")) {
                ObjectNode invoice = INVOICES.get(body.path("payment_request").asText());
                synchronized (Workspace.class) {
                    if (invoice == null || invoice.path("settled").asBoolean()) {
                        return json(200, Map.of("payment_error", invoice == null ? "unable to find a path to destination"
                                : "invoice is already paid"));
                    }
                    invoice.put("settled", true);
                }
                return json(200, Map.of("payment_error", "", "payment_preimage", invoice.path("preimage"),
                        "payment_hash", invoice.path("r_hash"), "payment_route", Map.of("total_fees", "0")));
            }
            return json(404, Map.of("code", 5, "message", "Not Found"));
        }

        /** The memory API: memories kept by key, searched by the words they share with the query. */
        static Reply memory(String path, Map<String, String> q, JsonNode body) {
            switch (path) {
                case "/memory/store": {
                    ObjectNode memory = body.deepCopy();
                    MEMORIES.put(memory.path("key").asText(), memory.put("created_at", Instant.now().toString()));
                    return json(200, Map.of("stored", true, "key", memory.path("key")));
                }
                case "/memory/recall": {
                    ObjectNode memory = MEMORIES.get(q.get("key"));
                    return memory == null ? json(404, Map.of("error", "no memory under key " + q.get("key"))) : json(200, memory);
                }
                case "/memory/search": {
                    Set<String> wanted = words(body.path("query").asText());
                    String category = body.path("category").asText("");
                    List<Map<String, Object>> results = new ArrayList<>();
                    for (ObjectNode memory : MEMORIES.values()) {
                        Set<String> have = words(memory.path("key").asText() + " " + memory.path("value").asText());
                        long score = wanted.stream().filter(have::contains).count();
                        if (score > 0 && (category.isEmpty() || category.equals(memory.path("category").asText()))) {
                            results.add(Map.of("key", memory.path("key"), "value", memory.path("value"), "score", score));
                        }
                    }
                    results.sort(Comparator.comparing(r -> -(long) r.get("score")));
                    return json(200, Map.of("results", limit(results, body.path("limit").asText())));
                }
                default:
                    return json(404, Map.of("error", "no such route: " + path));
            }
        }
    }
}
