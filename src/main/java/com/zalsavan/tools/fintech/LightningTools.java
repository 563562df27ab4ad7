package com.zalsavan.tools.fintech;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightning Network payment tools backed by an LND (Lightning Network Daemon) REST node.
 *
 * <p>Ships the LND REST API surface as {@code @Tool} methods: {@code /v1/invoices} (create),
 * {@code /v1/channels/transactions} (pay), {@code /v1/payreq/<bolt11>} (decode).
 * All three authenticate via the hex-encoded LND macaroon, sent in the
 * {@code Grpc-Metadata-macaroon} header.
 *
 * <p><b>Environment variables:</b>
 * <ul>
 *   <li>{@code LIGHTNING_NODE_URL} - LND REST base URL (e.g. {@code https://localhost:8080});
 *       default {@code https://localhost:8080}</li>
 *   <li>{@code LND_MACAROON} - hex-encoded macaroon (admin or invoice-only); generate with
 *       {@code lncli bakemacaroon} or read straight from {@code admin.macaroon}</li>
 * </ul>
 *
 * <p><b>Safety model:</b> {@code lightning_pay_invoice} is the only destructive operation
 * — it irrevocably transmits Bitcoin to the payee. This is flagged in the @Tool
 * description so a model can never silently choose it as an "inspection" call. The other
 * two methods are bounded reads. The pay method is not marked idempotent; the framework's
 * retry layer must NOT re-issue {@code pay}.
 */
public class LightningTools {

    private static final Logger logger = LoggerFactory.getLogger(LightningTools.class);
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json");

    private static final String DEFAULT_NODE_URL = "https://localhost:8080";

    /** Default invoice expiry: 1 hour. */
    static final int DEFAULT_INVOICE_EXPIRY_SECONDS = 3600;
    /** Hard upper bound on invoice expiry: 30 days. */
    static final int MAX_INVOICE_EXPIRY_SECONDS = 30 * 24 * 60 * 60;

    private final String nodeUrl;
    private final String macaroonHex;
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /** Production constructor — reads {@code LIGHTNING_NODE_URL} / {@code LND_MACAROON} from env. */
    public LightningTools() {
        this(
                envOrDefault("LIGHTNING_NODE_URL", DEFAULT_NODE_URL),
                System.getenv("LND_MACAROON"),
                defaultClient(),
                new ObjectMapper()
        );
    }

    /** Explicit-credential constructor — for callers that don't rely on env vars. */
    public LightningTools(String nodeUrl, String macaroonHex) {
        this(nodeUrl, macaroonHex, defaultClient(), new ObjectMapper());
    }

    /** Full-control constructor — allows supplying a custom HTTP client and mapper. */
    public LightningTools(String nodeUrl, String macaroonHex, OkHttpClient http, ObjectMapper mapper) {
        this.nodeUrl = stripTrailingSlash(nodeUrl);
        this.macaroonHex = macaroonHex;
        this.http = http;
        this.mapper = mapper;
    }

    private static String envOrDefault(String key, String fallback) {
        String v = System.getenv(key);
        return (v == null || v.isBlank()) ? fallback : v;
    }

    /** Default client: 5 s connect timeout, 60 s read timeout. */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(60))
                .build();
    }

    // ---------------------------------------------------------------------
    // Tool methods
    // ---------------------------------------------------------------------

    @Tool(
            name = "lightning_create_invoice",
            description = "Create a BOLT11 Lightning invoice on the configured LND node. "
                    + "{amountSats} is the amount in satoshis (1 BTC = 100,000,000 sat; "
                    + "1000 sat ≈ $0.40 USD at $40k/BTC). {expirySeconds} clamps to "
                    + "[1, 30 days]; default 1 hour. Returns {paymentRequest, paymentHash, "
                    + "addIndex, expirySeconds, amountSats, memo}.",
            keywords = {"lightning", "bitcoin", "btc", "invoice", "bolt11", "lnd", "satoshi"},
            idempotent = true
    )
    public Map<String, Object> lightningCreateInvoice(
            @ToolParam(description = "Amount in satoshis (long; 1 sat ≈ 0.00000001 BTC)")
            long amountSats,
            @ToolParam(description = "Free-text memo embedded in the BOLT11 invoice "
                    + "(visible to the payer)", required = false, defaultValue = "")
            String memo,
            @ToolParam(description = "Invoice expiry in seconds (1..2592000, default "
                    + "3600 = 1 hour)", required = false, defaultValue = "3600")
            int expirySeconds) throws IOException {
        if (amountSats <= 0) {
            throw new IllegalArgumentException("amountSats must be a positive integer (satoshis)");
        }
        ensureCredentialsConfigured("lightning_create_invoice");

        int expiry = clampExpiry(expirySeconds);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", amountSats);
        body.put("expiry", expiry);
        if (memo != null && !memo.isBlank()) {
            body.put("memo", memo);
        }

        JsonNode response = post("/v1/invoices", body, "lightning_create_invoice");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("paymentRequest", response.path("payment_request").asText(""));
        out.put("paymentHash", response.path("r_hash").asText(""));
        out.put("addIndex", response.path("add_index").asLong(0L));
        out.put("expirySeconds", expiry);
        out.put("amountSats", amountSats);
        out.put("memo", memo == null ? "" : memo);
        return out;
    }

    @Tool(
            name = "lightning_pay_invoice",
            description = "DESTRUCTIVE: pay a BOLT11 Lightning invoice via the configured "
                    + "LND node. {bolt11} is the invoice string (starts with \"lnbc\" for "
                    + "mainnet, \"lntb\" for testnet, \"lnbcrt\" for regtest). This is a "
                    + "REAL Bitcoin spend; NOT idempotent at LND's side — the framework's "
                    + "retry layer must NOT re-issue this call on transient failures, or "
                    + "the same invoice may be paid twice (LND deduplicates by paymentHash "
                    + "but only within a short window). Returns {paymentHash, status, "
                    + "feeSats, paymentPreimage?}.",
            keywords = {"lightning", "bitcoin", "btc", "pay", "send", "bolt11", "lnd"}
            // Not marked idempotent — see class Javadoc.
    )
    public Map<String, Object> lightningPayInvoice(
            @ToolParam(description = "BOLT11 invoice string (starts with \"lnbc\" / "
                    + "\"lntb\" / \"lnbcrt\")")
            String bolt11) throws IOException {
        requireBolt11(bolt11);
        ensureCredentialsConfigured("lightning_pay_invoice");

        Map<String, Object> body = Map.of("payment_request", bolt11);

        JsonNode response = post("/v1/channels/transactions", body, "lightning_pay_invoice");
        // A non-empty payment_error in the JSON is reported as a FAILED status
        // rather than an exception.
        Map<String, Object> out = new LinkedHashMap<>();
        String error = response.path("payment_error").asText("");
        out.put("paymentHash", response.path("payment_hash").asText(""));
        out.put("status", error.isEmpty() ? "SUCCESS" : "FAILED");
        out.put("feeSats", response.path("payment_route").path("total_fees").asLong(0L));
        if (!error.isEmpty()) {
            out.put("error", error);
        }
        // Surface the preimage when LND returns one.
        String preimage = response.path("payment_preimage").asText("");
        if (!preimage.isEmpty()) {
            out.put("paymentPreimage", preimage);
        }
        return out;
    }

    @Tool(
            name = "lightning_decode_invoice",
            description = "Decode a BOLT11 Lightning invoice WITHOUT paying it. Returns "
                    + "{amountSats, description, paymentHash, expirySeconds, "
                    + "destinationPubkey, network}. Read-only; safe to call on any invoice "
                    + "the user pasted to inspect amount + memo before deciding whether "
                    + "to pay.",
            keywords = {"lightning", "bitcoin", "btc", "decode", "inspect", "bolt11"},
            idempotent = true
    )
    public Map<String, Object> lightningDecodeInvoice(
            @ToolParam(description = "BOLT11 invoice string to decode (no payment is made)")
            String bolt11) throws IOException {
        requireBolt11(bolt11);
        ensureCredentialsConfigured("lightning_decode_invoice");

        JsonNode response = get("/v1/payreq/" + URLEncoder.encode(bolt11, StandardCharsets.UTF_8), "lightning_decode_invoice");
        Map<String, Object> out = new LinkedHashMap<>();
        // Jackson's asLong() accepts num_satoshis both as a JSON string and as a number.
        out.put("amountSats", response.path("num_satoshis").asLong(0L));
        out.put("description", response.path("description").asText(""));
        out.put("paymentHash", response.path("payment_hash").asText(""));
        out.put("expirySeconds", response.path("expiry").asLong(0L));
        out.put("destinationPubkey", response.path("destination").asText(""));
        out.put("network", inferNetwork(bolt11));
        return out;
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /** Validate BOLT11 invoice prefix — accepts mainnet ({@code lnbc}), testnet ({@code lntb}), or regtest ({@code lnbcrt}). */
    private static void requireBolt11(String bolt11) {
        if (bolt11 == null || bolt11.isBlank()) {
            throw new IllegalArgumentException("bolt11 invoice string must not be blank");
        }
        String n = bolt11.toLowerCase(Locale.ROOT);
        if (!(n.startsWith("lnbc") || n.startsWith("lntb") || n.startsWith("lnbcrt"))) {
            throw new IllegalArgumentException(
                    "bolt11 must start with \"lnbc\" (mainnet), \"lntb\" (testnet), or \"lnbcrt\" (regtest); got: "
                    + truncate(bolt11, 30));
        }
    }

    /** Check credentials are configured — both node URL and macaroon must be non-blank. */
    private void ensureCredentialsConfigured(String op) {
        if (nodeUrl == null || nodeUrl.isBlank()) {
            throw new IllegalStateException(
                    "Missing Lightning node URL for '" + op + "' — set LIGHTNING_NODE_URL "
                    + "in the environment, or pass it to the explicit constructor.");
        }
        if (macaroonHex == null || macaroonHex.isBlank()) {
            throw new IllegalStateException(
                    "Missing LND macaroon for '" + op + "' — set LND_MACAROON (hex-encoded "
                    + "macaroon from `lncli bakemacaroon` or admin.macaroon) in the environment.");
        }
    }

    /** Clamp expiry to [1 s, 30 days]. Non-positive corrects to the default. */
    private static int clampExpiry(int seconds) {
        if (seconds <= 0) {
            return DEFAULT_INVOICE_EXPIRY_SECONDS;
        }
        return Math.min(seconds, MAX_INVOICE_EXPIRY_SECONDS);
    }

    /** Coarse BOLT11 network inference from the invoice prefix. Returns "unknown" on unexpected input. */
    private static String inferNetwork(String bolt11) {
        String n = bolt11.toLowerCase(Locale.ROOT);
        if (n.startsWith("lnbcrt")) return "regtest";
        if (n.startsWith("lntb"))   return "testnet";
        if (n.startsWith("lnbc"))   return "mainnet";
        return "unknown";
    }

    // ---------------------------------------------------------------------
    // HTTP helpers
    // ---------------------------------------------------------------------

    private JsonNode get(String path, String op) throws IOException {
        Request request = newRequest(nodeUrl + path).get().build();
        return execute(request, op);
    }

    private JsonNode post(String path, Map<String, Object> body, String op) throws IOException {
        String json = mapper.writeValueAsString(body);
        Request request = newRequest(nodeUrl + path)
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();
        return execute(request, op);
    }

    private Request.Builder newRequest(String url) {
        return new Request.Builder()
                .url(url)
                .header("Grpc-Metadata-macaroon", macaroonHex)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "ZalsaVan/1.0");
    }

    private JsonNode execute(Request request, String op) throws IOException {
        try (Response response = http.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(op + " — LND HTTP " + response.code() + ": "
                        + truncate(body, 500));
            }
            return mapper.readTree(body);
        }
    }

    // ---------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------

    private static String stripTrailingSlash(String url) {
        if (url == null) return null;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
