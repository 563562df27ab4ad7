/*
 * Each tool method here checks its arguments, then checks that a Redis URL is set, runs a single
 * Redis command through a Jedis client, and closes that client before returning. Raw Redis replies
 * are reshaped into forms the caller can use directly: null becomes "(nil)", TTL sentinel values
 * become a status map, and a key listing is cut to a limit. The URL and default key limit are
 * fixed at construction and read by every call. Nothing connects until a tool runs, so a missing
 * URL surfaces only then.
 */
package com.zalsavan.tools.database;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Redis cache tools backed by Jedis.
 *
 * <p>Tool layer treats Redis as a string-keyed string-valued store.
 *
 * <p>Each invocation opens a new Jedis client per call.
 *
 * <p>The connection URL comes from
 * {@code REDIS_URL}. Tools throw {@link IllegalStateException}
 * with that variable named explicitly when the URL is missing.
 *
 * <p>{@code redis_del} is destructive (decreases the key-count);
 * {@code redis_set} is destructive (overwrites existing values).
 * Both are idempotent — calling them twice with the same arguments
 * produces the same final state.
 */
public class RedisTools {

    private static final Logger logger = LoggerFactory.getLogger(RedisTools.class);

    /**
     * These bounds clamp both the constructor's default limit and each per-call limit in
     * redisKeys.
     */
    static final int MIN_KEYS_LIMIT = 1;
    static final int DEFAULT_KEYS_LIMIT = 100;
    static final int MAX_KEYS_LIMIT = 10000;

    private final String redisUrl;
    /**
     * Already clamped at construction, so it always lies between 1 and 10000.
     */
    private final int defaultKeysLimit;

    /**
     * REDIS_URL may be unset; the resulting null is only rejected when a tool is invoked.
     */
    public RedisTools() {
        this(System.getenv("REDIS_URL"), DEFAULT_KEYS_LIMIT);
    }

    public RedisTools(String redisUrl) {
        this(redisUrl, DEFAULT_KEYS_LIMIT);
    }

    public RedisTools(String redisUrl, int defaultKeysLimit) {
        this.redisUrl = redisUrl;
        // For example, 0 becomes 1, 50000 becomes 10000, and 250 stays 250.
        this.defaultKeysLimit = clampKeysLimit(defaultKeysLimit);
    }

    private static int clampKeysLimit(int n) {
        return Math.min(Math.max(n, MIN_KEYS_LIMIT), MAX_KEYS_LIMIT);
    }

    // ── redis_get ─────────────────────────────────────────────────────────────

    @Tool(name = "redis_get",
            description = "Get the string value stored at the given Redis key. "
                    + "Returns the value, or the literal string \"(nil)\" when the "
                    + "key does not exist (matches Redis CLI convention). Read-only.",
            keywords = {"redis", "cache", "get", "read"},
            idempotent = true)
    public String redisGet(
        @ToolParam(description = "Redis key to fetch (e.g. \"user:1:name\")") String key
    ) {
        requireKey(key);
        ensureConnectionConfigured();

        // try-with-resources closes the connection even when the command throws.
        try (Jedis jedis = new Jedis(redisUrl)) {
            String value = jedis.get(key);
            return value != null ? value : "(nil)";
        }
    }

    // ── redis_keys ────────────────────────────────────────────────────────────

    @Tool(name = "redis_keys",
            description = "List Redis keys matching a glob-style pattern (\"user:*\" "
                    + "matches user:1:name, user:2:name, …). Capped at {limit} to "
                    + "prevent context-blowing scans. Note: KEYS is O(N) — for "
                    + "production-scale databases prefer SCAN at the app layer. "
                    + "Read-only.",
            keywords = {"redis", "cache", "keys", "list", "scan"},
            idempotent = true)
    public List<String> redisKeys(
        @ToolParam(description = "Glob pattern (e.g. \"user:*\", \"session:*:active\", \"*\" for all)") String pattern,
        @ToolParam(description = "Max keys to return (1..10000); 0 falls back to instance default", required = false, defaultValue = "0") int limit
    ) {
        if (pattern == null || pattern.isBlank()) {
            throw new IllegalArgumentException(
                    "pattern must not be blank (use \"*\" to match all keys)");
        }
        ensureConnectionConfigured();

        // For example, 0 or -3 uses the instance default, 5 stays 5, and 20000 is clamped to
        // 10000.
        int cap = (limit > 0) ? clampKeysLimit(limit) : defaultKeysLimit;

        try (Jedis jedis = new Jedis(redisUrl)) {
            // KEYS returns every match in one reply, so the cap limits only what is returned, not
            // the server-side work or the transfer. Which keys survive the cap depends on the
            // set's iteration order.
            Set<String> all = jedis.keys(pattern);
            // Sized to the smaller of the match count and the cap, so a tiny result does not
            // reserve room for the full cap.
            List<String> capped = new ArrayList<>(Math.min(all.size(), cap));
            int n = 0;
            for (String k : all) {
                if (n >= cap) break;
                capped.add(k);
                n++;
            }
            return capped;
        }
    }

    // ── redis_ttl ─────────────────────────────────────────────────────────────

    @Tool(name = "redis_ttl",
            description = "Get the remaining time-to-live (in seconds) for a key. "
                    + "Returns {\"ttlSeconds\": N, \"status\": \"ok\"|\"no-expiry\"|\"missing\"} "
                    + "— Redis's raw TTL conventions are translated into a struct "
                    + "the LLM can branch on without remembering -1 / -2. Read-only.",
            keywords = {"redis", "cache", "ttl", "expiry"},
            idempotent = true)
    public Map<String, Object> redisTtl(
        @ToolParam(description = "Redis key to inspect") String key
    ) {
        requireKey(key);
        ensureConnectionConfigured();

        try (Jedis jedis = new Jedis(redisUrl)) {
            long raw = jedis.ttl(key);
            Map<String, Object> out = new LinkedHashMap<>();
            // Redis replies -2 for a missing key and -1 for a key without expiry. Both become
            // ttlSeconds -1 here, with the status telling them apart. These -1 values are boxed as
            // Integer, while real TTLs stay Long.
            if (raw == -2L) {
                out.put("ttlSeconds", -1);
                out.put("status", "missing");
            } else if (raw == -1L) {
                out.put("ttlSeconds", -1);
                out.put("status", "no-expiry");
            } else {
                out.put("ttlSeconds", raw);
                out.put("status", "ok");
            }
            return out;
        }
    }

    // ── redis_set ─────────────────────────────────────────────────────────────

    @Tool(name = "redis_set",
            description = "DESTRUCTIVE: write a string value to a Redis key, "
                    + "OVERWRITING any existing value. Optional {ttlSeconds} "
                    + "schedules automatic expiry (0 / negative = no expiry). "
                    + "Returns the Redis status reply (\"OK\" on success). Use "
                    + "redis_get first if you need to compare or back up the "
                    + "previous value.",
            keywords = {"redis", "cache", "set", "write", "store"},
            idempotent = true)
    public String redisSet(
        @ToolParam(description = "Redis key to write") String key,
        @ToolParam(description = "Value to store (string)") String value,
        @ToolParam(description = "Optional TTL in seconds; 0 or negative leaves the key persistent", required = false, defaultValue = "0") int ttlSeconds
    ) {
        requireKey(key);
        if (value == null) {
            throw new IllegalArgumentException(
                    "value must not be null (use empty string for an empty value)");
        }
        ensureConnectionConfigured();

        try (Jedis jedis = new Jedis(redisUrl)) {
            String reply;
            // Only a positive TTL uses SET with EX. A plain SET also drops any expiry the key
            // already had, so writing with ttlSeconds 0 makes a previously expiring key
            // persistent.
            if (ttlSeconds > 0) {
                reply = jedis.set(key, value, new SetParams().ex(ttlSeconds));
            } else {
                reply = jedis.set(key, value);
            }
            logger.debug("redis_set: key={} ttl={}s reply={}", key, ttlSeconds, reply);
            // A null reply is reported as "(nil)" so that the method never returns null.
            return reply != null ? reply : "(nil)";
        }
    }

    // ── redis_del ─────────────────────────────────────────────────────────────

    @Tool(name = "redis_del",
            description = "DESTRUCTIVE: delete one or more Redis keys. Returns "
                    + "{\"deleted\": N} where N is the count of keys that "
                    + "actually existed and were removed. Idempotent: deleting "
                    + "a missing key is a no-op (counted as 0).",
            keywords = {"redis", "cache", "del", "delete", "remove"},
            idempotent = true)
    public Map<String, Object> redisDel(
        @ToolParam(description = "Keys to delete (1+); each must be non-blank") List<String> keys
    ) {
        if (keys == null || keys.isEmpty()) {
            throw new IllegalArgumentException("keys must contain at least one entry");
        }
        // Every key is checked before connecting, so a single blank entry rejects the whole
        // request and nothing is deleted.
        for (String k : keys) {
            if (k == null || k.isBlank()) {
                throw new IllegalArgumentException(
                        "keys must not contain blank entries");
            }
        }
        ensureConnectionConfigured();

        try (Jedis jedis = new Jedis(redisUrl)) {
            // All keys go in a single DEL command. A key listed twice is counted once: ["a", "a"]
            // with "a" present gives deleted 1.
            long deleted = jedis.del(keys.toArray(new String[0]));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("deleted", deleted);
            return out;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void requireKey(String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("key must not be blank");
        }
    }

    /**
     * Thrown as IllegalStateException rather than IllegalArgumentException, because the problem is
     * in configuration, not in the call's arguments.
     */
    private void ensureConnectionConfigured() {
        if (redisUrl == null || redisUrl.isBlank()) {
            throw new IllegalStateException(
                    "Missing connection URL for RedisTools — set the REDIS_URL "
                            + "environment variable (e.g. \"redis://localhost:6379\"), or pass the URL to the explicit constructor.");
        }
    }
}
