/*
 * Performs an HTTP GET whose redirects this class follows one hop at a time, instead of leaving
 * them to OkHttp, so each target can be vetted by SsrfGuard before it is requested. The
 * constructor derives two clients from the caller's: a stripped private client, and a guarded one
 * that resolves names through guarded DNS and never uses a proxy. Each get call picks one of the
 * two per hop using the opt-in predicate and shares a fresh cookie jar across its hops. It gives
 * each hop the smaller of the per-hop timeout and what remains of the overall deadline. The
 * terminal 2xx response goes to the handler once, while still open; redirects, error statuses and
 * failures cancel the call.
 */
package com.zalsavan.tools.search;

import com.zalsavan.tools.system.SsrfGuard;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a URL with HTTP redirects followed by hand, so that every hop passes
 * the SSRF guard before it is sent.
 *
 * <p>The clients derived from the caller drop its interceptors, its target
 * authenticator, its cookie jar and its cache, and never follow redirects on
 * their own. The proxy authenticator only answers proxy tunnel (CONNECT)
 * challenges. Guarded hops resolve names through
 * {@link SsrfGuard#over guarded DNS}, connect without a proxy and refuse a
 * route the caller would send through a proxy. Each hop is bounded by the
 * per-hop timeout and by what is left of the overall deadline.
 */
public final class GuardedFetcher {

    public static final Duration DEFAULT_HOP_TIMEOUT = Duration.ofSeconds(15);

    public static final Duration DEFAULT_DEADLINE = Duration.ofSeconds(30);

    /** Redirect hops before this is treated as a loop rather than a redirect. */
    static final int MAX_REDIRECTS = 20;

    private static final String USER_AGENT =
            "Mozilla/5.0 (compatible; ZalsaVan/1.0; +https://agent-framework.example/)";

    /**
     * Kept for the checks on each guarded hop: its proxy selection is used by refuseProxiedRoute
     * and its own DNS by checkHost.
     */
    private final OkHttpClient caller;
    private final String tool;
    private final Dns guardedDns;
    private final OkHttpClient guardedHttp;
    /**
     * Used as is for exempt hops and as the base of guardedHttp, so both clients carry the same
     * stripped-down settings.
     */
    private final OkHttpClient privateHttp;
    /**
     * Held in milliseconds. The constructor rejects zero, so a Duration shorter than one
     * millisecond is refused too.
     */
    private final long hopTimeoutMs;
    private final long deadlineMs;

    /** Uses the default {@linkplain #DEFAULT_HOP_TIMEOUT hop} and {@linkplain #DEFAULT_DEADLINE deadline} budgets. */
    public GuardedFetcher(OkHttpClient caller, String tool) {
        this(caller, tool, DEFAULT_HOP_TIMEOUT, DEFAULT_DEADLINE);
    }

    /**
     * @param caller     the client to derive from; never mutated — the SSRF guard
     *                   is built over {@link OkHttpClient#dns() caller.dns()}
     * @param tool       tool name, for error messages only
     * @param hopTimeout call timeout for each individual hop
     * @param deadline   total wall-clock budget for the whole walk, redirects included
     * @throws IllegalArgumentException if either budget is not positive
     */
    public GuardedFetcher(OkHttpClient caller, String tool, Duration hopTimeout, Duration deadline) {
        this.caller = Objects.requireNonNull(caller, "caller");
        this.tool = Objects.requireNonNull(tool, "tool");
        this.hopTimeoutMs = Objects.requireNonNull(hopTimeout, "hopTimeout").toMillis();
        this.deadlineMs = Objects.requireNonNull(deadline, "deadline").toMillis();
        if (hopTimeoutMs <= 0 || deadlineMs <= 0) {
            throw new IllegalArgumentException("hop timeout and deadline must be positive");
        }
        this.guardedDns = SsrfGuard.over(caller.dns());

        // Captured before the builder is changed, so the lambda below delegates to the caller's
        // own proxy authenticator and not to the replacement being installed.
        Authenticator callerProxyAuth = caller.proxyAuthenticator();
        // newBuilder copies the caller's configuration, so clearing lists and overriding settings
        // on this builder leaves the caller untouched.
        OkHttpClient.Builder copy = caller.newBuilder();
        // The caller's interceptors would otherwise run on every hop, including
        // redirects to other hosts.
        copy.interceptors().clear();
        copy.networkInterceptors().clear();
        // Only the proxy tunnel is answered with the caller's proxy credential;
        // nothing is ever replayed at a target.
        this.privateHttp = copy
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator((route, response) ->
                        "CONNECT".equals(response.request().method())
                                ? callerProxyAuth.authenticate(route, response)
                                : null)
                .cookieJar(CookieJar.NO_COOKIES)
                .cache(null)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        // Derived from privateHttp, so the guarded client inherits all of its stripping and only
        // adds guarded DNS and the direct route.
        this.guardedHttp = privateHttp.newBuilder()
                .dns(guardedDns)
                // Guarded hops connect directly, so the guarded DNS decides the address.
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    /**
     * Walks {@code url} by hand and hands the terminal response to {@code handler}.
     *
     * @param url                 the initial URL
     * @param allowPrivateNetwork skip the SSRF guard on every hop (the explicit
     *                            intranet opt-in)
     * @param handler             called once, with the terminal response
     */
    public <T> T get(String url, boolean allowPrivateNetwork, ResponseHandler<T> handler) throws IOException {
        // The same boolean applies to the first URL and to every redirect target.
        return get(url, hop -> allowPrivateNetwork, handler);
    }

    /**
     * Like {@link #get(String, boolean, ResponseHandler)}, with the opt-in
     * decided per hop: each visited URL — the initial one and every redirect
     * target — is tested against {@code unguarded}, and only a {@code true}
     * answer skips the SSRF guard for that hop.
     *
     * @param url       the initial URL
     * @param unguarded per-hop decision to skip the SSRF guard
     * @param handler   called once, with the terminal response
     * @throws IllegalArgumentException if {@code url} is not a valid http(s) URL
     */
    public <T> T get(String url, Predicate<HttpUrl> unguarded, ResponseHandler<T> handler)
            throws IOException {
        Objects.requireNonNull(unguarded, "unguarded");
        // HttpUrl.parse returns null for anything other than an absolute http or https URL, such
        // as a bare host name or an ftp link.
        HttpUrl current = HttpUrl.parse(url);
        if (current == null) {
            throw new IllegalArgumentException("url is not a valid http(s) URL: " + url);
        }
        // One jar for the whole walk, shared by both clients: cookies set on a
        // redirect are replayed on the next hop.
        FetchCookieJar cookies = new FetchCookieJar();
        // Each walk builds its own pair of clients around the new jar. Builders derived from one
        // client share its connection pool and dispatcher, so this is per-call configuration
        // rather than new resources.
        OkHttpClient guardedClient = guardedHttp.newBuilder().cookieJar(cookies).build();
        OkHttpClient privateClient = privateHttp.newBuilder().cookieJar(cookies).build();
        long start = System.nanoTime();
        // hop runs from 0 to MAX_REDIRECTS inclusive, so up to 21 requests are sent: the first one
        // plus 20 followed redirects. A 21st redirect ends the loop and reaches the
        // too-many-redirects error.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // The predicate sees the current URL, so a walk can start unguarded on an intranet
            // host and become guarded after a redirect elsewhere, or the reverse.
            boolean guarded = !unguarded.test(current);
            OkHttpClient client = guarded ? guardedClient : privateClient;
            if (guarded) {
                // Both checks run before the request is built, so a refused hop sends nothing.
                // checkHost is given the caller's DNS, while the guarded client later resolves
                // through guardedDns when it connects.
                SsrfGuard.refuseProxiedRoute(caller, current);
                SsrfGuard.checkHost(current.host(), caller.dns());
            }
            // Each hop gets the per-hop timeout, but never more than what is left
            // of the whole-walk deadline.
            long leftMs = deadlineMs - elapsedMs(start);
            // With the default budgets, a hop starting 22 s in gets min(15000, 8000) = 8000 ms. A
            // hop starting 30 s in or later is not sent at all.
            if (leftMs <= 0) {
                throw deadlinePassed(url, null);
            }
            Request req = new Request.Builder()
                    .url(current)
                    .header("User-Agent", USER_AGENT)
                    .get()
                    .build();
            Call call = client.newCall(req);
            // The call timeout spans the whole hop, from connecting to reading the body, so the
            // handler's read counts against it. It is set on this Call only, leaving the shared
            // clients unchanged.
            call.timeout().timeout(Math.min(hopTimeoutMs, leftMs), TimeUnit.MILLISECONDS);
            try {
                try (Response resp = call.execute()) {
                    boolean handled = false;
                    try {
                        if (resp.isRedirect()) {
                            String location = resp.header("Location");
                            // Location is resolved against the current URL, so a relative /login
                            // stays on the same host. A target that cannot resolve to http or
                            // https yields null.
                            HttpUrl next = location == null ? null : current.resolve(location);
                            if (next == null) {
                                throw new IOException(tool + " — redirect from " + current
                                        + " has no http(s) Location: " + location);
                            }
                            current = next;
                            // continue runs the finally, which cancels this call, and closes the
                            // response before the next hop begins.
                            continue;
                        }
                        if (!resp.isSuccessful()) {
                            throw new IOException(tool + " — HTTP " + resp.code() + " fetching " + current);
                        }
                        // The handler receives the response while it is still open and must read
                        // what it needs before returning, because try-with-resources closes it
                        // afterwards.
                        T result = handler.handle(resp, current);
                        handled = true;
                        return result;
                    } finally {
                        // Anything but a handled terminal response is abandoned.
                        if (!handled) {
                            // Reached for a redirect, an error status or a handler exception, so
                            // unwanted bodies such as redirect or error pages are never drained.
                            call.cancel();
                        }
                    }
                }
            } catch (InterruptedIOException e) {
                // A timeout past the overall deadline is reported as such.
                if (elapsedMs(start) >= deadlineMs) {
                    throw deadlinePassed(url, e);
                }
                // Rethrown unchanged when the deadline still had time left, meaning the per-hop
                // limit or a client read timeout fired first.
                throw e;
            }
        }
        throw new IOException(tool + " — too many redirects (over " + MAX_REDIRECTS + ") fetching " + url);
    }

    /** The error for an exhausted overall deadline. */
    private IOException deadlinePassed(String url, IOException cause) {
        // Reports the configured budget and the initial URL rather than the hop in progress. The
        // timeout, when there is one, is attached as the cause.
        IOException e = new IOException(tool + " — fetch deadline of " + deadlineMs + " ms passed fetching " + url);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** Milliseconds since {@code startNanos}. */
    private static long elapsedMs(long startNanos) {
        // Uses nanoTime, which is monotonic, so wall-clock adjustments during a walk neither
        // shrink nor extend the deadline.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    /** Handles the terminal response of a walk, together with the URL it came from. */
    @FunctionalInterface
    public interface ResponseHandler<T> {
        /**
         * The URL passed is the final one after redirects, not the one get was called with.
         */
        T handle(Response resp, HttpUrl url) throws IOException;
    }

    /**
     * A fresh jar per {@link #get} call. A cookie with the same name, domain and
     * path replaces the stored one; expired cookies are evicted on load.
     */
    private static final class FetchCookieJar implements CookieJar {

        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> received) {
            // Removing before adding keeps at most one cookie per name, domain and path. The later
            // Set-Cookie wins, even within the same response.
            for (Cookie cookie : received) {
                cookies.removeIf(c ->
                        c.name().equals(cookie.name())
                                && c.domain().equals(cookie.domain())
                                && c.path().equals(cookie.path()));
                cookies.add(cookie);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            long now = System.currentTimeMillis();
            // Expiry is pruned lazily at load time, so a cookie that lapsed between hops is
            // neither sent nor kept.
            cookies.removeIf(c -> c.expiresAt() <= now);
            List<Cookie> matching = new ArrayList<>();
            for (Cookie c : cookies) {
                // Cookie.matches applies domain, path and secure-only rules, so a cookie set by
                // one host is not sent after a redirect to an unrelated host.
                if (c.matches(url)) {
                    matching.add(c);
                }
            }
            return matching;
        }
    }

    // ----- intranet opt-in ---------------------------------------------------

    public static boolean envAllowsPrivate() {
        // Reads ZALSAVAN_HTTP_ALLOW_PRIVATE on every call; an unset variable means no opt-in.
        return allowsPrivate(System.getenv("ZALSAVAN_HTTP_ALLOW_PRIVATE"));
    }

    /** True for {@code "1"}, and for {@code "true"} or {@code "yes"} in any case. */
    static boolean allowsPrivate(String v) {
        // Matches exactly, without trimming: TRUE and Yes qualify, but " true", "on" and "0" do
        // not.
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v));
    }

}
