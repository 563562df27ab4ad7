package com.zalsavan.tools.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Cross-cutting path / size / extension guard shared by file-IO and file-extraction tools.
 *
 * <p>The class is stateless: every public method takes its context ({@link FileGuardConfig},
 * tool-default extension whitelist) as parameters. Throws typed exceptions on every
 * policy violation.</p>
 *
 * <p>Resolution order (every public method):
 * <ol>
 *   <li>{@code Paths.get(input).toAbsolutePath().normalize()}</li>
 *   <li>{@code resolved.startsWith(sandboxRoot)} — else {@link SecurityException}</li>
 *   <li>For reads: {@code Files.exists(resolved)} — else {@link NoSuchFileException}</li>
 *   <li>{@code ensureExtensionAllowed(resolved, cfg, toolDefaults)} — else {@link SecurityException}</li>
 *   <li>For reads: {@code size <= cfg.maxReadBytes()} — else {@link IllegalArgumentException}</li>
 *   <li>For writes: {@code size <= cfg.maxWriteBytes()} — else {@link IllegalArgumentException}</li>
 * </ol>
 */
public final class FileGuard {

    private FileGuard() {
    }

    /**
     * Resolve and check: (a) must exist, (b) extension whitelisted, (c) size &le; {@code cfg.maxReadBytes()}.
     *
     * @param path                  raw user-supplied file path
     * @param cfg                   active guard policy
     * @param toolDefaultExtensions tool-specific extension whitelist used when
     *                              {@code cfg.allowedExtensions()} is empty
     * @return resolved absolute normalised path
     * @throws SecurityException         sandbox escape or extension denial
     * @throws NoSuchFileException       file not found
     * @throws IllegalArgumentException  file exceeds {@code maxReadBytes}
     * @throws IOException               other I/O error
     */
    public static Path checkRead(String path, FileGuardConfig cfg, Set<String> toolDefaultExtensions)
            throws IOException {
        Path resolved = resolveAndSandbox(path, cfg);

        if (!Files.exists(resolved)) {
            throw new NoSuchFileException(path);
        }

        ensureExtensionAllowed(resolved, cfg, toolDefaultExtensions);

        long size = Files.size(resolved);
        if (size > cfg.maxReadBytes()) {
            throw new IllegalArgumentException(
                    "File too large to read (" + size + " bytes). "
                            + "Max allowed: " + cfg.maxReadBytes() + " bytes"
                            + " (path: " + resolved + ")");
        }
        return resolved;
    }

    /**
     * Resolve and check: (a) extension whitelisted, (b) {@code bytesToWrite} &le; {@code cfg.maxWriteBytes()}.
     * The file does not need to exist; missing parent dirs are left to the caller.
     *
     * @param path                  raw user-supplied file path
     * @param bytesToWrite          byte length of the content about to be written
     * @param cfg                   active guard policy
     * @param toolDefaultExtensions tool-specific extension whitelist
     * @return resolved absolute normalised path
     * @throws SecurityException        sandbox escape or extension denial
     * @throws IllegalArgumentException content beyond {@code maxWriteBytes}
     */
    public static Path checkWrite(String path, long bytesToWrite, FileGuardConfig cfg,
                                  Set<String> toolDefaultExtensions) {
        Path resolved = resolveAndSandbox(path, cfg);
        ensureExtensionAllowed(resolved, cfg, toolDefaultExtensions);
        if (bytesToWrite > cfg.maxWriteBytes()) {
            throw new IllegalArgumentException(
                    "Content too large to write (" + bytesToWrite + " bytes). "
                            + "Max allowed: " + cfg.maxWriteBytes() + " bytes"
                            + " (path: " + resolved + ")");
        }
        return resolved;
    }

    // ============================================================
    // Internals
    // ============================================================

    private static Path resolveAndSandbox(String input, FileGuardConfig cfg) {
        Objects.requireNonNull(input, "path must not be null");
        if (input.isBlank()) {
            throw new IllegalArgumentException("path must not be blank");
        }
        Path resolved = Paths.get(input.trim()).toAbsolutePath().normalize();
        Path root = cfg.sandboxRoot();
        if (!resolved.startsWith(root)) {
            throw new SecurityException(
                    "Path '" + input + "' resolves to '" + resolved
                            + "' which is outside the sandbox root '" + root + "'");
        }
        return resolved;
    }

    private static void ensureExtensionAllowed(Path resolved, FileGuardConfig cfg,
                                               Set<String> toolDefaultExtensions) {
        Set<String> whitelist = cfg.allowedExtensions().isEmpty()
                ? toolDefaultExtensions
                : cfg.allowedExtensions();
        // Empty after both fall-throughs == "allow all extensions" (caller's choice).
        if (whitelist == null || whitelist.isEmpty()) {
            return;
        }
        String name = resolved.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String ext = (dot < 0 || dot == name.length() - 1) ? "" : name.substring(dot + 1);
        if (!whitelist.contains(ext)) {
            throw new SecurityException(
                    "Extension '" + ext + "' is not allowed for path '" + resolved
                            + "'. Allowed: " + whitelist);
        }
    }
}
