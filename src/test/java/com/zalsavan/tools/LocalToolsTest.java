/*
 * Tests tools end to end through ToolsMainTest's call helper, which returns each tool's text,
 * after running ToolsMainTest.start(). makeFiles builds the fixtures once under
 * target/local-tools. They are two PDFs of two pages each with a title and the text "Doc <name>
 * page <n>", a CSV of three people, a JSON store of two books and a small HTML page. Each test
 * sends hand-built JSON to a tool by name and checks the returned text. guardsAndBadInputAreErrors
 * expects exceptions for a path outside the working directory and for bad input.
 */
package com.zalsavan.tools;

import static com.zalsavan.tools.ToolsMainTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The file, document, project and utility tools as the start joins them; the sandbox root is the working directory. */
class LocalToolsTest {

    static Path dir;

    @BeforeAll
    static void makeFiles() throws Exception {
        ToolsMainTest.start();
        // The fixtures sit inside the working directory, which is the sandbox root for the file
        // tools. The path is made absolute, so the JSON paths do not depend on how a tool resolves
        // relative ones.
        dir = Files.createDirectories(Path.of("target", "local-tools")).toAbsolutePath();
        for (String name : new String[] {"a", "b"}) {
            try (PDDocument doc = new PDDocument()) {
                for (int page = 1; page <= 2; page++) {
                    PDPage p = new PDPage();
                    doc.addPage(p);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                        cs.beginText();
                        cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                        // Places the text at (50, 700) on each page, giving lines such as "Doc a
                        // page 2" that the pdf and markitdown tests search for.
                        cs.newLineAtOffset(50, 700);
                        cs.showText("Doc " + name + " page " + page);
                        cs.endText();
                    }
                }
                doc.getDocumentInformation().setTitle("Title " + name);
                doc.save(dir.resolve(name + ".pdf").toFile());
            }
        }
        Files.writeString(dir.resolve("people.csv"), "name,city,age\nAda,London,36\nAlan,Wilmslow,41\nGrace,New York,85\n");
        Files.writeString(dir.resolve("data.json"), "{\"store\":{\"book\":[{\"title\":\"A\",\"price\":8},{\"title\":\"B\",\"price\":22}]}}");
        Files.writeString(dir.resolve("page.html"), "<html><body><h1>Hello</h1><p>Some <b>bold</b> text.</p><ul><li>Tea</li><li>Bread</li></ul></body></html>");
    }

    static String path(String name) {
        // Doubles each backslash so that Windows paths stay valid inside the hand-built JSON,
        // where a backslash starts an escape.
        return dir.resolve(name).toString().replace("\\", "\\\\");
    }

    @Test
    void fileReadAndWrite() throws Exception {
        call("file_write", "{\"path\":\"" + path("note.txt") + "\",\"content\":\"hello\"}");
        // Reads back the file it just wrote, so both tools are checked together; note.txt stays in
        // dir afterwards.
        assertTrue(call("file_read", "{\"path\":\"" + path("note.txt") + "\"}").contains("hello"));
    }

    @Test
    void pdfTools() throws Exception {
        String a = path("a.pdf");
        assertTrue(call("pdf_extract_text", "{\"path\":\"" + a + "\"}").contains("Doc a page 2"));
        String page2 = call("pdf_extract_pages", "{\"path\":\"" + a + "\",\"pages\":\"2\"}");
        // pages "2" must return page 2 alone, with no text from page 1.
        assertTrue(page2.contains("Doc a page 2") && !page2.contains("Doc a page 1"), page2);
        assertTrue(call("pdf_metadata", "{\"path\":\"" + a + "\"}").contains("Title a"));
        call("pdf_merge", "{\"inputPaths\":[\"" + a + "\",\"" + path("b.pdf") + "\"],\"outputPath\":\"" + path("ab.pdf") + "\"}");
        String merged = call("pdf_extract_text", "{\"path\":\"" + path("ab.pdf") + "\"}");
        // The merged file must follow the order of inputPaths, so a's first page comes before b's
        // second page.
        assertTrue(merged.indexOf("Doc a page 1") < merged.indexOf("Doc b page 2"), merged);
        String images = call("pdf_to_image", "{\"path\":\"" + a + "\",\"outputDir\":\"" + path("img") + "\"}");
        // pdf_to_image gives one line per page, so two lines for this PDF, and each line is the
        // path of an image file that must not be empty.
        assertEquals(2, images.lines().count());
        assertTrue(Files.size(Path.of(images.lines().findFirst().orElseThrow())) > 0);
    }

    @Test
    void csvTools() throws Exception {
        String csv = "\"path\":\"" + path("people.csv") + "\"";
        assertTrue(call("csv_summary", "{" + csv + "}").contains("3"));
        // The lowercase value "york" must match "New York", so the filter must match part of a
        // value regardless of case.
        String filtered = call("csv_filter", "{" + csv + ",\"column\":\"city\",\"value\":\"york\"}");
        assertTrue(filtered.contains("Grace") && !filtered.contains("Ada"), filtered);
        String head = call("csv_head", "{" + csv + ",\"n\":1}");
        assertTrue(head.contains("Ada") && !head.contains("Alan"), head);
        String cols = call("csv_columns", "{" + csv + ",\"columns\":[\"age\"]}");
        // Selecting only the age column: 85 must appear while the names must not.
        assertTrue(cols.contains("85") && !cols.contains("Grace"), cols);
        assertTrue(call("csv_search", "{" + csv + ",\"text\":\"wilm\"}").contains("Alan"));
        // Here path holds the CSV text itself. After JSON decoding it is "name," then "Ada,",
        // which gives two columns with an empty second cell, and the rendered table must keep that
        // empty cell.
        assertTrue(call("csv_head", "{\"path\":\"name,\\nAda,\\n\",\"n\":1}").contains("| Ada  |   |"));
    }

    @Test
    void jsonAndMarkdown() throws Exception {
        // The JSONPath filter keeps books priced above 10, so B at 22 passes and A at 8 does not.
        String titles = call("json_query", "{\"path\":\"" + path("data.json") + "\",\"jsonPath\":\"$.store.book[?(@.price > 10)].title\"}");
        assertTrue(titles.contains("B") && !titles.contains("A"), titles);
        // A single matched object comes back as compact JSON, not wrapped in an array.
        assertEquals("{\"title\":\"A\",\"price\":8}", call("json_query", "{\"path\":\"" + path("data.json") + "\",\"jsonPath\":\"$.store.book[0]\"}"));
        // A single matched string keeps its JSON quotes.
        assertEquals("\"B\"", call("json_query", "{\"path\":\"" + path("data.json") + "\",\"jsonPath\":\"$.store.book[1].title\"}"));
        String md = call("markitdown", "{\"source\":\"" + path("page.html") + "\"}");
        // From HTML, the h1 must become a # heading, and after a blank line the list items must
        // become "- " lines.
        assertTrue(md.contains("# Hello") && md.contains("Some bold text.\n\n- Tea\n- Bread"), md);
        // For a PDF source, each page's text is expected with a blank line between pages.
        assertEquals("Doc a page 1\n\nDoc a page 2", call("markitdown", "{\"source\":\"" + path("a.pdf") + "\"}").strip());
    }

    @Test
    void projectTools() throws Exception {
        Path project = Files.createDirectories(dir.resolve("project"));
        Files.writeString(project.resolve("AGENTS.md"), "# Agents\n\n## Build\n\nRun mvn package.\n\n## Style\n\nTabs.\n");
        Files.writeString(project.resolve("pom.xml"), "<project/>");
        String p = "{\"path\":\"" + project.toString().replace("\\", "\\\\") + "\"}";
        assertTrue(call("agentsmd_parse", p).contains("Build"));
        assertTrue(call("project_context", p).contains("AGENTS.md"));
        assertTrue(call("project_read_file", "{\"filePath\":\"" + project.resolve("AGENTS.md").toString().replace("\\", "\\\\") + "\"}").contains("Tabs."));
        assertTrue(call("agentsmd_generate", p).contains("#"));
        // project_read_file must refuse pom.xml with IllegalArgumentException, while AGENTS.md in
        // the same folder was read above.
        assertThrows(IllegalArgumentException.class, () -> call("project_read_file", "{\"filePath\":\"" + project.resolve("pom.xml").toString().replace("\\", "\\\\") + "\"}"));
    }

    @Test
    void utilityTools() throws Exception {
        // An integer result must come back without a decimal point.
        assertEquals("20", call("calculator", "{\"expression\":\"(2 + 3) * 4\"}"));
        // sin takes degrees here: sin(30) is 0.5, and squared that is 0.25.
        assertEquals(0.25, Double.parseDouble(call("calculator", "{\"expression\":\"sin(30)^2\"}")), 1e-9);
        // The expected text is the SHA-256 digest of "abc", the standard test vector, so the
        // default algorithm has to be SHA-256.
        assertTrue(call("hash", "{\"text\":\"abc\"}").contains("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"));
        // The two timestamps are ten days apart, so the result must mention 10.
        assertTrue(call("datetime_diff", "{\"from\":\"2026-01-01T00:00:00Z\",\"to\":\"2026-01-11T00:00:00Z\"}").contains("10"));
        // Adding 2 days to the 31st runs past the end of January, so the result must land on the
        // 2nd of February at the same hour.
        assertTrue(call("datetime_add", "{\"timestamp\":\"2026-01-31T12:00:00Z\",\"amount\":2,\"unit\":\"days\"}").contains("2026-02-02T12:00"));
        // Only checks that the output contains "20", which the year part of a current timestamp
        // does.
        assertTrue(call("datetime_now", "{}").contains("20"));
    }

    @Test
    void guardsAndBadInputAreErrors() throws Exception {
        // An absolute path outside the working directory must be refused with SecurityException
        // instead of being read.
        assertThrows(SecurityException.class, () -> call("file_read", "{\"path\":\"/etc/hostname\"}"));
        // Dividing by zero must raise an exception rather than return a value.
        assertThrows(Exception.class, () -> call("calculator", "{\"expression\":\"1/0\"}"));
        assertThrows(Exception.class, () -> call("datetime_diff", "{\"from\":\"not a date\",\"to\":\"2026-01-01T00:00:00Z\"}"));
    }
}
