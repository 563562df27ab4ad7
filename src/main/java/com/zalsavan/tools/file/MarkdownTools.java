/*
 * Converts a local file or an HTTP(S) URL to Markdown by running the external markitdown command
 * with the source as its single argument, and returns what that command prints to standard output.
 * A local path first goes through FileGuard.checkRead with the shared extension set. A URL goes to
 * the command unchanged. Both output pipes are read on background tasks while the caller waits up
 * to TIMEOUT_SECONDS. The process is killed on timeout or interruption, and a non-zero exit turns
 * the captured stderr into an IOException.
 */
package com.zalsavan.tools.file;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-format-to-Markdown bridge tool. Shells out to the MarkItDown CLI.
 * MarkItDown is a Python distribution/CLI, so install it with
 * {@code pip install markitdown}.
 *
 * <p>Supports: PDF, Word (.docx), Excel (.xlsx), PowerPoint (.pptx), HTML,
 * images (with OCR), audio (with transcription), EPUB, CSV, JSON, XML, ZIP
 * archives, and HTTP(S) URLs.
 *
 * <p>The conversion is delegated to an external process started via
 * {@link ProcessBuilder} with a 60-second timeout.
 */
public class MarkdownTools {

    private static final Logger logger = LoggerFactory.getLogger(MarkdownTools.class);
    /**
     * Wall-clock limit for one conversion; the process is killed once it passes.
     */
    private static final int TIMEOUT_SECONDS = 60;

    /**
     * Extensions a local source may have; the same set is handed to FileGuard.checkRead, and URL
     * sources are not checked against it.
     */
    public static final Set<String> DEFAULT_EXTENSIONS = Set.of(
        "pdf", "docx", "xlsx", "pptx", "html", "htm",
        "png", "jpg", "jpeg", "gif", "bmp",
        "mp3", "wav", "m4a", "ogg", "flac",
        "epub", "csv", "json", "xml", "zip",
        "txt", "md", "markdown"
    );

    private final FileGuardConfig guardConfig;

    public MarkdownTools() {
        this(FileGuardConfig.defaults());
    }

    public MarkdownTools(FileGuardConfig guardConfig) {
        this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
    }

    @Tool(name = "markitdown",
          description = "Convert a file or URL to Markdown using the MarkItDown Python CLI. "
                      + "Supported sources: PDF, Word (.docx), Excel (.xlsx), PowerPoint (.pptx), HTML, "
                      + "images (with OCR), audio (with transcription), EPUB, CSV, JSON, XML, ZIP archives, "
                      + "and HTTP(S) URLs. Returns the converted markdown as a single string.",
          keywords = {"markdown", "convert", "markitdown", "pdf", "docx", "xlsx", "pptx", "html", "ocr"},
          idempotent = true)
    public String markitdown(
        @ToolParam(description = "Absolute file path or HTTP(S) URL of the source to convert")
        String source) throws IOException, InterruptedException {
        // Blank means empty or whitespace only, so "  " is rejected before any guard check or
        // process start.
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("source path or URL required");
        }

        String resolvedSource;
        if (isUrl(source)) {
            resolvedSource = source;
        } else {
            // Local file source — must satisfy the access-control policy.
            resolvedSource = FileGuard.checkRead(source, guardConfig, DEFAULT_EXTENSIONS).toString();
        }

        // The source is one element in the list form of ProcessBuilder, so no shell parses it and
        // spaces in a path need no quoting.
        ProcessBuilder pb = new ProcessBuilder("markitdown", resolvedSource);
        // Keeps stderr apart from stdout so it can be used only for the error message on a
        // non-zero exit.
        pb.redirectErrorStream(false);

        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            // Any start failure is reported as the command missing from PATH, with the underlying
            // message kept and the cause chained.
            throw new IOException("markitdown CLI not found on PATH. Install with: pip install markitdown "
                + "(original error: " + e.getMessage() + ")", e);
        }

        // Drain both pipes while the process runs so large output cannot block it.
        CompletableFuture<String> stdoutReader = readAsync(process.getInputStream());
        // supplyAsync without an executor runs these reads on the common ForkJoinPool; each read
        // finishes when the process closes its end of the pipe.
        CompletableFuture<String> stderrReader = readAsync(process.getErrorStream());

        boolean exited;
        try {
            exited = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Kills the child before rethrowing so an interrupted caller does not leave it
            // running.
            process.destroyForcibly();
            throw e;
        }
        if (!exited) {
            process.destroyForcibly();
            throw new IOException("markitdown timed out after " + TIMEOUT_SECONDS + "s converting " + source);
        }

        // stdout is joined before the exit-code check, so it is collected in both outcomes; stderr
        // is joined only on failure.
        String stdout = await(stdoutReader);

        if (process.exitValue() != 0) {
            String stderr = await(stderrReader);
            logger.warn("markitdown exit {} for {}: {}", process.exitValue(), source, stderr);
            throw new IOException("markitdown exited with code " + process.exitValue()
                + ": " + (stderr.isBlank() ? "no stderr output" : stderr.trim()));
        }
        return stdout;
    }

    private static CompletableFuture<String> readAsync(InputStream stream) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Unwraps the UncheckedIOException thrown inside readAsync so callers get the underlying
     * IOException; any other failure is wrapped in a new IOException.
     */
    private static String await(CompletableFuture<String> reader) throws IOException, InterruptedException {
        try {
            return reader.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UncheckedIOException unchecked) {
                throw unchecked.getCause();
            }
            throw new IOException(cause);
        }
    }

    private static boolean isUrl(String source) {
        String lower = source.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
