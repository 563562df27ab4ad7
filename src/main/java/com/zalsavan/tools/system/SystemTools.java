/*
 * Exposes two tools to an agent: http_request, which sends one HTTP call and returns its status
 * and a size-bounded body as text, and tool_search, which answers questions about the tools held
 * in a ToolMethodRegistry. The constructor derives two clients from the caller's OkHttpClient: one
 * with interceptors, authenticator, cookie jar and cache stripped, and a guarded copy of it that
 * vets DNS through SsrfGuard, uses no proxy and follows no redirects. Each http_request reads the
 * allowPrivateNetwork flag once to pick a client and bounds the call by the smaller of the
 * caller's call timeout and the tool's deadline. tool_search reads the registry field, which may
 * be set or replaced at any time through setRegistry.
 */
package com.zalsavan.tools.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodRegistry;
import com.zalsavan.tools.method.ToolParameter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Standard system-level tool methods.
  *
  * <p>Ships {@code tool_search}, which queries the active
  * {@link ToolMethodRegistry} for available tools, and {@code http_request}
  * for making HTTP calls.
 */
public class SystemTools {

	private static final Logger logger = LoggerFactory.getLogger(SystemTools.class);

	/**
	 * Media type attached to every serialized request body, so the body is declared as UTF-8 JSON.
	 */
	private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");
	/**
	 * Matched against the upper-cased method, so "post" or "Get" are accepted as well.
	 */
	private static final Set<String> ALLOWED_METHODS = Set.of("GET", "POST", "PUT", "PATCH", "DELETE");

	/** The body limit, counted in bytes, not characters. */
	static final int MAX_BODY_BYTES = 500_000;
	/** Appended to a response body that was cut at the limit, so a reader can
	 * tell it is not the whole reply. */
	static final String TRUNCATION_MARKER =
		"\n[truncated: response body over " + MAX_BODY_BYTES + " bytes]";
	/** How many ranked results a free-text tool_search returns at most. */
	static final int DEFAULT_MAX_RESULTS = 5;
	/** Default deadline for a whole request, in seconds. */
	static final int DEADLINE_SECONDS = 30;

	/** The client the caller gave. Requests are never made with it directly:
	 * its interceptors, authenticator, cookie jar and cache are dropped, while
	 * its timeouts and other settings are kept. */
	private final OkHttpClient http;
	/** The caller's client less its interceptors, authenticator, cookie jar and
	 * cache; used once private addresses are allowed. Built once, not per call. */
	private final OkHttpClient privateHttp;
	/** The guarded client used while private addresses are not allowed. Every
	 * DNS resolution it makes is vetted, it uses no proxy, and it does not
	 * follow redirects. */
	private final OkHttpClient guardedHttp;
	/**
	 * Positive per-call upper bound in milliseconds, checked in the constructor.
	 */
	private final long deadlineMs;
	private final ObjectMapper mapper;
	/**
	 * Volatile so a setRegistry from another thread is seen by the next tool_search; readers copy
	 * it to a local before use.
	 */
	private volatile ToolMethodRegistry registry;
	/** Whether private and loopback addresses may be reached. Off by default. */
	private volatile boolean allowPrivateNetwork;

	/**
	 * Without a registry, tool_search answers with its "no ToolMethodRegistry wired" message until
	 * setRegistry is called.
	 */
	public SystemTools() {
		this(null, defaultClient(), new ObjectMapper());
	}

	public SystemTools(ToolMethodRegistry registry) {
		this(registry, defaultClient(), new ObjectMapper());
	}

	public SystemTools(ToolMethodRegistry registry, OkHttpClient http, ObjectMapper mapper) {
		this(registry, http, mapper, Duration.ofSeconds(DEADLINE_SECONDS));
	}

	SystemTools(ToolMethodRegistry registry, OkHttpClient http, ObjectMapper mapper, Duration deadline) {
		this.registry = registry;
		this.http = http;
		this.mapper = mapper;
		this.deadlineMs = deadline.toMillis();
		// Checked only after the fields are assigned, but before any client is built.
		if (deadlineMs <= 0) {
			throw new IllegalArgumentException("deadline must be positive");
		}
		// Warns from the caller's own client, before the stripped copies exist, so the log names
		// exactly what will be ignored.
		warnAboutDropped(http);
		OkHttpClient.Builder detached = http.newBuilder();
		detached.interceptors().clear();
		detached.networkInterceptors().clear();
		this.privateHttp = detached
			.authenticator(Authenticator.NONE)
			.cookieJar(CookieJar.NO_COOKIES)
			.cache(null)
			.build();
		// Built from privateHttp rather than from http, so the guarded client inherits the
		// stripping and adds only the DNS wrapper, the proxy ban and the redirect ban; in guarded
		// mode a 3xx reply is returned as its own status and body.
		this.guardedHttp = privateHttp.newBuilder()
			.dns(SsrfGuard.over(http.dns()))
			.proxy(Proxy.NO_PROXY)
			.followRedirects(false)
			.followSslRedirects(false)
			.build();
		// Read once per instance; a later allowPrivateNetwork call overrides it. Only "1", "true"
		// or "yes" (case-insensitive) turn it on; an unset or other value leaves it off.
		this.allowPrivateNetwork = envAllowsPrivate();
	}

	/** Logs which of the given client's settings http_request will not apply. */
	private static void warnAboutDropped(OkHttpClient http) {
		List<String> dropped = new ArrayList<>();
		if (!http.interceptors().isEmpty()) dropped.add(http.interceptors().size() + " interceptor(s)");
		if (!http.networkInterceptors().isEmpty()) {
			dropped.add(http.networkInterceptors().size() + " network interceptor(s)");
		}
		if (http.authenticator() != Authenticator.NONE) dropped.add("the authenticator");
		if (http.cookieJar() != CookieJar.NO_COOKIES) dropped.add("the cookie jar");
		if (http.cache() != null) dropped.add("the cache");
		if (!dropped.isEmpty()) {
			logger.warn("http_request does not apply the given client's {}: they were set up for "
				+ "the caller's own endpoints, not for URLs a model chooses",
				String.join(", ", dropped));
		}
	}

	private static boolean envAllowsPrivate() {
		String v = System.getenv("ZALSAVAN_HTTP_ALLOW_PRIVATE");
		return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v)
			|| "yes".equalsIgnoreCase(v));
	}

	/** Allow private and loopback addresses for subsequent calls. For an agent
	 * talking to services on the machine it runs on, not for one that must not
	 * reach an address its model was talked into. */
	public SystemTools allowPrivateNetwork(boolean allow) {
		// Takes effect for calls that start afterwards; a call already running keeps the choice it
		// read at its start.
		this.allowPrivateNetwork = allow;
		return this;
	}

	/**
	 * Has no call timeout, so with this client the budget of a call is the tool's own deadline.
	 */
	private static OkHttpClient defaultClient() {
		return new OkHttpClient.Builder()
			.connectTimeout(Duration.ofSeconds(5))
			.readTimeout(Duration.ofSeconds(30))
			.build();
	}

	public SystemTools setRegistry(ToolMethodRegistry registry) {
		this.registry = registry;
		return this;
	}

	/**
	 * Make an HTTP request and return status code + body. Returns a
	 * formatted string that the agent can quote directly:
	 * <pre>
	 *   Status: 200
	 *   Body:
	 *   {"key":"value"}
	 * </pre>
	 *
	 * <p>Only {@code http://} and {@code https://} URLs are allowed —
	 * other schemes (file://, jar:, data:, javascript:) are rejected to
	 * keep this tool from acting as a backdoor for local file access.
	 * Unless private network access is allowed, the host is vetted by
	 * {@link SsrfGuard} before the call. Body is capped at 500 KB; a
	 * response over it is cut there and says so.
	 */
	@com.zalsavan.annotations.Tool(
			name = "http_request",
			description = "Make an HTTP request (GET/POST/PUT/PATCH/DELETE) to a given URL. Optional headers map and JSON body. http/https schemes only; request body max 500 KB, and a response body over 500 KB is cut there and marked as truncated; a call that takes over 30 seconds fails. Returns a string of the form \"Status: <code>\\nBody:\\n<body>\". Note: this tool is NOT idempotent — POST/PUT/PATCH/DELETE may mutate remote state on every call.",
			keywords = {"http", "rest", "api", "request", "webhook", "fetch", "curl"},
			idempotent = false)
	public String httpRequest(
			@com.zalsavan.annotations.ToolParam(
					description = "HTTP method: GET, POST, PUT, PATCH, or DELETE")
			String method,
			@com.zalsavan.annotations.ToolParam(
					description = "Full http(s) URL")
			String url,
			@com.zalsavan.annotations.ToolParam(
					description = "Optional request headers as a name→value map",
					required = false)
			Map<String, String> headers,
			@com.zalsavan.annotations.ToolParam(
					description = "Optional JSON body (object or array). "
							+ "Ignored for GET/DELETE.",
					required = false)
			Object body)
			throws IOException {

		// Null, empty and whitespace-only values are all rejected here, before any parsing.
		requireNonBlank(method, "method");
		requireNonBlank(url, "url");

		String upperMethod = method.toUpperCase(Locale.ROOT);
		if (!ALLOWED_METHODS.contains(upperMethod)) {
			throw new IllegalArgumentException(
					"http_request — unsupported method '" + method
							+ "'. Allowed: " + ALLOWED_METHODS);
		}

		// HttpUrl.parse yields null for malformed input, so a null result is reported the same way
		// as a wrong scheme.
		HttpUrl parsed = HttpUrl.parse(url);
		String scheme = parsed == null ? null : parsed.scheme();
		if (parsed == null
				|| !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			throw new IllegalArgumentException(
					"http_request — only http/https URLs are allowed (got: " + url + ")");
		}

		boolean guard = !allowPrivateNetwork;
		if (guard) {
			// Both checks use the caller's client and its DNS, and run before any request is
			// built, so a refused host never reaches the network.
			SsrfGuard.refuseProxiedRoute(http, parsed);
			SsrfGuard.checkHost(parsed.host(), http.dns());
		}

		RequestBody reqBody = null;
		// A body given with GET or DELETE is dropped here without being serialized or
		// size-checked.
		boolean bodyless = "GET".equals(upperMethod) || "DELETE".equals(upperMethod);
		if (body != null && !bodyless) {
			// Jackson serializes whatever object it is given, so a plain String body goes out as a
			// quoted JSON string literal, not as raw text.
			String json = mapper.writeValueAsString(body);
			// The limit counts UTF-8 bytes, not characters.
			byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
			// Example: 300,000 characters of "é" are 600,000 UTF-8 bytes and are rejected,
			// although the character count is under 500,000.
			if (utf8.length > MAX_BODY_BYTES) {
				throw new IllegalArgumentException(
						"http_request — body too large (" + utf8.length
								+ " bytes). Max " + MAX_BODY_BYTES + " bytes.");
			}
			reqBody = RequestBody.create(json, JSON_MEDIA);
		}

		Request.Builder rb = new Request.Builder().url(parsed);
		if (headers != null) {
			// Headers are added in the map's iteration order.
			headers.forEach(rb::addHeader);
		}

		// OkHttp needs a body for POST, PUT and PATCH, so when none was given an empty one with no
		// media type is sent; DELETE takes a body only when one was built.
		switch (upperMethod) {
			case "GET" -> rb.get();
			case "POST" -> rb.post(reqBody != null ? reqBody : RequestBody.create(new byte[0], null));
			case "PUT" -> rb.put(reqBody != null ? reqBody : RequestBody.create(new byte[0], null));
			case "PATCH" -> rb.patch(reqBody != null ? reqBody : RequestBody.create(new byte[0], null));
			case "DELETE" -> {
				if (reqBody != null) rb.delete(reqBody);
				else rb.delete();
			}
			default -> rb.get();
		}

		// Guarded mode uses the client whose DNS is vetted at connect time as well, on top of the
		// pre-check done above.
		OkHttpClient client = guard ? guardedHttp : privateHttp;
		Call call = client.newCall(rb.build());
		// A caller with a call timeout keeps it: the tool must not wait longer
		// than the client would. Under the tool's own deadline when it has none.
		long callerCap = http.callTimeoutMillis();
		// Example: a caller timeout of 10,000 ms with a 30,000 ms deadline gives 10,000 ms; a
		// caller timeout of 0 (none) gives 30,000 ms.
		long budgetMs = callerCap > 0 ? Math.min(callerCap, deadlineMs) : deadlineMs;
		call.timeout().timeout(budgetMs, TimeUnit.MILLISECONDS);
		// A connect failure would arrive in this same clause, so the elapsed time
		// decides which of the two happened.
		long start = System.nanoTime();
		try (Response resp = call.execute()) {
			// Any status, 4xx and 5xx included, is returned as text rather than thrown; only
			// transport failures raise.
			return "Status: " + resp.code() + "\nBody:\n" + boundedBody(call, resp);
		} catch (InterruptedIOException e) {
			// An interruption that arrives before the budget is spent is rethrown unchanged; only
			// one at or past it becomes the deadline message.
			if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= budgetMs) {
				// HttpUrl.redact drops user info, query and fragment, so those parts of the URL
				// are not placed in the error text.
				throw new IOException("http_request — deadline of " + budgetMs + " ms passed calling "
						+ parsed.redact(), e);
			}
			throw e;
		}
	}

	/** The body to return: its bytes up to the limit, with the fact of a longer
	 * one said plainly by the truncation marker. One byte past the limit is
	 * peeked to tell a longer body apart from one exactly that long; when the
	 * body is longer, the call is cancelled after the cut. */
	private static String boundedBody(Call call, Response resp) throws IOException {
		ResponseBody body = resp.body();
		if (body == null) return "";
		ResponseBody head = resp.peekBody(MAX_BODY_BYTES + 1);
		// The peek holds at most limit+1 bytes, so a length at or under the limit means the whole
		// body fit. Example: 500,000 bytes are returned as they are; 500,001 or more are cut to
		// the first 500,000 bytes plus the marker.
		if (head.contentLength() <= MAX_BODY_BYTES) return head.string();
		String cut = resp.peekBody(MAX_BODY_BYTES).string() + TRUNCATION_MARKER;
		// Cancelling stops the rest of the body from being read; the response itself is still
		// closed by the try-with-resources in httpRequest.
		call.cancel();
		return cut;
	}

	/**
	 * Discover available tools in the agent's registry. Pass a
	 * free-text query and this returns the matching tools' names and
	 * descriptions. Pass {@code "list"} or {@code "all"} to see every
	 * tool. Pass {@code "info:<tool_name>"} for detailed parameter
	 * info about a specific tool.
	 *
	 * <p><b>Effect:</b> a free-text query returns
	 * {@code "<rank>. **<name>** (score: <n>)\n   <description>"} per match.
	 * {@code query="list"} returns {@code "- **<name>**: <description>"} per
	 * tool. {@code "info:<name>"} returns a formatted block describing
	 * parameters. No state is mutated; the result depends on the registered
	 * tool set.
	 *
	 * <p><b>On missing support:</b> if no {@link ToolMethodRegistry}
	 * is wired the method returns the literal string
	 * {@code "tool_search — no ToolMethodRegistry wired. Call setRegistry(...) on this SystemTools instance first."}
	 * instead of throwing, so the agent loop can observe the message.
	 *
	 * <p><b>Idempotency:</b> {@code @Tool} sets {@code idempotent = true}.
	 *
	 * @param query free-text query, {@code "list"}, or {@code "info:<name>"};
	 *              blank returns the help block
	 * @return formatted search results, tool list, or tool info
	 */
	@com.zalsavan.annotations.Tool(
			name = "tool_search",
			description = "Discover available tools in the agent's registry. "
					+ "Pass a free-text {query} to keyword-match against "
					+ "tool name / description / keywords. "
					+ "Special queries: blank → help text; \"list\" or \"all\" → "
					+ "list every tool; \"info:<name>\" → detailed info for "
					+ "a specific tool.",
			keywords = {"find tool", "discover", "available tools",
					"list tools", "which tool"},
			idempotent = true)
	public String toolSearch(
			@com.zalsavan.annotations.ToolParam(
					description = "Free-text query, \"list\", or \"info:<tool_name>\"; "
							+ "blank returns help",
					required = false,
					defaultValue = "")
			String query) {

		// Local copy so a concurrent setRegistry cannot swap the registry between the null check
		// and its use.
		ToolMethodRegistry reg = registry;
		if (reg == null) {
			return "tool_search — no ToolMethodRegistry wired. "
					+ "Call setRegistry(...) on this SystemTools instance first.";
		}

		String q = query == null ? "" : query.trim();
		if (q.isEmpty()) {
			return formatHelp();
		}

		String qLower = q.toLowerCase(Locale.ROOT);

		if (qLower.equals("list") || qLower.equals("all")) {
			return formatAllTools(reg.all());
		}

		// Matched on the lower-cased query so "INFO:" works, but the name is cut from the original
		// text so its case is kept. Example: "Info: web_fetch" looks up "web_fetch".
		if (qLower.startsWith("info:")) {
			return formatToolInfo(reg, q.substring(5).trim());
		}

		return formatSearchResults(q, reg.all());
	}

	/**
	 * Scores every tool, drops those scoring zero, orders them by score from high to low and keeps
	 * the first five; ties are not broken by name.
	 */
	private String formatSearchResults(String query, Collection<ToolMethod> tools) {
		String qLower = query.toLowerCase(Locale.ROOT);
		List<Map.Entry<ToolMethod, Integer>> matches = tools.stream()
				.map(t -> Map.entry(t, score(t, qLower)))
				.filter(e -> e.getValue() > 0)
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(DEFAULT_MAX_RESULTS)
				.toList();

		if (matches.isEmpty()) {
			return "No tools found matching: \"" + query + "\"\n\n"
					+ "Try \"list\" to see every available tool, or \"info:<name>\" for tool details.";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("## Tool Search Results for: \"").append(query).append("\"\n\n");
		sb.append("Found ").append(matches.size()).append(" matching tool(s):\n\n");

		int rank = 1;
		for (Map.Entry<ToolMethod, Integer> e : matches) {
			ToolMethod t = e.getKey();
			sb.append(rank++).append(". **").append(t.name()).append("** ");
			sb.append("(score: ").append(e.getValue()).append(")\n");
			sb.append("   ").append(t.description()).append("\n\n");
		}
		sb.append("Use `info:<tool_name>` for detailed parameter info.");
		return sb.toString();
	}

	/**
	 * Unranked and unfiltered, in the order the registry's collection yields.
	 */
	private String formatAllTools(Collection<ToolMethod> tools) {
		StringBuilder sb = new StringBuilder();
		sb.append("## Available Tools\n\n");
		sb.append("Total: ").append(tools.size()).append(" tool(s)\n\n");
		for (ToolMethod t : tools) {
			sb.append("- **").append(t.name()).append("**: ").append(t.description()).append("\n");
		}
		return sb.toString();
	}

	private String formatToolInfo(ToolMethodRegistry reg, String toolName) {
		// An exact lookup first; only if it fails, a case-insensitive scan in which the first tool
		// whose name matches wins.
		ToolMethod t = reg.lookup(toolName);
		if (t == null) {
			String lower = toolName.toLowerCase(Locale.ROOT);
			t = reg.all().stream()
					.filter(tm -> tm.name().toLowerCase(Locale.ROOT).equals(lower))
					.findFirst()
					.orElse(null);
		}
		if (t == null) {
			return "Tool not found: " + toolName + "\n"
					+ "Use \"list\" to see every available tool.";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("## ").append(t.name()).append("\n\n");
		sb.append("**Description**: ").append(t.description()).append("\n");
		sb.append("**Idempotent**: ").append(t.idempotent()).append("\n");
		if (!t.keywords().isEmpty()) {
			sb.append("**Keywords**: ").append(String.join(", ", t.keywords())).append("\n");
		}
		sb.append("\n### Parameters\n");
		if (t.parameters().isEmpty()) {
			sb.append("(none)\n");
		} else {
			for (ToolParameter p : t.parameters()) {
				sb.append("- `").append(p.name()).append("` ");
				sb.append("(").append(typeName(p.type())).append(")");
				sb.append(p.required() ? " [required]" : " [optional]");
				// An empty default value and a blank description are omitted rather than printed
				// as empty fields.
				if (!p.defaultValue().isEmpty()) {
					sb.append(" default=").append(p.defaultValue());
				}
				if (!p.description().isBlank()) {
					sb.append(" — ").append(p.description());
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	private String formatHelp() {
		return "## Tool Search Help\n\n"
				+ "Discover tools available to the agent.\n\n"
				+ "### Queries\n"
				+ "- `<keywords>` — keyword-match against tool name / description / keywords\n"
				+ "- `list` or `all` — list every available tool\n"
				+ "- `info:<tool_name>` — detailed info about a specific tool\n\n"
				+ "### Tips\n"
				+ "- Combine multiple keywords for tighter matches\n"
				+ "- Tool names are case-sensitive in `info:` queries (case-insensitive fallback applies)\n";
	}

	/**
	 * Name match weighs 3, any keyword match 2 (counted once, however many keywords match),
	 * description match 1, so the maximum is 6. Example: query "http" against http_request, whose
	 * keywords include "http" and whose description contains "HTTP", scores 3+2+1 = 6.
	 */
	private static int score(ToolMethod tool, String qLower) {
		int score = 0;
		if (tool.name().toLowerCase(Locale.ROOT).contains(qLower)) score += 3;
		for (String kw : tool.keywords()) {
			if (kw.toLowerCase(Locale.ROOT).contains(qLower)) { score += 2; break; }
		}
		if (tool.description().toLowerCase(Locale.ROOT).contains(qLower)) score += 1;
		return score;
	}

	private static void requireNonBlank(String value, String name) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(name + " must not be blank");
		}
	}

	/**
	 * A plain class prints its simple name, such as "String"; a parameterized type falls back to
	 * the full type name, such as "java.util.Map<java.lang.String, java.lang.String>".
	 */
	private static String typeName(java.lang.reflect.Type t) {
		if (t instanceof Class<?> c) return c.getSimpleName();
		return t.getTypeName();
	}
}
