/*
 * Exposes annotated tool methods that evaluate arithmetic strings, hash text and do time-zone and
 * timestamp arithmetic. The class holds no instance state; the only shared value is the constant
 * algorithm set. Each public method first runs its raw string arguments through a static helper
 * that validates and normalises them, then makes one JDK call. Most bad input surfaces as
 * IllegalArgumentException; non-finite calculator results raise ArithmeticException instead. The
 * calculator keeps its parsing state in a fresh object per call, so concurrent calls do not
 * interfere.
 */
package com.zalsavan.tools.utility;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <h2>Pure-compute utility tools — calculator, hash, datetime.</h2>
 *
 * <p>No third-party deps; everything resolves through the JDK.
 *
 * <ul>
 *   <li>{@link #calculator(String)} — tiny recursive-descent arithmetic
 *       parser (+ - * / ^ and parentheses, plus a small set of math
 *       functions).</li>
 *   <li>{@link #hash(String, String)} — SHA-256 / SHA-512 / MD5 / SHA-1
 *       hex digests via {@link MessageDigest}.</li>
 *   <li>{@link #datetimeNow(String)} / {@link #datetimeDiff(String, String, String)}
 *       / {@link #datetimeAdd(String, long, String)} — {@link ZonedDateTime}
 *       helpers that round-trip through ISO-8601.</li>
 * </ul>
 *
 * <p>Apart from {@link #datetimeNow(String)}, which reads the wall clock,
 * the tools have no side effects and are safe to retry.
 */
public class UtilityTools {

    /**
     * Immutable; Set.of gives no fixed iteration order, so the list printed in the
     * unsupported-algorithm message may appear in any order.
     */
    private static final Set<String> SUPPORTED_ALGORITHMS = Set.of("MD5", "SHA-1", "SHA-256", "SHA-512");

    // ─── Calculator ───────────────────────────────────────────────

    @Tool(
        name        = "calculator",
        description = "Evaluate an arithmetic expression. Supports +, -, *, /, ^ (power), parentheses, and the unary "
                    + "functions sqrt, sin, cos, tan (trig in degrees). Returns the numeric result as a string — "
                    + "integer when whole, decimal otherwise. Use this whenever an LLM needs to do exact arithmetic "
                    + "instead of guessing.",
        keywords    = {"math", "arithmetic", "calculate", "compute", "expression"},
        idempotent  = true
    )
    public String calculator(
            @ToolParam(description = "Arithmetic expression, e.g. \"(2 + 3) * 5\", \"sqrt(2)\", \"sin(30)\"")
            String expression) {
        // Rejected before parsing so an empty string never reaches the parser's end-of-input
        // handling.
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("expression must not be blank");
        }
        double result;
        // Any parser failure, including NumberFormatException from a malformed literal such as
        // "1.2.3", is rewrapped with the original expression in the message.
        try {
            result = evaluate(expression);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                    "Cannot evaluate expression '" + expression + "': " + e.getMessage(), e);
        }
        // Placed outside the try so it is not rewrapped: for example 1/0 gives Infinity, and
        // sqrt(-1) or 0/0 give NaN.
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            throw new ArithmeticException("Expression '" + expression + "' produced " + result);
        }
        // Whole results print without a fraction, so 10/2 gives "5" and 7/2 gives "3.5"; values
        // beyond long range fail the round-trip comparison and keep double form, so 1e20 prints
        // "1.0E20".
        return result == (long) result ? String.valueOf((long) result) : String.valueOf(result);
    }

    // ─── Hash ─────────────────────────────────────────────────────

    @Tool(
        name        = "hash",
        description = "Compute the cryptographic hex digest of a UTF-8 text using {algorithm}. Supported algorithms: "
                    + "MD5, SHA-1, SHA-256 (default), SHA-512. Common aliases (\"sha256\", \"sha512\", \"sha1\") "
                    + "are accepted. Returns the lower-case hex string.",
        keywords    = {"hash", "digest", "md5", "sha", "sha256", "checksum", "crypto"},
        idempotent  = true
    )
    public String hash(
            @ToolParam(description = "UTF-8 text to hash (empty string is accepted; null is rejected)")
            String text,
            @ToolParam(description = "Algorithm name: MD5, SHA-1 (or \"sha1\"), SHA-256 (default; or \"sha256\"), "
                                     + "SHA-512 (or \"sha512\")",
                       required = false, defaultValue = "SHA-256")
            String algorithm) {
        if (text == null) {
            throw new IllegalArgumentException("text must not be null (empty string is fine)");
        }
        // Null or blank input falls back to SHA-256 here, matching the declared default.
        String alg = normaliseAlgorithm(algorithm);
        try {
            MessageDigest digest = MessageDigest.getInstance(alg);
            byte[]        bytes  = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() emits lower-case hex with no separators, two characters per digest
            // byte.
            return HexFormat.of().formatHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Should not happen — every algorithm in SUPPORTED_ALGORITHMS
            // is built into the JDK — but surface it cleanly.
            throw new IllegalStateException("JDK lacks built-in algorithm: " + alg, e);
        }
    }

    // ─── DateTime ─────────────────────────────────────────────────

    @Tool(
        name        = "datetime_now",
        description = "Get the current date+time as an ISO-8601 string in the given {timezone}. Default timezone is "
                    + "UTC. Examples: \"Europe/Istanbul\", \"America/New_York\", \"UTC\". Returns a string like "
                    + "\"2026-04-28T15:30:45+03:00\".",
        keywords    = {"datetime", "date", "time", "now", "timezone", "iso8601"},
        idempotent  = false // wall-clock changes every call
    )
    public String datetimeNow(
            @ToolParam(description = "IANA timezone id (e.g. \"Europe/Istanbul\", \"America/New_York\", \"UTC\")",
                       required = false, defaultValue = "UTC")
            String timezone) {
        // Null or blank timezone becomes UTC inside parseZone.
        ZoneId          zone = parseZone(timezone);
        ZonedDateTime   now  = ZonedDateTime.now(zone);
        // ISO_OFFSET_DATE_TIME prints the numeric offset rather than the zone id, and includes
        // fractional seconds when the clock supplies them.
        return now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Both timestamps must carry an offset or Z; a null or blank unit defaults to days through
     * parseUnit.
     */
    @Tool(
        name        = "datetime_diff",
        description = "Calculate the difference between two ISO-8601 timestamps in the requested {unit}. Supported "
                    + "units: seconds, minutes, hours, days, weeks. Result is signed: positive when {to} is after "
                    + "{from}, negative when before. Returns a long.",
        keywords    = {"datetime", "diff", "difference", "duration"},
        idempotent  = true
    )
    public long datetimeDiff(
            @ToolParam(description = "Earlier (or later) ISO-8601 timestamp")
            String from,
            @ToolParam(description = "Later (or earlier) ISO-8601 timestamp")
            String to,
            @ToolParam(description = "Unit: seconds, minutes, hours, days, weeks (default days)",
                       required = false, defaultValue = "days")
            String unit) {
        OffsetDateTime fromTs   = parseTimestamp(from,  "from");
        OffsetDateTime toTs     = parseTimestamp(to,    "to");
        ChronoUnit     chronoUnit = parseUnit(unit);
        // OffsetDateTime aligns the end to the start's offset and counts whole units, truncating
        // toward zero, so a 23-hour gap in days is 0 in either direction.
        return chronoUnit.between(fromTs, toTs);
    }

    /**
     * The unit parameter declares no default, but parseUnit still treats null or blank as days.
     */
    @Tool(
        name        = "datetime_add",
        description = "Add (or subtract) {amount} units of {unit} to an ISO-8601 {timestamp}. Negative amounts "
                    + "subtract. Supported units: seconds, minutes, hours, days, weeks. Returns the resulting "
                    + "ISO-8601 timestamp string.",
        keywords    = {"datetime", "add", "subtract", "shift", "duration"},
        idempotent  = true
    )
    public String datetimeAdd(
            @ToolParam(description = "ISO-8601 timestamp (e.g. \"2026-04-28T12:00:00Z\")")
            String timestamp,
            @ToolParam(description = "Amount to add (negative subtracts)")
            long amount,
            @ToolParam(description = "Unit: seconds, minutes, hours, days, weeks")
            String unit) {
        OffsetDateTime ts         = parseTimestamp(timestamp, "timestamp");
        ChronoUnit     chronoUnit = parseUnit(unit);
        // The original offset is kept, so a week is always 7 fixed 24-hour days; range or overflow
        // errors from plus propagate unwrapped.
        return ts.plus(amount, chronoUnit).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ─── Calculator parser (recursive descent) ────────────────────

    /**
     * Recursive-descent arithmetic parser. Grammar:
     *
     * <pre>
     *   expression = term { (+ | -) term }
     *   term       = factor { (* | /) factor }
     *   factor     = (+ | -) factor | primary [ ^ factor ]   // right-assoc
     *   primary    = number | '(' expression ')' | function ( '(' expression ')' | factor )
     * </pre>
     *
     * <p>Functions: {@code sqrt}, {@code sin}, {@code cos}, {@code tan} (trig in degrees).
     */
    static double evaluate(final String str) {
        // An anonymous object holds the cursor so the helper methods can share it without class
        // fields.
        return new Object() {
            // Starts at -1 so the first next() in parse() loads index 0.
            int pos = -1;
            // Current character, or -1 once the cursor passes the end of the string.
            int ch;

            void next() {
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            // Only plain spaces are skipped, and only before the comparison; on a mismatch ch
            // stays on the first non-space character, which the digit and letter checks in
            // parseFactor rely on.
            boolean eat(int c) {
                while (ch == ' ') next();
                if (ch == c) {
                    next();
                    return true;
                }
                return false;
            }

            double parse() {
                next();
                double x = parseExpression();
                // Trailing spaces were already consumed by the last failed eat, so only real
                // leftovers fail here: "2 3" parses 2, then stops on '3'.
                if (pos < str.length()) {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }
                return x;
            }

            // The loop makes + and - left-associative: 10-2-3 is (10-2)-3 = 5.
            double parseExpression() {
                double x = parseTerm();
                for (;;) {
                    if      (eat('+')) x += parseTerm();
                    else if (eat('-')) x -= parseTerm();
                    else return x;
                }
            }

            // Same left-associative loop one precedence level higher: 8/2/2 = 2.
            double parseTerm() {
                double x = parseFactor();
                for (;;) {
                    if      (eat('*')) x *= parseFactor();
                    else if (eat('/')) x /= parseFactor();
                    else return x;
                }
            }

            /** The expression after an eaten '(', up to its ')'. */
            double parseParenthesised() {
                // Called only after the '(' has been consumed by the caller.
                double x = parseExpression();
                if (!eat(')')) throw new RuntimeException("Missing )");
                return x;
            }

            double parseFactor() {
                // Unary signs recurse before the power check, so -2^2 is -(2^2) = -4.
                if (eat('+')) return parseFactor();
                if (eat('-')) return -parseFactor();

                double x;
                // Taken after the eat calls above have skipped spaces, so start indexes the
                // token's first character.
                int    start = pos;
                if (eat('(')) {
                    x = parseParenthesised();
                } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    while ((ch >= '0' && ch <= '9') || ch == '.') next();
                    // Digits and dots are gathered greedily and validated only by parseDouble, so
                    // "." or "1.2.3" throw here.
                    x = Double.parseDouble(str.substring(start, pos));
                } else if (ch >= 'a' && ch <= 'z') {
                    while (ch >= 'a' && ch <= 'z') next();
                    // Only lower-case ASCII letters form a function name; upper-case letters fall
                    // through to the Unexpected branch.
                    String func = str.substring(start, pos);
                    // sin(30)^2 squares the sine, not its argument
                    x = eat('(') ? parseParenthesised() : parseFactor();
                    // The argument is parsed before the name is checked, so an unknown function is
                    // reported only after its argument parses.
                    x = switch (func) {
                        case "sqrt" -> Math.sqrt(x);
                        case "sin"  -> Math.sin(Math.toRadians(x));
                        case "cos"  -> Math.cos(Math.toRadians(x));
                        case "tan"  -> Math.tan(Math.toRadians(x));
                        default     -> throw new RuntimeException("Unknown function: " + func);
                    };
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                // The exponent is a full factor, so 2^3^2 is 2^9 = 512 and 2^-1 is 0.5.
                if (eat('^')) x = Math.pow(x, parseFactor()); // right-assoc

                return x;
            }
        }.parse();
    }

    // ─── Helpers ──────────────────────────────────────────────────

    /** Map common algorithm aliases to the canonical JDK names. */
    static String normaliseAlgorithm(String input) {
        if (input == null || input.isBlank()) return "SHA-256";
        // Case-folding with Locale.ROOT lets "sha-256" and "Sha-256" both reach "SHA-256".
        String       upper   = input.trim().toUpperCase(Locale.ROOT);
        // Only the hyphenless forms need mapping; hyphenated names already match the canonical set
        // after upper-casing.
        Map<String, String> aliases = Map.of(
            "SHA1",   "SHA-1",
            "SHA256", "SHA-256",
            "SHA512", "SHA-512"
        );
        // Unmapped names pass through unchanged so canonical names validate against the set
        // directly.
        String canonical = aliases.getOrDefault(upper, upper);
        // Anything outside the four names is rejected, even algorithms the JDK itself provides.
        if (!SUPPORTED_ALGORITHMS.contains(canonical)) {
            throw new IllegalArgumentException("Unsupported algorithm '" + input
                    + "' — choose one of " + SUPPORTED_ALGORITHMS);
        }
        return canonical;
    }

    static ZoneId parseZone(String timezone) {
        if (timezone == null || timezone.isBlank()) return ZoneId.of("UTC");
        try {
            // ZoneId.of also accepts fixed offsets such as "+03:00" and "Z" besides region ids.
            return ZoneId.of(timezone.trim());
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Unknown timezone '" + timezone
                    + "' — use IANA ids like \"Europe/Istanbul\"", e);
        }
    }

    static OffsetDateTime parseTimestamp(String iso, String paramName) {
        if (iso == null || iso.isBlank()) {
            throw new IllegalArgumentException(paramName + " must not be blank");
        }
        try {
            // Requires an offset or Z; a local date-time with neither is rejected.
            return OffsetDateTime.parse(iso.trim());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid ISO-8601 " + paramName
                    + " '" + iso + "': " + e.getMessage());
        }
    }

    static ChronoUnit parseUnit(String unit) {
        if (unit == null || unit.isBlank()) return ChronoUnit.DAYS;
        // Singular and plural names are both accepted, compared case-insensitively.
        return switch (unit.toLowerCase(Locale.ROOT)) {
            case "second", "seconds" -> ChronoUnit.SECONDS;
            case "minute", "minutes" -> ChronoUnit.MINUTES;
            case "hour",   "hours"   -> ChronoUnit.HOURS;
            case "day",    "days"    -> ChronoUnit.DAYS;
            case "week",   "weeks"   -> ChronoUnit.WEEKS;
            default -> throw new IllegalArgumentException("Unsupported unit '" + unit
                    + "' — use seconds, minutes, hours, days, or weeks");
        };
    }

    /** Read-only view of the accepted algorithms. */
    static Set<String> supportedAlgorithms() { return SUPPORTED_ALGORITHMS; }
}
