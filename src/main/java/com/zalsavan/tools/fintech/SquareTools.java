/*
 * Fetches payments from Square's list-payments endpoint and reduces each one to four fields. The
 * no-argument constructor reads the base URL and token through EnvLoader and builds an OkHttp
 * client with a 5-second connect timeout and a 30-second read timeout. The other constructor takes
 * all of these directly. squareListPayments requests pages one after another and passes each
 * page's cursor into the next request. It stops when no cursor comes back or when limit entries
 * have been collected.
 */
package com.zalsavan.tools.fintech;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.config.EnvLoader;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lists payments through the Square Payments API ({@code GET /v2/payments}). The access token
 * comes from {@code SQUARE_ACCESS_TOKEN}, the API base URL from {@code SQUARE_BASE_URL}.
 */
public class SquareTools {

    private static final String DEFAULT_BASE_URL = "https://connect.squareup.com";

    private final String baseUrl;
    private final String accessToken;
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    public SquareTools() {
        this(EnvLoader.get("SQUARE_BASE_URL"), EnvLoader.get("SQUARE_ACCESS_TOKEN"),
                new OkHttpClient.Builder().connectTimeout(Duration.ofSeconds(5))
                        .readTimeout(Duration.ofSeconds(30)).build(),
                new ObjectMapper());
    }

    public SquareTools(String baseUrl, String accessToken, OkHttpClient http, ObjectMapper mapper) {
        // A null or blank base URL means DEFAULT_BASE_URL. The token is kept as given and is
        // checked only when a call is made.
        this.baseUrl = baseUrl == null || baseUrl.isBlank() ? DEFAULT_BASE_URL : baseUrl;
        this.accessToken = accessToken;
        this.http = http;
        this.mapper = mapper;
    }

    /**
     * Payments created in [beginIso, endIso), at most {@code limit}, following the cursor page by
     * page. Each entry holds {@code id}, {@code status}, {@code amount} (cents) and {@code currency}.
     */
    public Map<String, Object> squareListPayments(String beginIso, String endIso, String locationId, int limit)
            throws IOException {
        // The token is checked on each call rather than in the constructor, so the object can be
        // built without one and fails only when it is used.
        if (accessToken == null || accessToken.isBlank()) {
            throw new IOException("Square requires the SQUARE_ACCESS_TOKEN environment variable");
        }
        List<Map<String, Object>> payments = new ArrayList<>();
        String cursor = null;
        do {
            HttpUrl.Builder url = HttpUrl.get(baseUrl).newBuilder().addPathSegments("v2/payments")
                    .addQueryParameter("begin_time", beginIso)
                    .addQueryParameter("end_time", endIso)
                    .addQueryParameter("limit", String.valueOf(limit - payments.size()));
            if (locationId != null && !locationId.isBlank()) url.addQueryParameter("location_id", locationId);
            if (cursor != null) url.addQueryParameter("cursor", cursor);
            Request request = new Request.Builder().url(url.build())
                    .header("Authorization", "Bearer " + accessToken).get().build();
            JsonNode page;
            try (Response resp = http.newCall(request).execute()) {
                // The body is read inside try-with-resources, so the response is closed on every
                // path. A non-2xx status puts the body text into the exception.
                String body = resp.body() == null ? "" : resp.body().string();
                if (!resp.isSuccessful()) {
                    throw new IOException("Square /v2/payments returned HTTP " + resp.code() + ": " + body);
                }
                page = mapper.readTree(body);
            }
            // A page without a payments field gives a missing node, which iterates as empty.
            for (JsonNode p : page.path("payments")) {
                // Stops adding once the total reaches limit, even if the page holds more entries.
                if (payments.size() >= limit) break;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", p.path("id").asText(""));
                entry.put("status", p.path("status").asText(""));
                // Missing fields give 0 or an empty string rather than failing the whole call.
                entry.put("amount", p.path("amount_money").path("amount").asLong(0L));
                entry.put("currency", p.path("amount_money").path("currency").asText(""));
                payments.add(entry);
            }
            // asText(null) turns a missing cursor into null, which ends the loop, and a blank
            // cursor ends it too.
            cursor = page.path("cursor").asText(null);
        } while (cursor != null && !cursor.isBlank() && payments.size() < limit);
        return Map.of("payments", payments);
    }
}
