/*
 * Provides a text-file read tool and a text-file write tool. Each resolves its path through
 * FileGuard, using the instance's FileGuardConfig and this class's default extension list, before
 * touching the disk. Reads go through checkRead and return the whole file decoded as UTF-8. Writes
 * measure the UTF-8 byte length first, pass it to checkWrite, create any missing parent
 * directories and then overwrite the target.
 */
package com.zalsavan.tools.file;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File IO tool module providing text reads and writes.
 *
 * <p>Defaults are sandboxed (project cwd subtree only), size-capped (10 MiB read /
 * 1 MiB write), and extension-whitelisted. Override via
 * (a) the {@link FileGuardConfig}-taking constructor, or (b) the four documented
 * {@code ZALSAVAN_FILE_*} environment variables.</p>
 *
 * <p>Paths are guarded via
 * {@link FileGuard#checkRead} / {@link FileGuard#checkWrite} — sandbox enforcement
 * uses {@link java.nio.file.Path#startsWith(Path)} which is OS-aware.</p>
 */
public class FileIoTools {

    private static final Logger logger = LoggerFactory.getLogger(FileIoTools.class);

    /** Tool-specific extension whitelist used when {@code FileGuardConfig.allowedExtensions()} is empty. */
    public static final Set<String> DEFAULT_EXTENSIONS = Set.of(
            "txt", "md", "json", "csv", "xml", "log", "yaml", "yml"
    );

    /**
     * Shared by both tools, so reads and writes follow the same sandbox root and extension policy;
     * write size uses its own cap.
     */
    private final FileGuardConfig guardConfig;

    public FileIoTools() {
        this(FileGuardConfig.defaults());
    }

    public FileIoTools(FileGuardConfig guardConfig) {
        this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
    }

    @Tool(
            name = "file_read",
            description = "Read the UTF-8 text content of a file from the local filesystem. "
                    + "The path must resolve under the configured sandbox root; absolute paths "
                    + "to system files are rejected. The file size is checked before any byte "
                    + "is read into the JVM heap. Returns the entire file content as a string.",
            keywords = {"file", "read", "open", "load"},
            idempotent = true
    )
    public String fileRead(
            @ToolParam(description = "File path — absolute or relative; must resolve under the sandbox root")
            String path) throws IOException {
        // checkRead throws before any bytes are read if the path escapes the sandbox, is missing,
        // has a disallowed extension or exceeds the read cap.
        Path resolved = FileGuard.checkRead(path, guardConfig, DEFAULT_EXTENSIONS);
        return Files.readString(resolved, StandardCharsets.UTF_8);
    }

    @Tool(
            name = "file_write",
            description = "Write UTF-8 text content to a file. Creates the file (and any missing "
                    + "parent directories) if absent, truncates and overwrites if it exists. "
                    + "Path must resolve under the configured sandbox root. Content size is "
                    + "capped to prevent disk-fill DoS. Returns a success message including "
                    + "the resolved path.",
            keywords = {"file", "write", "save", "output"}
    )
    public String fileWrite(
            @ToolParam(description = "File path — absolute or relative; must resolve under the sandbox root")
            String path,
            @ToolParam(description = "Content to write (UTF-8). Bound by the configured write cap.")
            String content) throws IOException {
        // Encoding first makes the cap apply to bytes, not characters; for example, "é" is one
        // char but two UTF-8 bytes.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Path resolved = FileGuard.checkWrite(path, bytes.length, guardConfig, DEFAULT_EXTENSIONS);
        // checkWrite does not create directories, so missing parents are created here, and only
        // after the path and size have been accepted.
        if (resolved.getParent() != null && !Files.exists(resolved.getParent())) {
            Files.createDirectories(resolved.getParent());
        }
        // CREATE with TRUNCATE_EXISTING either makes a new file or empties an existing one before
        // writing, so shorter content leaves no old bytes behind. writeString without a charset
        // encodes as UTF-8, which matches the measured length.
        Files.writeString(resolved, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        logger.info("File written: {}", resolved);
        return "File written successfully to " + resolved;
    }
}
