/*
 * Stand-in for Docling, which is not served here. Run with the project's jar on the class path.
 * As a CLI (see the `docling` script beside it): `--version`, or
 * `--to md --to json --image-export-mode X --abort-on-error --output DIR FILE`, writing FILE.md and
 * FILE.json into DIR, and with mode `referenced` a plain page image of the text, named in
 * FILE.json. With `--mcp`: a Docling MCP server on stdio (JSON-RPC, one message a line)
 * with the tools convert_document_into_docling_document {source} -> document_key and
 * export_docling_document_to_markdown {document_key, max_size} -> markdown.
 * With `--print SOURCE` it prints the Markdown, as the markitdown CLI does (see the `markitdown`
 * script beside it). It converts plain text, Markdown, PDF (PDFBox's text, a paragraph per page)
 * and HTML (headings, paragraphs, tables, list items) into Markdown (a .pdf that PDFBox refuses is
 * read as text, so pdf_to_image's Docling fallback has a page to render); an http(s) source is
 * fetched and converted as HTML, https through ZALSAVAN_SERVICES_PROXY as the start sets it up.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.tools.ToolsMain;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoclingStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--version")) {
            System.out.println("docling stand-in 1.0");
        } else if (args.length > 1 && args[0].equals("--print")) {
            System.out.print(toMarkdown(args[1]));
        } else if (args.length > 0 && args[0].equals("--mcp")) {
            serveMcp();
        } else {
            String output = ".";
            for (int i = 0; i < args.length - 1; i++) {
                if (args[i].equals("--output")) output = args[i + 1];
            }
            Path source = Path.of(args[args.length - 1]);
            String markdown = toMarkdown(args[args.length - 1]);
            String stem = source.getFileName().toString().replaceFirst("\\.[^.]*$", "");
            Files.writeString(Path.of(output, stem + ".md"), markdown);
            Map<String, Object> json = new HashMap<>(Map.of("name", stem, "markdown", markdown));
            if (List.of(args).contains("referenced")) {
                // A plain page image: one bar a line of text, as long as the line.
                String[] lines = markdown.split("\n");
                java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(612, 40 + 14 * lines.length,
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = page.createGraphics();
                g.setColor(java.awt.Color.WHITE);
                g.fillRect(0, 0, page.getWidth(), page.getHeight());
                g.setColor(java.awt.Color.BLACK);
                for (int i = 0; i < lines.length; i++) {
                    g.fillRect(20, 20 + 14 * i, Math.min(572, 6 * lines[i].strip().length()), 8);
                }
                javax.imageio.ImageIO.write(page, "png", Path.of(output, stem + "-page-1.png").toFile());
                json.put("pages", Map.of("1", Map.of("image", Map.of("uri", stem + "-page-1.png"))));
            }
            Files.writeString(Path.of(output, stem + ".json"), MAPPER.writeValueAsString(json));
        }
    }

    static String toMarkdown(String source) throws Exception {
        String name = source.toLowerCase();
        if (name.startsWith("http://") || name.startsWith("https://")) {
            ToolsMain.servicesProxy();
            return toMarkdown(Jsoup.connect(source).get());
        }
        Path path = Path.of(source);
        if (name.endsWith(".pdf")) {
            try (PDDocument pdf = Loader.loadPDF(path.toFile())) {
                PDFTextStripper stripper = new PDFTextStripper();
                List<String> pages = new ArrayList<>();
                for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    pages.add(stripper.getText(pdf).strip());
                }
                return String.join("\n\n", pages) + "\n";
            } catch (java.io.IOException notForPdfBox) {
                // Read as text below, so pdf_to_image's Docling fallback has a page to render.
            }
        }
        String text = Files.readString(path);
        if (!name.endsWith(".html") && !name.endsWith(".htm")) {
            return text.strip() + "\n";
        }
        return toMarkdown(Jsoup.parse(text));
    }

    static String toMarkdown(Document html) {
        StringBuilder md = new StringBuilder();
        for (Element e : html.body().select("h1, h2, h3, h4, h5, h6, p, table, li")) {
            if (e.tagName().equals("table")) {
                List<String> rows = new ArrayList<>();
                for (Element tr : e.select("tr")) {
                    rows.add("| " + String.join(" | ", tr.select("th, td").eachText()) + " |");
                }
                if (!rows.isEmpty()) {
                    rows.add(1, rows.get(0).replaceAll("[^|]+", " --- "));
                }
                md.append(String.join("\n", rows)).append("\n\n");
            } else if (e.tagName().equals("li")) {
                Element next = e.nextElementSibling();
                md.append("- ").append(e.text()).append(next != null && next.tagName().equals("li") ? "\n" : "\n\n");
            } else if (e.tagName().equals("p")) {
                md.append(e.text()).append("\n\n");
            } else {
                md.append("#".repeat(e.tagName().charAt(1) - '0')).append(' ').append(e.text()).append("\n\n");
            }
        }
        return md.toString().strip() + "\n";
    }

    static void serveMcp() throws Exception {
        Map<String, String> documents = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            JsonNode msg = MAPPER.readTree(line);
            if (!msg.has("id")) continue;
            ObjectNode reply = MAPPER.createObjectNode().put("jsonrpc", "2.0");
            reply.set("id", msg.get("id"));
            JsonNode params = msg.path("params");
            JsonNode args = params.path("arguments");
            switch (msg.path("method").asText()) {
                case "initialize" -> reply.set("result", MAPPER.valueToTree(Map.of("protocolVersion", "2024-11-05",
                        "capabilities", Map.of("tools", Map.of()), "serverInfo", Map.of("name", "docling-stand-in"))));
                case "tools/call" -> {
                    String result;
                    boolean error = false;
                    try {
                        switch (params.path("name").asText()) {
                            case "convert_document_into_docling_document" -> {
                                String key = "doc-" + (documents.size() + 1);
                                documents.put(key, toMarkdown(args.path("source").asText()));
                                result = MAPPER.writeValueAsString(Map.of("document_key", key));
                            }
                            case "export_docling_document_to_markdown" -> {
                                String md = documents.get(args.path("document_key").asText());
                                if (md == null) throw new IllegalArgumentException("unknown document_key");
                                int max = args.path("max_size").asInt(md.length());
                                result = MAPPER.writeValueAsString(Map.of("markdown", md.substring(0, Math.min(max, md.length()))));
                            }
                            default -> throw new IllegalArgumentException("unknown tool " + params.path("name").asText());
                        }
                    } catch (Exception e) {
                        result = e.toString();
                        error = true;
                    }
                    reply.set("result", MAPPER.valueToTree(Map.of("isError", error,
                            "content", List.of(Map.of("type", "text", "text", result)))));
                }
                default -> reply.set("error", MAPPER.valueToTree(Map.of("code", -32601, "message", "method not found")));
            }
            System.out.println(MAPPER.writeValueAsString(reply));
            System.out.flush();
        }
    }
}
