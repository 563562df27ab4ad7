package com.zalsavan.tools.document.docling;

import com.zalsavan.mcp.client.McpClient;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public interface DoclingProvider {

    /** True when the provider can currently parse documents. */
    boolean available();

    /** Parses an already access-checked local document. */
    DocumentResult parse(Path source) throws IOException;

    /**
     * Renders already access-checked document pages for visual inspection.
     *
     * <p>This is optional: the default implementation returns no pages.</p>
     */
    default List<RenderedPage> renderPages(Path source) throws IOException {
        return List.of();
    }

    /**
     * Creates a provider backed by an externally-owned MCP client.
     *
     * <p>The caller owns the client's lifecycle; the provider never closes or
     * replaces this client.</p>
     */
    static DoclingProvider mcp(McpClient client) {
        return new McpDoclingProvider(client);
    }

    /** Creates a provider that runs the Docling CLI as a subprocess. */
    static DoclingProvider subprocess(String command) {
        return new SubprocessDoclingProvider(command);
    }

    /** A shared provider that reports Docling as unavailable. */
    static DoclingProvider noOp() {
        return NoOpDoclingProvider.INSTANCE;
    }

    /** A rendered page as PNG bytes. */
    record RenderedPage(int pageNumber, byte[] pngBytes) {
        public RenderedPage {
            if (pageNumber < 1) {
                throw new IllegalArgumentException("pageNumber must be >= 1");
            }
            pngBytes = Objects.requireNonNull(pngBytes, "pngBytes must not be null")
                    .clone();
            if (pngBytes.length == 0) {
                throw new IllegalArgumentException("pngBytes must not be empty");
            }
        }

        @Override
        public byte[] pngBytes() {
            return pngBytes.clone();
        }
    }
}
