/*
 * Exposes five read-only CSV tools that share one pipeline. Each tool takes either a file path or
 * inline CSV text, loads every row through loadCsvRows, treats the first row as headers and the
 * rest as data, and renders results as a pipe-delimited text table via formatTable. File inputs
 * pass through FileGuard.checkRead with the injected FileGuardConfig and a csv-only default
 * extension list, then are read whole into memory. Column lookups by name or index go through
 * findColumnIndex, and rows shorter than the header print empty cells.
 */
package com.zalsavan.tools.file;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class CsvTools {

    /**
     * Upper bound on data rows returned by csvColumns, csvFilter, csvSearch and csvHead;
     * csvSummary uses its own five-row preview instead.
     */
    private static final int MAX_PREVIEW_ROWS = 100;

    /** Whitelist of CSV extensions. */
    public static final Set<String> DEFAULT_EXTENSIONS = Set.of("csv");

    /**
     * Policy handed to FileGuard.checkRead for every file-path input; it is fixed at construction
     * and never null.
     */
    private final FileGuardConfig guardConfig;

    public CsvTools() {
        // Builds the policy from environment variables and built-in defaults at construction time,
        // so later environment changes do not affect this instance.
        this(FileGuardConfig.defaults());
    }

    public CsvTools(FileGuardConfig guardConfig) {
        this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
    }

    @Tool(
            name = "csv_summary",
            description = "Summarize a CSV file: total rows, total columns, per-column non-empty / unique-value counts, plus a 5-row preview table. Use this when the user wants a high-level look at a CSV.",
            keywords = {"csv", "summary", "overview", "describe"},
            idempotent = true
    )
    public String csvSummary(
            @ToolParam(description = "Absolute file path to a .csv (or a literal CSV string)")
            String path) throws IOException, CsvException {
        List<String[]> rows = loadCsvRows(path);
        // An empty source yields no rows at all, not even a header, so this guard must precede
        // reading the header row.
        if (rows.isEmpty()) {
            return "CSV is empty";
        }

        String[] headers = rows.get(0);
        // subList is a view over rows that skips the header, so every count below refers to data
        // rows only; a header-only file gives zero data rows.
        List<String[]> data = rows.subList(1, rows.size());

        StringBuilder sb = new StringBuilder();
        sb.append("=== CSV Summary ===\n");
        sb.append("Total rows: ").append(data.size()).append('\n');
        sb.append("Total columns: ").append(headers.length).append("\n\n");

        sb.append("Columns:\n");
        for (int i = 0; i < headers.length; i++) {
            Set<String> uniqueValues = new HashSet<>();
            int nonEmpty = 0;
            for (String[] row : data) {
                // Short rows and blank cells count as empty; for example, a row of 2 cells
                // contributes nothing for column index 3.
                if (i < row.length && row[i] != null && !row[i].isBlank()) {
                    nonEmpty++;
                    // The unique set stops growing at 10 entries, so the reported "~N unique
                    // values" is exact below 10 and reads 10 for any column with 10 or more
                    // distinct values.
                    if (uniqueValues.size() < 10) {
                        uniqueValues.add(row[i]);
                    }
                }
            }

            sb.append(String.format("  %d. %s - %d/%d filled, ~%d unique values%n",
                    i + 1, headers[i], nonEmpty, data.size(), uniqueValues.size()));
        }

        sb.append("\nPreview (first 5 rows):\n");
        // Math.min keeps subList in range when there are fewer than five data rows.
        sb.append(formatTable(headers, data.subList(0, Math.min(5, data.size()))));

        return sb.toString();
    }

    @Tool(
            name = "csv_columns",
            description = "Extract a specified subset of columns from a CSV. Columns match case-insensitively by header name; numeric strings fall back to positional index. Returns a Markdown ASCII table of at most 100 rows.",
            keywords = {"csv", "columns", "select", "project"},
            idempotent = true
    )
    public String csvColumns(
            @ToolParam(description = "Absolute file path to a .csv (or a literal CSV string)")
            String path,
            @ToolParam(description = "Column names to extract (case-insensitive); supports numeric index strings")
            List<String> columns) throws IOException, CsvException {
        List<String[]> rows = loadCsvRows(path);
        if (rows.isEmpty()) {
            return "CSV is empty";
        }

        String[] headers = rows.get(0);
        List<String[]> data = rows.subList(1, rows.size());

        List<Integer> indices = new ArrayList<>();
        // Each requested name is trimmed and resolved independently. Unresolved names are skipped
        // silently and duplicates are kept, so asking for "id" twice prints that column twice.
        for (String col : columns) {
            int idx = findColumnIndex(headers, col.trim());
            if (idx >= 0) {
                indices.add(idx);
            }
        }

        if (indices.isEmpty()) {
            // The caller gets the header list back only when none of the requested columns
            // resolve.
            return "No matching columns found. Available: " + String.join(", ", headers);
        }

        String[] newHeaders = indices.stream().map(i -> headers[i]).toArray(String[]::new);

        // Rows are capped before projection. A column index past the end of a short row becomes an
        // empty string, so every output row has the same width as newHeaders.
        List<String[]> newRows = data.stream()
                .limit(MAX_PREVIEW_ROWS)
                .map(row -> indices.stream()
                        .map(i -> i < row.length ? row[i] : "")
                        .toArray(String[]::new))
                .toList();

        return formatTable(newHeaders, newRows);
    }

    @Tool(
            name = "csv_filter",
            description = "Return rows whose value in the named column contains the given value (case-insensitive substring). Returns a Markdown ASCII table capped at 100 rows.",
            keywords = {"csv", "filter", "where", "search"},
            idempotent = true
    )
    public String csvFilter(
            @ToolParam(description = "Absolute file path to a .csv (or a literal CSV string)")
            String path,
            @ToolParam(description = "Column to filter on (case-insensitive name or numeric index)")
            String column,
            @ToolParam(description = "Substring the column must contain (case-insensitive)")
            String value) throws IOException, CsvException {
        List<String[]> rows = loadCsvRows(path);
        if (rows.isEmpty()) {
            return "CSV is empty";
        }

        String[] headers = rows.get(0);
        List<String[]> data = rows.subList(1, rows.size());

        // The column argument is matched as given, without the trimming that csvColumns applies.
        int colIdx = findColumnIndex(headers, column);
        if (colIdx < 0) {
            return "Column not found: " + column + ". Available: " + String.join(", ", headers);
        }

        // Needle and cell are both lower-cased with Locale.ROOT so matching is locale-independent;
        // an empty value matches every row whose cell in that column is non-null.
        String needle = value.toLowerCase(Locale.ROOT);
        // Filtering runs before the limit, so the first 100 matches in file order are kept and the
        // reported count never exceeds 100.
        List<String[]> matches = data.stream()
                .filter(row -> colIdx < row.length
                        && row[colIdx] != null
                        && row[colIdx].toLowerCase(Locale.ROOT).contains(needle))
                .limit(MAX_PREVIEW_ROWS)
                .toList();

        if (matches.isEmpty()) {
            return "No rows match filter: " + column + "=" + value;
        }

        return String.format("Found %d matching rows:%n%s", matches.size(), formatTable(headers, matches));
    }

    @Tool(
            name = "csv_head",
            description = "Return the first N data rows of a CSV as a Markdown ASCII table. Headers are always included. Cap is 100 rows.",
            keywords = {"csv", "head", "preview", "top"},
            idempotent = true
    )
    public String csvHead(
            @ToolParam(description = "Absolute file path to a .csv (or a literal CSV string)")
            String path,
            @ToolParam(description = "Number of data rows to return (1..100, negative or zero clamped to 0)")
            int n) throws IOException, CsvException {
        List<String[]> rows = loadCsvRows(path);
        if (rows.isEmpty()) {
            return "CSV is empty";
        }

        String[] headers = rows.get(0);
        List<String[]> data = rows.subList(1, rows.size());
        // The request is clamped to the cap, then to the available rows, then to zero from below.
        // For example, n=250 with 40 data rows gives min(250,100)=100, then min(100,40)=40; n=-3
        // gives max(0,-3)=0.
        int take = Math.max(0, Math.min(Math.min(n, MAX_PREVIEW_ROWS), data.size()));
        List<String[]> head = data.subList(0, take);

        return String.format("First %d rows:%n%s", head.size(), formatTable(headers, head));
    }

    @Tool(
            name = "csv_search",
            description = "Find every row in a CSV where ANY cell contains the given substring (case-insensitive). Returns a Markdown ASCII table capped at 100 rows.",
            keywords = {"csv", "search", "grep", "find"},
            idempotent = true
    )
    public String csvSearch(
            @ToolParam(description = "Absolute file path to a .csv (or a literal CSV string)")
            String path,
            @ToolParam(description = "Substring to search for (case-insensitive)")
            String text) throws IOException, CsvException {
        List<String[]> rows = loadCsvRows(path);
        if (rows.isEmpty()) {
            return "CSV is empty";
        }

        String[] headers = rows.get(0);
        List<String[]> data = rows.subList(1, rows.size());
        String needle = text.toLowerCase(Locale.ROOT);

        // Every cell of a row is scanned, including cells beyond the header count. The table
        // prints only the first headers.length cells, so a match may sit in a cell that is not
        // displayed.
        List<String[]> matches = data.stream()
                .filter(row -> Arrays.stream(row)
                        .anyMatch(cell -> cell != null && cell.toLowerCase(Locale.ROOT).contains(needle)))
                .limit(MAX_PREVIEW_ROWS)
                .toList();

        if (matches.isEmpty()) {
            return "No rows contain: " + text;
        }

        return String.format("Found %d rows containing '%s':%n%s",
                matches.size(), text, formatTable(headers, matches));
    }

    // ========== Helpers ==========

    /**
     * Load the CSV rows of {@code pathOrCsv}. If it looks like a path (ends with
     * {@code .csv}, starts with {@code /} or {@code ./}), the file is opened via
     * {@link FileGuard#checkRead}; otherwise the string is treated as inline CSV.
     */
    private List<String[]> loadCsvRows(String pathOrCsv) throws IOException, CsvException {
        // The whole source is resolved to one string and then parsed in memory. readAll returns
        // every record and records may differ in length, which is why callers bound-check each row
        // index.
        String content = resolveCsvContent(pathOrCsv);
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(content)).build()) {
            return reader.readAll();
        }
    }

    private String resolveCsvContent(String source) throws IOException {
        // Files.readString decodes as UTF-8. It runs only after checkRead has confirmed that the
        // file exists, lies under the sandbox root, has an allowed extension and fits the read
        // cap.
        if (looksLikePath(source)) {
            Path resolved = FileGuard.checkRead(source, guardConfig, DEFAULT_EXTENSIONS);
            return Files.readString(resolved);
        }
        return source;
    }

    /**
     * The test is purely textual: "data/a.csv" counts as a path because of its suffix, while
     * "data/a.txt" does not and is parsed as inline CSV text.
     */
    private static boolean looksLikePath(String source) {
        return source.endsWith(".csv")
                || source.startsWith("/")
                || source.startsWith("./");
    }

    /**
     * Header names win over indices, so a header literally named "2" is matched before "2" is read
     * as position 2. Indices are zero-based, so "0" is the first column; negative or out-of-range
     * numbers and non-numeric text give -1.
     */
    private int findColumnIndex(String[] headers, String columnName) {
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        try {
            int idx = Integer.parseInt(columnName);
            if (idx < 0 || idx >= headers.length) {
                return -1;
            }
            return idx;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String formatTable(String[] headers, List<String[]> rows) {
        int[] widths = new int[headers.length];
        for (int i = 0; i < headers.length; i++) {
            widths[i] = Math.max(1, headers[i].length());   // "%-0s" has no width and fails
        }
        // A data cell can widen its column up to 30 characters, while header widths are not
        // capped; cells past the header count are ignored.
        for (String[] row : rows) {
            for (int i = 0; i < Math.min(row.length, widths.length); i++) {
                if (row[i] != null) {
                    widths[i] = Math.max(widths[i], Math.min(row[i].length(), 30));
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("| ");
        for (int i = 0; i < headers.length; i++) {
            sb.append(String.format("%-" + widths[i] + "s | ", truncate(headers[i], widths[i])));
        }
        sb.append("\n|");
        // Each separator segment spans the width plus 2 to cover the single space on each side of
        // a cell.
        for (int width : widths) {
            sb.append("-".repeat(width + 2)).append('|');
        }
        sb.append('\n');

        for (String[] row : rows) {
            sb.append("| ");
            for (int i = 0; i < headers.length; i++) {
                // Missing or null cells print as empty so every row has one cell per header.
                String val = (i < row.length && row[i] != null) ? row[i] : "";
                sb.append(String.format("%-" + widths[i] + "s | ", truncate(val, widths[i])));
            }
            sb.append('\n');
        }

        return sb.toString();
    }

    private String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // A string longer than max keeps max - 1 characters plus an ellipsis, so its printed
        // length equals the column width. For a width of 30, a 35-character cell prints as 29
        // characters followed by "…".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…";
    }
}
