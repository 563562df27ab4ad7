package com.zalsavan.tools.database;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only SQL query tool backed by plain JDBC.
 *
 * <h2>JDBC driver requirement</h2>
 * <p>The driver providing the connection is <em>the caller's responsibility</em>
 * — this class doesn't depend on any particular JDBC driver. Add the driver
 * for your database to the classpath and pass the connection URL via
 * {@code SQL_JDBC_URL} / matching credentials. Without a driver the tool
 * throws {@link java.sql.SQLException} on connect.
 *
 * <h2>Read-only enforcement</h2>
 * <p>Two layers:
 * <ol>
 *   <li>Statement-shape pre-flight: reject any query whose first non-blank,
 *       non-comment token (case-insensitive) isn't {@code SELECT} or
 *       {@code WITH}, or that contains a write keyword outside string literals.</li>
 *   <li>Session-level {@code SET TRANSACTION READ ONLY} + {@code autocommit off}:
 *       the database refuses any write that slipped past #1; the transaction
 *       is always rolled back afterwards.</li>
 * </ol>
 *
 * <h2>Row cap</h2>
 * <p>Default cap of {@value #DEFAULT_MAX_ROWS} rows per call. Override per-call
 * via {@code maxRowsOverride}, which is clamped to the constructor default;
 * the cap is applied through the driver's {@code setMaxRows(N)}.
 *
 * <p>Thread-safe: each invocation opens its own connection via
 * {@link DriverManager}; the class itself holds no mutable state
 * beyond the URL/credentials/cap.
 */
public class SqlTools {

    private static final Logger logger = LoggerFactory.getLogger(SqlTools.class);

    /** Default per-call row cap — low enough to keep token budgets sane. */
    static final int DEFAULT_MAX_ROWS = 500;
    /** Minimum useful row cap; setMaxRows(0) means "unlimited", which we never want. */
    static final int MIN_ROW_CAP = 1;

    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final int defaultMaxRows;

    /** Default-config constructor — reads {@code SQL_JDBC_URL},
     *  {@code SQL_JDBC_USERNAME}, {@code SQL_JDBC_PASSWORD} and
     *  {@code SQL_JDBC_MAX_ROWS} from env. A missing URL is reported
     *  when the tool is called. */
    public SqlTools() {
        this(System.getenv("SQL_JDBC_URL"),
             System.getenv("SQL_JDBC_USERNAME"),
             System.getenv("SQL_JDBC_PASSWORD"),
             parseMaxRowsEnv(System.getenv("SQL_JDBC_MAX_ROWS")));
    }

    /**
     * Explicit-credentials constructor using the default row cap. The cap
     * clamps every per-call {@code maxRowsOverride} to at most this value (so a
     * hostile / confused LLM can't lift the cap).
     */
    public SqlTools(String jdbcUrl, String username, String password) {
        this(jdbcUrl, username, password, DEFAULT_MAX_ROWS);
    }

    public SqlTools(String jdbcUrl, String username, String password, int defaultMaxRows) {
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
        this.defaultMaxRows = Math.max(MIN_ROW_CAP, defaultMaxRows);
    }

    private static int parseMaxRowsEnv(String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT_MAX_ROWS;
        try {
            return Math.max(MIN_ROW_CAP, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_ROWS;
        }
    }

    // ---------------------------------------------------------------
    // Read-only query.
    // ---------------------------------------------------------------

    @Tool(
            name = "sql_query",
            description = "Run a read-only SQL SELECT query against the configured JDBC "
                    + "database and return the rows as a structured object "
                    + "({\"rowCount\": N, \"rows\": [{column: value, …}]}). Only SELECT "
                    + "(and WITH … SELECT) statements are accepted; any DML / DDL "
                    + "(INSERT / UPDATE / DELETE / DROP / …) is rejected before "
                    + "execution. Use {parameters} for positional binding of values "
                    + "inside the query (placeholders \"?\") — string concatenation into "
                    + "the query is the wrong way and is not supported.",
            keywords = {"sql", "database", "select", "query", "jdbc"},
            idempotent = true
    )
    public Map<String, Object> sqlQuery(
            @ToolParam(description = "SQL SELECT statement; placeholders are \"?\" (positional)") String query,
            @ToolParam(description = "Positional parameter values for the query (in order of the placeholders); use an empty array for no parameters", required = false) List<Object> parameters,
            @ToolParam(description = "Override the default row cap for this call (1..constructor-default); 0 / negative falls back to the default", required = false, defaultValue = "0") int maxRowsOverride
    ) throws SQLException {
        requireQuery(query);
        ensureSelectQuery(query);
        ensureConnectionConfigured();

        int rowCap = maxRowsOverride > 0 ? Math.min(maxRowsOverride, defaultMaxRows) : defaultMaxRows;

        try (Connection conn = DriverManager.getConnection(jdbcUrl, username, password)) {
            // Session-level defense-in-depth — if the pre-flight shape check
            // above missed something, the DB still refuses writes inside a
            // read-only transaction.
            openReadOnlySession(conn);

            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setMaxRows(rowCap);
                bindParameters(stmt, parameters);
                long start = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    Map<String, Object> result = formatResults(rs);
                    long elapsedMs = Duration.ofNanos(System.nanoTime() - start).toMillis();
                    logger.debug("sql_query: returned {} rows in {} ms",
                            result.get("rowCount"), elapsedMs);
                    return result;
                }
            } finally {
                rollbackQuietly(conn);
            }
        }
    }

    private static void requireQuery(String query) {
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query must not be blank");
        }
    }

    /**
     * Pre-flight gate: the query must be a single SELECT or WITH-prefixed
     * statement, and must not contain obvious mutating tokens at any nesting
     * level. Conservative — better to reject a legitimate "SELECT … INTO"
     * inspection than to be tricked by an INSERT smuggled into a CTE.
     */
    static void ensureSelectQuery(String query) {
        String trimmed = stripLeadingComments(query).trim().toLowerCase(Locale.ROOT);
        if (!trimmed.startsWith("select") && !trimmed.startsWith("with")) {
            throw new IllegalArgumentException(
                    "sql_query is read-only — only SELECT (and WITH … SELECT) statements "
                            + "are accepted. Rejected: " + truncate(query.trim(), 80));
        }
        if (containsWriteToken(trimmed)) {
            throw new IllegalArgumentException(
                    "sql_query is read-only — modifying CTEs, SELECT INTO, and other write "
                            + "tokens are rejected. Rejected: " + truncate(query.trim(), 80));
        }
    }

    private static final Pattern WRITE_TOKEN = Pattern.compile(
            "(?<![a-z0-9_])(insert|update|delete|merge|drop|alter|create|truncate|grant|revoke|"
            + "exec|execute|call|copy|into|replace)(?![a-z0-9_])");

    /**
     * Write-keyword scan, applied after string literals are stripped — so a
     * legit {@code WHERE status = 'insert'} doesn't trip it, but tokens
     * outside quoted strings do. {@code INTO} is caught independently so a
     * writable {@code SELECT … INTO} is rejected.
     */
    static boolean containsWriteToken(String query) {
        return WRITE_TOKEN.matcher(stripStringLiterals(query)).find();
    }

    /** Blank out the contents of {@code '...'} string literals (handling the
     *  standard {@code ''} escape) so token matching ignores quoted text.
     *  Comments are kept as they stand, so a quote inside one opens no string. */
    static String stripStringLiterals(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        boolean inString = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            String close = inString ? null : sql.startsWith("--", i) ? "\n" : sql.startsWith("/*", i) ? "*/" : null;
            if (close != null) {
                int end = sql.indexOf(close, i + 2);
                end = end < 0 ? sql.length() : end + close.length();
                out.append(sql, i, end);
                i = end - 1;
            } else if (c == '\'') {
                if (inString && i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                    out.append(' ');
                    i++;                    // escaped quote inside a string
                } else {
                    inString = !inString;
                    out.append(' ');
                }
            } else {
                out.append(inString ? ' ' : c);
            }
        }
        return out.toString();
    }

    /** Open the connection as a real read-only transaction (not auto-commit),
     *  so a mutating statement the pre-flight missed is refused by the DB.
     *  Best-effort — a driver that can't go read-only just relies on the
     *  statement-shape check. */
    static void openReadOnlySession(Connection conn) throws SQLException {
        conn.setReadOnly(true);
        conn.setAutoCommit(false);
        try (Statement stmt = conn.createStatement()) {
            try {
                stmt.execute("SET TRANSACTION READ ONLY");          // Postgres
            } catch (SQLException first) {
                stmt.execute("SET SESSION CHARACTERISTICS AS TRANSACTION READ ONLY"); // generic
            }
        } catch (SQLException ignored) {
            // driver doesn't support transaction-mode switches — shape-check still applies
        }
    }

    private static void rollbackQuietly(Connection conn) {
        try { if (!conn.getAutoCommit()) conn.rollback(); }
        catch (SQLException ignored) { /* best-effort */ }
    }

    /** Strip leading {@code --} line comments and {@code /* … *\/} block
     *  comments so a query like {@code "-- header\n  SELECT 1"} still
     *  matches the prefix check. */
    private static String stripLeadingComments(String query) {
        String s = query;
        // Comments at the start only, one at a time.
        while (true) {
            String trimmed = s.stripLeading();
            if (trimmed.startsWith("--")) {
                int eol = trimmed.indexOf('\n');
                s = eol < 0 ? "" : trimmed.substring(eol + 1);
                continue;
            }
            if (trimmed.startsWith("/*")) {
                int end = trimmed.indexOf("*/");
                s = end < 0 ? "" : trimmed.substring(end + 2);
                continue;
            }
            return trimmed;
        }
    }

    private void ensureConnectionConfigured() {
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            throw new IllegalStateException(
                    "Missing JDBC URL for 'sql_query' — set the SQL_JDBC_URL environment "
                            + "variable, or pass the URL to the SqlTools explicit-credentials "
                            + "constructor.");
        }
    }

    private static void bindParameters(PreparedStatement stmt, List<Object> params) throws SQLException {
        if (params == null || params.isEmpty()) return;
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            int idx = i + 1;   // JDBC is 1-indexed
            if (v == null) stmt.setObject(idx, null);
            else if (v instanceof Integer iv) stmt.setInt(idx, iv);
            else if (v instanceof Long lv) stmt.setLong(idx, lv);
            else if (v instanceof Double dv) stmt.setDouble(idx, dv);
            else if (v instanceof Boolean bv) stmt.setBoolean(idx, bv);
            else stmt.setString(idx, v.toString());
        }
    }

    private static Map<String, Object> formatResults(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= cols; i++) {
                String name = md.getColumnLabel(i);
                // Two columns with one label (a join's "id"s) are told apart by their table.
                if (row.containsKey(name)) name = md.getTableName(i) + "." + name;
                row.put(name, rs.getObject(i));
            }
            rows.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rowCount", rows.size());
        out.put("rows", rows);
        return out;
    }

    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
