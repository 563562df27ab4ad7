/*
 * Puts document parsing behind a file sandbox: each path is checked by FileGuard.checkRead against
 * the guard config and the extension set, and the path it returns is what the provider parses.
 * doclingParse exposes this as a tool that returns only Markdown cut to 100,000 characters, while
 * parse(Path) returns the whole DocumentResult. The default provider is the no-op one, so until a
 * real provider is given isAvailable is false and every parse throws IOException.
 */
package com.zalsavan.tools.document.docling;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.tools.file.FileGuard;
import com.zalsavan.tools.file.FileGuardConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

/** Annotation-friendly facade over Docling providers. */
public final class DoclingTools {

    /**
     * Passed to FileGuard.checkRead as the allowed extension set for every parse.
     */
    public static final Set<String> DEFAULT_EXTENSIONS = Set.of(
            "pdf", "docx", "pptx", "xlsx", "html", "htm", "md", "markdown",
            "adoc", "asciidoc", "csv", "json", "txt", "bmp", "png", "webp",
            "tif", "tiff", "jpg", "jpeg", "wav", "mp3", "vtt", "xml",
            "latex", "tex");

    /**
     * Only the tool's Markdown is cut to this length; parse(Path) returns the full result.
     */
    private static final int MAX_TOOL_MARKDOWN_CHARS = 100_000;

    private final DoclingProvider provider;
    private final FileGuardConfig guardConfig;

    public DoclingTools() {
        this(DoclingProvider.noOp(), FileGuardConfig.defaults());
    }

    public DoclingTools(DoclingProvider provider) {
        this(provider, FileGuardConfig.defaults());
    }

    public DoclingTools(DoclingProvider provider, FileGuardConfig guardConfig) {
        this.provider = Objects.requireNonNull(provider, "provider must not be null");
        this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isAvailable() {
        return provider.available();
    }

    /** Sandbox-checks and parses a document through the configured provider. */
    public DocumentResult parse(Path source) throws IOException {
        Objects.requireNonNull(source, "source must not be null");
        // The guard receives the path as a string, and the provider gets the path the guard
        // returns rather than the caller's original.
        Path admitted = FileGuard.checkRead(source.toString(), guardConfig, DEFAULT_EXTENSIONS);
        return provider.parse(admitted);
    }

    @Tool(name = "docling_parse", description = "Parse a local document with Docling "
            + "and return bounded Markdown. Use the direct Java parse(Path) API when "
            + "tables, formulas, figures, or lossless Docling JSON are needed.",
            keywords = {"docling", "document", "pdf", "table", "formula", "ocr",
                    "parse"}, idempotent = true)
    public String doclingParse(
            @ToolParam(description = "Local document path under the configured file sandbox")
            String path) throws IOException {
        String markdown = parse(Path.of(path)).markdown();
        // A 150,000-character result returns its first 100,000 characters with no truncation
        // marker.
        return markdown.length() <= MAX_TOOL_MARKDOWN_CHARS
                ? markdown : markdown.substring(0, MAX_TOOL_MARKDOWN_CHARS);
    }

    public static final class Builder {
        /**
         * These defaults match the no-argument constructor, so build() with no setters equals new
         * DoclingTools().
         */
        private DoclingProvider provider = DoclingProvider.noOp();
        private FileGuardConfig guardConfig = FileGuardConfig.defaults();

        private Builder() {}

        public Builder docling(DoclingProvider provider) {
            this.provider = Objects.requireNonNull(provider, "provider must not be null");
            return this;
        }

        public Builder fileGuard(FileGuardConfig guardConfig) {
            this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
            return this;
        }

        public DoclingTools build() {
            return new DoclingTools(provider, guardConfig);
        }
    }
}
