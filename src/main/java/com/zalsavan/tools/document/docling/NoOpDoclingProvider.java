/*
 * Stateless singleton for when no Docling backend is configured: it reports unavailable, fails
 * every parse with IOException, and inherits the empty renderPages default.
 */
package com.zalsavan.tools.document.docling;

import java.io.IOException;
import java.nio.file.Path;

enum NoOpDoclingProvider implements DoclingProvider {
    INSTANCE;

    @Override
    public boolean available() {
        return false;
    }

    @Override
    public DocumentResult parse(Path source) throws IOException {
        throw new IOException("Docling is unavailable; supply a connected MCP "
                + "client or install the docling CLI");
    }
}
