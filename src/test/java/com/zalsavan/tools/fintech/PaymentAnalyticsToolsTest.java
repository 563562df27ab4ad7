/*
 * Tests PaymentAnalyticsTools.paymentRevenueSummary over SquareTools against a Square-like HTTP
 * service at SQUARE_BASE_URL. Each call builds a fresh client with its own OkHttpClient and
 * ObjectMapper.
 */
package com.zalsavan.tools.fintech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.Map;
import okhttp3.OkHttpClient;
import org.junit.jupiter.api.Test;

/** Runs against the Square stand-in (stubs/SquareStub.java) at SQUARE_BASE_URL. */
class PaymentAnalyticsToolsTest {

    static final String BASE = System.getenv().getOrDefault("SQUARE_BASE_URL", "http://127.0.0.1:8091");

    static PaymentAnalyticsTools tools(String token) {
        return new PaymentAnalyticsTools(new SquareTools(BASE, token, new OkHttpClient(), new ObjectMapper()));
    }

    @Test
    void summarisesMixedStatusesAcrossPages() throws Exception {
        // The start is a full instant and the end is a bare date, so both forms must be accepted.
        // Five payments arrive across pages. The 8000-cent total divided by the 3 completed
        // payments gives 2666.67, which is rounded down to 2666. totalCount is an int, while the
        // other counts are longs.
        Map<String, Object> s = tools("test-token").paymentRevenueSummary("2026-03-01T00:00:00Z", "2026-03-02", "");
        assertEquals(5, s.get("totalCount"));
        assertEquals(3L, s.get("completedCount"));
        assertEquals(8000L, s.get("totalAmountCents"));
        assertEquals(2666L, s.get("averageAmountCents"));
        assertEquals("USD", s.get("currency"));
        assertEquals(Map.of("COMPLETED", 3L, "FAILED", 1L, "CANCELED", 1L), s.get("byStatus"));
        // A non-empty third argument, here L2, narrows the summary to 2 payments.
        assertEquals(2, tools("test-token").paymentRevenueSummary("2026-03-01", "2026-03-02", "L2").get("totalCount"));
    }

    @Test
    void refusesBadWindowsAndMissingToken() {
        // An end date earlier than the start date is refused.
        assertThrows(IllegalArgumentException.class,
                () -> tools("test-token").paymentRevenueSummary("2026-03-02", "2026-03-01", ""));
        // Text that is not a date, such as "yesterday", is refused.
        assertThrows(IllegalArgumentException.class,
                () -> tools("test-token").paymentRevenueSummary("yesterday", "", ""));
        // A null token fails as an IOException rather than an argument error.
        assertThrows(IOException.class, () -> tools(null).paymentRevenueSummary("2026-03-01", "2026-03-02", ""));
    }
}
