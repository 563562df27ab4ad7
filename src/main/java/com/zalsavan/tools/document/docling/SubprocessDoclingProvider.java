/*
 * Converts a document by running the configured executable as a child process, which writes
 * Markdown and JSON output into a new temporary directory. The caller then either parses those two
 * texts into a DocumentResult or loads the PNG page images that the JSON references. Availability
 * is decided once per instance by a `--version` probe. When the tool is unavailable, parse falls
 * back to the no-op provider and renderPages returns an empty list. A static semaphore lets at
 * most two conversions run at once across all instances. On success, convert hands the temporary
 * directory to its caller, which must delete it in a finally block.
 */
package com.zalsavan.tools.document.docling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a dedicated Docling process for each conversion. The executable is
 * configured by the embedding application.
 */
final class SubprocessDoclingProvider implements DoclingProvider {

    private static final Duration AVAILABILITY_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration CONVERSION_TIMEOUT = Duration.ofMinutes(5);
    private static final Duration ADMISSION_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Caps each Markdown or JSON file that is read into memory, and through
     * MAX_RENDERED_PAGE_BYTES also caps each page image.
     */
    private static final int MAX_OUTPUT_BYTES = 10 * 1024 * 1024;
    private static final int MAX_RENDERED_PAGES = 512;
    /**
     * Equals 10 MiB, so the Math.toIntExact narrowing in renderPages cannot overflow.
     */
    private static final long MAX_RENDERED_PAGE_BYTES = MAX_OUTPUT_BYTES;
    private static final long MAX_RENDERED_TOTAL_BYTES = 64L * 1024 * 1024;
    /**
     * Both temporary-directory limits are checked on every poll while the child runs, so runaway
     * output is stopped before the process exits.
     */
    private static final int MAX_TEMP_ENTRIES = 4096;
    private static final long MAX_TEMP_OUTPUT_BYTES = 64L * 1024 * 1024;
    /**
     * Sets how long each waitFor call blocks, and so how often the temporary directory is walked
     * and the deadline is checked.
     */
    private static final long OUTPUT_POLL_MILLIS = 100;
    /**
     * The semaphore is shared by every instance and is fair, so callers waiting for admission get
     * permits in arrival order.
     */
    private static final Semaphore CONVERSION_PERMITS = new Semaphore(2, true);
    /**
     * Only these inherited variables reach the child, looked up by exact name. Both the PATH and
     * Path spellings are listed because the lookup is case-sensitive.
     */
    private static final Set<String> SAFE_ENVIRONMENT = Set.of(
            "APPDATA", "HOME", "LANG", "LC_ALL", "LOCALAPPDATA", "PATH", "PATHEXT",
            "PYTHONHOME", "Path", "REQUESTS_CA_BUNDLE", "SSL_CERT_FILE",
            "SystemRoot", "TEMP", "TMP", "TMPDIR", "USERPROFILE", "VIRTUAL_ENV");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String command;
    /**
     * Null means not yet probed. The field is volatile so the unsynchronized read in available()
     * sees the cached result. convert also sets it to false when the executable cannot be started.
     */
    private volatile Boolean available;

    /**
     * The command is stripped of surrounding whitespace before validation, so " docling " is
     * stored as "docling". A value that is blank, longer than 4096 characters or contains NUL is
     * rejected.
     */
    SubprocessDoclingProvider(String command) {
        Objects.requireNonNull(command, "command must not be null");
        String normalized = command.strip();
        if (normalized.isEmpty() || normalized.length() > 4096
                || normalized.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(
                    "command must be a non-blank executable name or path");
        }
        this.command = normalized;
    }

    @Override
    public boolean available() {
        // The fast path reads the volatile field once. Only the first callers take the lock, and
        // the null recheck inside it keeps the probe to a single run.
        Boolean cached = available;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            if (available == null) {
                available = probeAvailability();
            }
            return available;
        }
    }

    @Override
    public DocumentResult parse(Path source) throws IOException {
        if (!available()) {
            return NoOpDoclingProvider.INSTANCE.parse(source);
        }
        // Placeholder image mode is used because parsing needs no page images. The finally block
        // deletes the output directory even if the result parser throws.
        ConversionOutput output = convert(source, /* exportImages */ false);
        try {
            return DoclingResultParser.parse(output.markdown(), output.json());
        } finally {
            deleteRecursively(output.outputDirectory());
        }
    }

    @Override
    public List<RenderedPage> renderPages(Path source) throws IOException {
        if (!available()) {
            return List.of();
        }
        ConversionOutput output = convert(source, /* exportImages */ true);
        try {
            JsonNode root = MAPPER.readTree(output.json());
            // The LinkedHashSet drops repeated references but keeps first-seen order. For example,
            // references a, b, a become pages 1 and 2, numbered in JSON order.
            Set<String> references = new LinkedHashSet<>();
            collectImageReferences(root.path("pages"), references);
            List<RenderedPage> pages = new ArrayList<>();
            int pageNumber = 1;
            long totalBytes = 0;
            for (String reference : references) {
                Path image = resolveExportedImage(output.outputDirectory(), reference);
                // Each image is read with the 10 MiB cap. The running total then enforces the 64
                // MiB aggregate, so seven 10 MiB images fail on the seventh (70 MiB > 64 MiB).
                byte[] bytes = readBounded(image, Math.toIntExact(MAX_RENDERED_PAGE_BYTES));
                totalBytes = Math.addExact(totalBytes, bytes.length);
                if (totalBytes > MAX_RENDERED_TOTAL_BYTES) {
                    throw new IOException("Docling rendered-page output exceeded "
                            + "the aggregate byte limit");
                }
                pages.add(new RenderedPage(pageNumber++, bytes));
            }
            return List.copyOf(pages);
        } catch (ArithmeticException error) {
            throw new IOException("Docling rendered-page output exceeded "
                    + "the aggregate byte limit", error);
        } finally {
            deleteRecursively(output.outputDirectory());
        }
    }

    private ConversionOutput convert(Path source, boolean exportImages)
            throws IOException {
        Objects.requireNonNull(source, "source must not be null");
        // The absolute, normalized path is passed as the last argument, so the child does not
        // depend on its working directory for the source.
        Path normalized = source.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized)) {
            throw new IOException("Docling source is not a regular file");
        }
        // acquireConversionPermit either returns true or throws, so a failed admission leaves
        // before the try block and nothing is released. The permit covers only the child run and
        // the output reads. It is released before the caller parses the output.
        boolean acquired = acquireConversionPermit();
        Path temp = null;
        Process process = null;
        // Tells the finally block whether ownership of the temporary directory passed to the
        // caller or whether the directory must be removed here.
        boolean successful = false;
        try {
            temp = Files.createTempDirectory("zalsavan-docling-");
            Path stdout = temp.resolve("stdout.log");
            Path stderr = temp.resolve("stderr.log");
            List<String> commandLine = List.of(command,
                    "--to", "md",
                    "--to", "json",
                    "--image-export-mode", exportImages
                            ? "referenced" : "placeholder",
                    "--abort-on-error",
                    "--output", temp.toString(),
                    normalized.toString());
            ProcessBuilder builder = new ProcessBuilder(commandLine);
            configureEnvironment(builder);
            // Writing stdout and stderr to files means the child never blocks on an unread pipe.
            // These log files also count toward the temporary-output limit.
            builder.redirectOutput(stdout.toFile());
            builder.redirectError(stderr.toFile());
            try {
                process = builder.start();
            } catch (IOException e) {
                // Caches unavailability, so later parse and renderPages calls take their fallback
                // paths without spawning a process.
                available = false;
                throw new IOException(
                        "Docling executable is unavailable", e);
            }
            boolean finished = false;
            // The deadline uses System.nanoTime, which is monotonic, so wall-clock changes cannot
            // shorten or extend the five-minute limit.
            long deadline = System.nanoTime() + CONVERSION_TIMEOUT.toNanos();
            try {
                while (!finished) {
                    finished = process.waitFor(
                            OUTPUT_POLL_MILLIS, TimeUnit.MILLISECONDS);
                    // The size check also runs after the final waitFor that saw the process exit,
                    // so output that grew just before exit is still rejected.
                    if (temporaryOutputExceeded(temp)) {
                        terminate(process);
                        throw new IOException(
                                "Docling temporary output exceeded "
                                        + MAX_TEMP_OUTPUT_BYTES + " bytes");
                    }
                    if (!finished && System.nanoTime() >= deadline) {
                        terminate(process);
                        throw new IOException(
                                "Docling conversion exceeded the five-minute timeout");
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the child is killed and the error is
                // rethrown.
                Thread.currentThread().interrupt();
                terminate(process);
                throw new IOException("Docling conversion was interrupted", e);
            }
            // exitValue is valid here because the loop only ends once waitFor reports the process
            // has finished.
            if (process.exitValue() != 0) {
                throw new IOException(
                        "Docling conversion failed with exit code "
                                + process.exitValue());
            }
            // Each lookup returns the first matching file in walk order, and reading it is limited
            // to 10 MiB.
            Path markdown = findSingleOutput(temp, ".md");
            Path json = findSingleOutput(temp, ".json");
            String markdownText = new String(
                    readBounded(markdown, MAX_OUTPUT_BYTES), StandardCharsets.UTF_8);
            String jsonText = new String(
                    readBounded(json, MAX_OUTPUT_BYTES), StandardCharsets.UTF_8);
            // The flag is set just before returning, so any failure earlier leaves it false and
            // the finally block cleans up.
            successful = true;
            return new ConversionOutput(markdownText, jsonText, temp);
        } finally {
            // terminate ignores a null or already-exited process. deleteRecursively ignores a null
            // temp, which happens when createTempDirectory itself failed.
            if (!successful) {
                terminate(process);
                deleteRecursively(temp);
            }
            if (acquired) {
                CONVERSION_PERMITS.release();
            }
        }
    }

    /**
     * Waits up to 30 seconds for one of the two permits. On timeout or interrupt it throws instead
     * of returning false.
     */
    private static boolean acquireConversionPermit() throws IOException {
        try {
            if (!CONVERSION_PERMITS.tryAcquire(
                    ADMISSION_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                throw new IOException("Docling conversion admission timed out");
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(
                    "Interrupted while waiting for Docling conversion admission", e);
        }
    }

    /**
     * The probe reports the tool available only if `--version` exits with code 0 within five
     * seconds. A hung probe is killed, and start failures report false. An interrupted probe also
     * returns false, and available() caches that result.
     */
    private boolean probeAvailability() {
        try {
            ProcessBuilder builder = new ProcessBuilder(command, "--version")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            configureEnvironment(builder);
            Process process = builder.start();
            boolean finished = process.waitFor(
                    AVAILABILITY_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException ignored) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Every walked entry counts toward the 4096-entry limit, including the root and
     * subdirectories, so the 4097th entry returns true. Only regular files add to the byte total.
     * Symbolic links are not followed, and an arithmetic overflow of the total is treated as
     * exceeded.
     */
    private static boolean temporaryOutputExceeded(Path root)
            throws IOException {
        long total = 0;
        int entries = 0;
        try (Stream<Path> paths = Files.walk(root)) {
            Iterator<Path> iterator = paths.iterator();
            while (iterator.hasNext()) {
                if (++entries > MAX_TEMP_ENTRIES) {
                    return true;
                }
                BasicFileAttributes attributes = Files.readAttributes(
                        iterator.next(), BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                if (attributes.isRegularFile()) {
                    total = Math.addExact(total, attributes.size());
                    if (total > MAX_TEMP_OUTPUT_BYTES) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ArithmeticException error) {
            return true;
        }
    }

    private static void terminate(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        // The descendant list is taken while the parent is still alive. Children are killed before
        // the parent, and the method then waits up to five seconds for the parent to exit.
        List<ProcessHandle> descendants = process.descendants().toList();
        descendants.forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void configureEnvironment(ProcessBuilder builder) {
        // The inherited map is copied before clearing, so the allowlisted values can be copied
        // back into the now-empty child environment.
        Map<String, String> inherited = Map.copyOf(builder.environment());
        builder.environment().clear();
        SAFE_ENVIRONMENT.forEach(name -> {
            String value = inherited.get(name);
            if (value != null) {
                builder.environment().put(name, value);
            }
        });
    }

    private static Path findSingleOutput(Path root, String suffix)
            throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(path -> Files.isRegularFile(
                            path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName().toString()
                            .endsWith(suffix))
                    .filter(path -> !path.getFileName().toString()
                            .endsWith(".log"))
                    .findFirst()
                    .orElseThrow(() -> new IOException("Docling produced no "
                            + suffix + " output"));
        }
    }

    /**
     * Reads at most one byte beyond the limit to detect an oversized file without loading all of
     * it. With maxBytes 10, an 11-byte read throws, while exactly 10 bytes is accepted.
     */
    private static byte[] readBounded(Path path, int maxBytes)
            throws IOException {
        try (InputStream input = Files.newInputStream(
                path, StandardOpenOption.READ)) {
            byte[] bytes = input.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) {
                throw new IOException("Docling output exceeded "
                        + maxBytes + " bytes");
            }
            return bytes;
        }
    }

    /**
     * Walks the tree depth-first. A "uri" or "path" field whose text ends in .png, in any letter
     * case, is recorded and not descended into. Every other field value is searched recursively.
     * The 513th distinct reference throws.
     */
    private static void collectImageReferences(JsonNode node,
            Set<String> references) throws IOException {
        if (node.isObject()) {
            for (var field : node.properties()) {
                if (("uri".equals(field.getKey())
                        || "path".equals(field.getKey()))
                        && field.getValue().isTextual()
                        && field.getValue().asText().toLowerCase(Locale.ROOT)
                        .endsWith(".png")) {
                    references.add(field.getValue().asText());
                    if (references.size() > MAX_RENDERED_PAGES) {
                        throw new IOException("Docling rendered more than "
                                + MAX_RENDERED_PAGES + " pages");
                    }
                } else {
                    collectImageReferences(field.getValue(), references);
                }
            }
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                collectImageReferences(child, references);
            }
        }
    }

    private static Path resolveExportedImage(Path root, String reference)
            throws IOException {
        URI uri;
        try {
            // A reference that is not valid URI syntax, such as one containing a space, is
            // reported as an IOException.
            uri = URI.create(reference);
        } catch (IllegalArgumentException error) {
            throw new IOException(
                    "Docling emitted an invalid page-image reference", error);
        }
        Path resolved;
        // Absolute references must use the file scheme. Relative ones are resolved from the raw
        // string against the output root, so percent escapes are not decoded.
        if (uri.isAbsolute()) {
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                throw new IOException(
                        "Docling page-image reference must be local");
            }
            resolved = Path.of(uri);
        } else {
            resolved = root.resolve(reference);
        }
        // After normalization the image must lie under the output root and be a regular file, not
        // a symbolic link. For example, "../x.png" normalizes outside the root and is rejected.
        resolved = resolved.toAbsolutePath().normalize();
        Path normalizedRoot = root.toAbsolutePath().normalize();
        if (!resolved.startsWith(normalizedRoot)
                || !Files.isRegularFile(resolved, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                    "Docling page-image reference escaped its output directory");
        }
        return resolved;
    }

    private static void deleteRecursively(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted. Failures are ignored, making cleanup best-effort.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Holds the decoded Markdown and JSON texts and the temporary directory that the caller must
     * delete.
     */
    private record ConversionOutput(String markdown, String json,
            Path outputDirectory) {
    }
}
