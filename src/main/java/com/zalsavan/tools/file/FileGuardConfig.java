package com.zalsavan.tools.file;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Configuration record for the cross-cutting file / extract / csv / json guards.
 *
 * <p>Path enforcement (sandbox root, extension whitelist) and size limiting (read +
 * write caps) are applied to every filesystem-touching tool method. A single record
 * is shared across all file tools so configuration lives in one place.</p>
 *
 * <p>Defaults: read&nbsp;&le;&nbsp;10&nbsp;MB,
 * write&nbsp;&le;&nbsp;1&nbsp;MB, sandbox&nbsp;=&nbsp;{@code Paths.get("")} (JVM cwd).
 * Extensions: the tool-specific whitelist.</p>
 *
 * <p>Operators override via four optional environment variables:
 * {@code ZALSAVAN_FILE_MAX_READ_BYTES}, {@code ZALSAVAN_FILE_MAX_WRITE_BYTES},
 * {@code ZALSAVAN_FILE_ALLOWED_EXTS}, {@code ZALSAVAN_FILE_SANDBOX_ROOT}.</p>
 *
 * @param maxReadBytes      maximum bytes any read tool may load into the JVM heap.
 *                          Default: 10 MiB (10 * 1024 * 1024 = 10_485_760).
 * @param maxWriteBytes     maximum bytes any write tool may flush to disk.
 *                          Default: 1 MiB (1 * 1024 * 1024 = 1_048_576).
 * @param allowedExtensions filename suffix whitelist (lower-cased, without leading dot).
 *                          When empty, falls back to the tool's DEFAULT_EXTENSIONS.
 * @param sandboxRoot       absolute path that resolved tool inputs must lie under.
 *                          Default: {@code Paths.get("").toAbsolutePath()} (JVM cwd).
 */
public record FileGuardConfig(
        long maxReadBytes,
        long maxWriteBytes,
        Set<String> allowedExtensions,
        Path sandboxRoot
) {

    /** 10 MiB — applied when {@code ZALSAVAN_FILE_MAX_READ_BYTES} is unset. */
    public static final long DEFAULT_MAX_READ_BYTES = 10L * 1024 * 1024;

    /** 1 MiB — applied when {@code ZALSAVAN_FILE_MAX_WRITE_BYTES} is unset. */
    public static final long DEFAULT_MAX_WRITE_BYTES = 1024L * 1024;

    /** Env-var name overriding {@link #maxReadBytes}. */
    public static final String ENV_MAX_READ_BYTES = "ZALSAVAN_FILE_MAX_READ_BYTES";

    /** Env-var name overriding {@link #maxWriteBytes}. */
    public static final String ENV_MAX_WRITE_BYTES = "ZALSAVAN_FILE_MAX_WRITE_BYTES";

    /** Env-var (comma-separated lower-case, no leading dots) overriding the extension whitelist. */
    public static final String ENV_ALLOWED_EXTS = "ZALSAVAN_FILE_ALLOWED_EXTS";

    /** Env-var overriding the sandbox root path; defaults to JVM cwd. */
    public static final String ENV_SANDBOX_ROOT = "ZALSAVAN_FILE_SANDBOX_ROOT";

    public FileGuardConfig {
        if (maxReadBytes <= 0) {
            throw new IllegalArgumentException("maxReadBytes must be > 0, got " + maxReadBytes);
        }
        if (maxWriteBytes <= 0) {
            throw new IllegalArgumentException("maxWriteBytes must be > 0, got " + maxWriteBytes);
        }
        Objects.requireNonNull(allowedExtensions, "allowedExtensions must not be null");
        Objects.requireNonNull(sandboxRoot, "sandboxRoot must not be null");

        // Defensive copy + normalise (lower-case, no leading dot, drop blanks).
        allowedExtensions = allowedExtensions.stream()
                .map(e -> e.toLowerCase(Locale.ROOT))
                .map(e -> e.startsWith(".") ? e.substring(1) : e)
                .filter(e -> !e.isBlank())
                .collect(Collectors.toUnmodifiableSet());

        // Store sandbox root as absolute normalised path for startsWith comparisons.
        sandboxRoot = sandboxRoot.toAbsolutePath().normalize();
    }

    /**
     * Read options from {@link System#getenv()} with ZalsaVan defaults and return a
     * freshly-built record.
     */
    public static FileGuardConfig defaults() {
        long readCap = parseLongEnv(ENV_MAX_READ_BYTES, DEFAULT_MAX_READ_BYTES);
        long writeCap = parseLongEnv(ENV_MAX_WRITE_BYTES, DEFAULT_MAX_WRITE_BYTES);
        Set<String> exts = parseExtsEnv();
        Path root = parseSandboxEnv();
        return new FileGuardConfig(readCap, writeCap, exts, root);
    }

    /**
     * Override the extension whitelist while keeping all other settings.
     */
    public FileGuardConfig withAllowedExtensions(Set<String> extensions) {
        return new FileGuardConfig(maxReadBytes, maxWriteBytes, extensions, sandboxRoot);
    }

    // ============================================================
    // Environment-variable parsers
    // ============================================================

    private static long parseLongEnv(String name, long fallback) {
        String raw = System.getenv(name);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            long parsed = Long.parseLong(raw.trim());
            return parsed > 0 ? parsed : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static Set<String> parseExtsEnv() {
        String raw = System.getenv(ENV_ALLOWED_EXTS);
        if (raw == null || raw.isBlank()) {
            return Set.of();
        }
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> s.toLowerCase(Locale.ROOT))
                .map(s -> s.startsWith(".") ? s.substring(1) : s)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static Path parseSandboxEnv() {
        String raw = System.getenv(ENV_SANDBOX_ROOT);
        if (raw == null || raw.isBlank()) {
            return Paths.get("").toAbsolutePath().normalize();
        }
        return Paths.get(raw.trim()).toAbsolutePath().normalize();
    }
}
