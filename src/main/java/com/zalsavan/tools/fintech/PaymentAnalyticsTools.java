package com.zalsavan.tools.fintech;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payment-analytics tools that aggregate payments listed through {@link SquareTools}.
 *
 * <p>When the user asks "what was today's revenue?" the model needs an aggregate-shaped
 * answer, not raw payment objects it has to roll up in its own context window. This tool
 * sums the payments and returns a deterministic summary.
 *
 * <p><b>Cap on page size:</b> at most {@link #MAX_PAYMENTS_PER_CALL} payments are fetched
 * per call. Calls return a {@code truncated} flag when that limit is hit so the model
 * knows when its rollup is over a partial window.
 */
public class PaymentAnalyticsTools {

    private static final Logger logger = LoggerFactory.getLogger(PaymentAnalyticsTools.class);

    /** Maximum number of payments fetched per call. */
    static final int MAX_PAYMENTS_PER_CALL = 100;

    private final SquareTools squareTools;

    public PaymentAnalyticsTools() {
        this(new SquareTools());
    }

    /** Constructor taking the {@link SquareTools} instance to fetch payments through. */
    public PaymentAnalyticsTools(SquareTools squareTools) {
        this.squareTools = squareTools;
    }

    @Tool(
            name = "payment_revenue_summary",
            description = "Aggregate revenue and transaction stats from real payment-provider "
                    + "data within a date range. Currently pulls from Square (capped at "
                    + MAX_PAYMENTS_PER_CALL + " transactions per call — for longer ranges, "
                    + "query in shorter windows and sum). Returns {since, until, totalCount, "
                    + "completedCount, totalAmountCents, averageAmountCents, currency, "
                    + "byStatus}. Read-only. Times are ISO-8601 (e.g. "
                    + "\"2026-01-01T00:00:00Z\"); blank values default to the past 24 hours.",
            keywords = {"payment", "revenue", "analytics", "summary", "report", "dashboard"},
            idempotent = true
    )
    public Map<String, Object> paymentRevenueSummary(
            @ToolParam(description = "ISO-8601 lower bound (inclusive); blank = 24h ago",
                    required = false, defaultValue = "") String since,
            @ToolParam(description = "ISO-8601 upper bound (exclusive); blank = now",
                    required = false, defaultValue = "") String until,
            @ToolParam(description = "Restrict to a single Square location id; blank = all locations",
                    required = false, defaultValue = "") String locationId) throws IOException {

        OffsetDateTime sinceIso = parseIsoOrDefault(since, OffsetDateTime.now(ZoneOffset.UTC).minusHours(24));
        OffsetDateTime untilIso = parseIsoOrDefault(until, OffsetDateTime.now(ZoneOffset.UTC));
        if (!sinceIso.isBefore(untilIso)) {
            throw new IllegalArgumentException("since (" + sinceIso + ") must be strictly before until (" + untilIso + ")");
        }

        Map<String, Object> raw = squareTools.squareListPayments(
                sinceIso.toString(), untilIso.toString(), locationId, MAX_PAYMENTS_PER_CALL);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> payments = (List<Map<String, Object>>) raw.getOrDefault("payments", List.of());

        long totalAmount = 0L;
        long completedCount = 0L;
        String currency = "";

        Map<String, Long> byStatus = new HashMap<>();
        for (Map<String, Object> p : payments) {
            String status = String.valueOf(p.getOrDefault("status", ""));
            byStatus.merge(status, 1L, Long::sum);
            if ("COMPLETED".equalsIgnoreCase(status)) {
                completedCount++;
                Object amt = p.get("amount");
                if (amt instanceof Number n) {
                    totalAmount += n.longValue();
                }
                Object cur = p.get("currency");
                if (cur instanceof String s && !s.isBlank() && currency.isEmpty()) {
                    currency = s;
                }
            }
        }

        long average = completedCount > 0 ? totalAmount / completedCount : 0L;

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("since", sinceIso.toString());
        result.put("until", untilIso.toString());
        result.put("totalCount", payments.size());
        result.put("completedCount", completedCount);
        result.put("totalAmountCents", totalAmount);
        result.put("averageAmountCents", average);
        result.put("currency", currency);
        result.put("byStatus", byStatus);
        if (payments.size() == MAX_PAYMENTS_PER_CALL) {
            result.put("truncated", true);
            result.put("hint", "Result window hit the " + MAX_PAYMENTS_PER_CALL
                    + "-row cap; query a shorter time range to see all payments.");
        }
        logger.debug("payment_revenue_summary: window=[{} → {}] completed={} total={} {}",
                sinceIso, untilIso, completedCount, totalAmount, currency);
        return result;
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /**
     * Accept ISO-8601 with offset ({@code 2026-01-01T00:00:00Z}) or a plain {@code LocalDate}
     * ({@code 2026-01-01} → midnight UTC). Blank input returns {@code fallback}; anything
     * else that fails to parse is an error (no silent default).
     */
    private static OffsetDateTime parseIsoOrDefault(String iso, OffsetDateTime fallback) {
        if (iso == null || iso.isBlank()) return fallback;
        String trimmed = iso.trim();
        try {
            return OffsetDateTime.parse(trimmed);
        } catch (DateTimeParseException e1) {
            try {
                return LocalDate.parse(trimmed).atStartOfDay().atOffset(ZoneOffset.UTC);
            } catch (DateTimeParseException e2) {
                throw new IllegalArgumentException(
                        "Invalid ISO-8601 timestamp '" + iso
                        + "' — expected \"2026-01-01T00:00:00Z\" or \"2026-01-01\".");
            }
        }
    }

    /** Parses the timestamp, falling back to the current UTC time for blank input. */
    static OffsetDateTime parseTimestampOrNow(String iso) {
        return parseIsoOrDefault(iso, OffsetDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Sum the amounts of {@code COMPLETED} payments in a list.
     */
    static long sumCompletedAmount(Iterable<Map<String, Object>> payments) {
        long sum = 0L;
        for (Map<String, Object> p : payments) {
            if ("COMPLETED".equalsIgnoreCase(String.valueOf(p.get("status")))) {
                Object amt = p.get("amount");
                if (amt instanceof Number n) {
                    sum += n.longValue();
                }
            }
        }
        return sum;
    }

    /** Returns the current instant. */
    static Instant now() {
        return Instant.now();
    }
}
