/*
 * Turns Docling output into a DocumentResult. Tables, pictures and formula texts are taken from
 * the JSON when it is given, and each list still empty afterwards is filled by scanning the
 * Markdown for pipe tables, $$ display formulas and image links. Each list is capped at 1024 items
 * and 1,000,000 characters in total, and exceeding either cap raises IOException. The Markdown
 * must be non-null because the fallback scans always read it.
 */
package com.zalsavan.tools.document.docling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DoclingResultParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Captures the link target of a Markdown image, e.g. "![chart](fig1.png)" yields "fig1.png";
     * the alt text cannot contain ']' and the target cannot contain ')'.
     */
    private static final Pattern IMAGE = Pattern.compile("!\\[[^]]*]\\(([^)]+)\\)");
    /**
     * DOTALL lets a formula span lines, and the lazy .+? stops at the nearest closing $$, so
     * "$$a$$ text $$b$$" yields the two formulas "a" and "b".
     */
    private static final Pattern DISPLAY_FORMULA = Pattern.compile("(?s)\\$\\$(.+?)\\$\\$");
    private static final int MAX_STRUCTURED_ITEMS = 1024;
    private static final int MAX_STRUCTURED_CHARS = 1_000_000;

    private DoclingResultParser() {}

    /**
     * json may be null or blank, in which case only the Markdown is scanned and doclingJson in the
     * result becomes "".
     */
    static DocumentResult parse(String markdown, String json) throws IOException {
        List<String> tables = new ArrayList<>();
        List<String> formulas = new ArrayList<>();
        List<String> figures = new ArrayList<>();
        if (json != null && !json.isBlank()) {
            JsonNode root = MAPPER.readTree(json);
            // path() gives a missing node for absent keys, which iterates as empty, so JSON
            // without these arrays leaves the lists empty; each element is stored as its compact
            // JSON text.
            for (JsonNode table : root.path("tables")) {
                addBounded(tables, table.toString(), "table");
            }
            for (JsonNode picture : root.path("pictures")) {
                addBounded(figures, picture.toString(), "figure");
            }
            for (JsonNode item : root.path("texts")) {
                if ("formula".equalsIgnoreCase(item.path("label").asText())) {
                    // Uses "text", falling back to "orig" when "text" is absent or null.
                    String text = item.path("text").asText(item.path("orig").asText());
                    if (!text.isBlank()) {
                        addBounded(formulas, text, "formula");
                    }
                }
            }
        }
        // Fallbacks are decided per kind: JSON tables suppress the Markdown table scan, but
        // formulas can still come from the Markdown.
        if (tables.isEmpty()) {
            tables.addAll(markdownTables(markdown));
        }
        if (formulas.isEmpty()) {
            Matcher matcher = DISPLAY_FORMULA.matcher(markdown);
            while (matcher.find()) {
                addBounded(formulas, matcher.group(1).strip(), "formula");
            }
        }
        if (figures.isEmpty()) {
            Matcher matcher = IMAGE.matcher(markdown);
            while (matcher.find()) {
                addBounded(figures, matcher.group(1), "figure");
            }
        }
        return new DocumentResult(markdown, tables, formulas, figures,
                json == null ? "" : json);
    }

    private static List<String> markdownTables(String markdown) throws IOException {
        // \R matches any line break, and the -1 limit keeps trailing empty strings.
        String[] lines = markdown.split("\\R", -1);
        Set<String> tables = new LinkedHashSet<>();
        int aggregateChars = 0;
        for (int i = 1; i < lines.length; i++) {
            // A table starts at a separator row directly below a line containing a pipe, e.g. "| a
            // | b |" followed by "|---|:-:|".
            if (isSeparator(lines[i]) && lines[i - 1].contains("|")) {
                int start = i - 1;
                int end = i + 1;
                // Body rows continue while lines contain a pipe and are not blank; end is
                // exclusive.
                while (end < lines.length && lines[end].contains("|") && !lines[end].isBlank()) {
                    end++;
                }
                String table = String.join("\n", Arrays.asList(lines).subList(start, end)).strip();
                // The set keeps first-seen order, and only tables it has not seen yet count toward
                // the limits.
                if (tables.add(table)) {
                    // addExact throws ArithmeticException on int overflow instead of wrapping.
                    aggregateChars = Math.addExact(aggregateChars, table.length());
                    if (tables.size() > MAX_STRUCTURED_ITEMS
                            || aggregateChars > MAX_STRUCTURED_CHARS) {
                        throw new IOException(
                                "Docling Markdown table output exceeded the structured-content limit");
                    }
                }
                // Together with the loop's i++, scanning resumes at end, so the rows of this table
                // are not examined again as headers.
                i = end - 1;
            }
        }
        return List.copyOf(tables);
    }

    private static void addBounded(List<String> values, String value, String type)
            throws IOException {
        // Checked before adding, so a list never holds more than 1024 entries.
        if (values.size() >= MAX_STRUCTURED_ITEMS) {
            throw new IOException("Docling " + type + " output exceeded the item limit");
        }
        // Sums the new value and the existing lengths in a long, throwing as soon as the running
        // total passes the limit.
        long aggregate = value.length();
        for (String existing : values) {
            aggregate += existing.length();
            if (aggregate > MAX_STRUCTURED_CHARS) {
                throw new IOException("Docling " + type + " output exceeded the character limit");
            }
        }
        if (aggregate > MAX_STRUCTURED_CHARS) {
            throw new IOException("Docling " + type + " output exceeded the character limit");
        }
        values.add(value);
    }

    /**
     * "|---|" compacts to "" and contains a dash, so it matches; "| a | b |" leaves "a  b", and
     * "||" has no dash, so neither matches.
     */
    private static boolean isSeparator(String line) {
        String compact = line.replace("|", "").replace(":", "").replace("-", "").strip();
        return compact.isEmpty() && line.indexOf('-') >= 0;
    }
}
