/*
 * Tests DoclingTools, and the Docling fallback in PdfTools, with a subprocess CLI provider, an MCP
 * provider and a no-op provider. One HTML report is written under target/docling-test before any
 * test runs, and each successful conversion must yield the Markdown in EXPECTED. Each tool
 * instance is built with that directory as the guard's root.
 */
package com.zalsavan.tools.document.docling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.tools.file.FileGuardConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives both Docling providers through the stand-ins in stubs/. */
class DoclingToolsTest {

    /**
     * A heading, a paragraph, and a table whose second row is the Markdown header separator.
     */
    static final String EXPECTED = "# Report\n\nTwo rows.\n\n| name | qty |\n| --- | --- |\n| bolt | 4 |";
    static Path root;
    static Path html;

    @BeforeAll
    static void makeDocument() throws IOException {
        root = Files.createDirectories(Path.of("target", "docling-test")).toAbsolutePath();
        html = Files.writeString(root.resolve("report.html"), "<h1>Report</h1><p>Two rows.</p>"
                + "<table><tr><th>name</th><th>qty</th></tr><tr><td>bolt</td><td>4</td></tr></table>");
    }

    static DoclingTools tools(DoclingProvider provider) {
        return new DoclingTools(provider, new FileGuardConfig(1 << 20, 1 << 20, Set.of(), root));
    }

    @Test
    void subprocessProviderConvertsThroughTheCli() throws IOException {
        // strip() drops the trailing newline of the conversion before the comparison.
        assertEquals(EXPECTED, tools(DoclingProvider.subprocess("stubs/docling")).doclingParse(html.toString()).strip());
    }

    @Test
    void pdfToImageFallsBackToDoclingPages() throws IOException {
        // An HTML file is copied under a .pdf name. pdfToImage is still expected to produce a
        // non-empty scan_page_001.png through the Docling provider.
        Path notPdf = Files.copy(html, root.resolve("scan.pdf"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        FileGuardConfig guard = new FileGuardConfig(1 << 20, 1 << 20, Set.of(), root);
        String out = new com.zalsavan.tools.file.PdfTools(guard, DoclingProvider.subprocess("stubs/docling"))
                .pdfToImage(notPdf.toString(), root.resolve("pages").toString(), "png");
        assertTrue(out.endsWith("scan_page_001.png") && Files.size(Path.of(out)) > 0, out);
    }

    @Test
    void mcpProviderConvertsThroughTheServer() throws Exception {
        // Starts the MCP server as a single-file Java source program on this JVM's class path.
        McpClient client = new McpClient(List.of("java", "-cp", System.getProperty("java.class.path"),
                "stubs/DoclingStub.java", "--mcp"));
        assertEquals(EXPECTED, tools(DoclingProvider.mcp(client)).doclingParse(html.toString()).strip());
        // Calling an unknown tool must surface as McpClient.McpException.
        assertThrows(McpClient.McpException.class, () -> client.executeTool("no_such_tool", java.util.Map.of()));
    }

    @Test
    void missingOutsideAndUnconfiguredAreErrors() {
        DoclingTools unconfigured = tools(DoclingProvider.noOp());
        // A missing file inside root fails with IOException before any provider is used.
        assertThrows(IOException.class, () -> unconfigured.doclingParse(root.resolve("absent.html").toString()));
        // A path outside root is refused with SecurityException.
        assertThrows(SecurityException.class, () -> unconfigured.doclingParse("/etc/hostname"));
        // The file exists and lies inside root, so only the no-op provider can fail here, and its
        // message must start with "Docling is unavailable".
        IOException e = assertThrows(IOException.class, () -> unconfigured.doclingParse(html.toString()));
        assertTrue(e.getMessage().startsWith("Docling is unavailable"));
    }
}
