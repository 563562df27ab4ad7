/*
 * Provides tool methods that post to Slack and Discord webhooks and send or look up Twilio SMS
 * messages over HTTP. A MessagingTools instance holds endpoints and credentials taken from a
 * Builder or from environment variables, plus one shared OkHttpClient and ObjectMapper. Each tool
 * method first checks its arguments, then checks that the configuration it needs is present, then
 * builds and runs one request. Nothing is checked when the instance is built, so a missing setting
 * only fails the tools that need it, and only when they are called. Non-2xx replies become
 * IOExceptions that carry the status code and the reply text.
 */
package com.zalsavan.tools.communication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pluggable {@link Tool @Tool} methods for posting to Slack, Discord, and sending SMS via Twilio.
 * Endpoints and credentials come from a {@link Builder}; the no-argument constructor reads them from the
 * <code>SLACK_WEBHOOK_URL</code>, <code>DISCORD_WEBHOOK_URL</code>, <code>TWILIO_ACCOUNT_SID</code>,
 * <code>TWILIO_AUTH_TOKEN</code>, and <code>TWILIO_FROM</code> env vars.
 *
 * <p>The posting and sending tools are described as DESTRUCTIVE: posting a message to a team
 * channel or sending an SMS cannot be undone. {@code slack_post} and {@code discord_post} accept an
 * optional <code>channel</code> / <code>username</code> override; blank values fall
 * back to the webhook's configured default.
 */
public class MessagingTools {

    private static final Logger logger = LoggerFactory.getLogger(MessagingTools.class);

    /**
     * Content type for the JSON bodies sent to both the Slack and the Discord webhooks.
     */
    private static final MediaType JSON_MEDIA = MediaType.parse("application/json");
    /**
     * The account SID is appended to this prefix, followed by either "/Messages.json" to send or
     * "/Messages/<sid>.json" to look up one message.
     */
    private static final String TWILIO_BASE = "https://api.twilio.com/2010-04-01/Accounts/";
    /**
     * Checked before any credential check, so a 1601-character body is rejected even on an
     * instance with no Twilio settings.
     */
    private static final int SMS_MAX_BODY = 1600;

    /**
     * These five settings may be null or blank; each tool method checks the ones it uses at call
     * time.
     */
    private final String slackWebhookUrl;
    private final String discordWebhookUrl;
    private final String twilioAccountSid;
    private final String twilioAuthToken;
    private final String twilioDefaultFrom;
    /**
     * Shared by every tool call; the Builder supplies either its default client or one passed to
     * http(...).
     */
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /**
     * An unset environment variable arrives as null, so construction still succeeds and the gap
     * surfaces as an IllegalStateException when a tool that needs it is called.
     */
    public MessagingTools() {
        this(new Builder()
                .slack(System.getenv("SLACK_WEBHOOK_URL"))
                .discord(System.getenv("DISCORD_WEBHOOK_URL"))
                .twilio(System.getenv("TWILIO_ACCOUNT_SID"),
                        System.getenv("TWILIO_AUTH_TOKEN"),
                        System.getenv("TWILIO_FROM")));
    }

    /**
     * Copies the builder's values when build() runs, so builder calls made after build() do not
     * change this instance.
     */
    private MessagingTools(Builder b) {
        this.slackWebhookUrl = b.slackWebhookUrl;
        this.discordWebhookUrl = b.discordWebhookUrl;
        this.twilioAccountSid = b.twilioAccountSid;
        this.twilioAuthToken = b.twilioAuthToken;
        this.twilioDefaultFrom = b.twilioDefaultFrom;
        this.http = b.http;
        this.mapper = b.mapper;
    }

    /**
     * Every setting starts as null except the HTTP client and mapper, which receive defaults that
     * http(...) can replace.
     */
    public static final class Builder {
        private String slackWebhookUrl;
        private String discordWebhookUrl;
        private String twilioAccountSid;
        private String twilioAuthToken;
        private String twilioDefaultFrom;
        /**
         * Evaluated once per Builder, so each Builder gets its own client unless http(...) swaps
         * it out.
         */
        private OkHttpClient http = defaultClient();
        private ObjectMapper mapper = new ObjectMapper();

        public Builder slack(String webhookUrl) {
            this.slackWebhookUrl = webhookUrl;
            return this;
        }

        public Builder discord(String webhookUrl) {
            this.discordWebhookUrl = webhookUrl;
            return this;
        }

        /**
         * The three Twilio values are set together; the default sender may be left null if every
         * SMS call passes its own from number.
         */
        public Builder twilio(String accountSid, String authToken, String defaultFrom) {
            this.twilioAccountSid = accountSid;
            this.twilioAuthToken = authToken;
            this.twilioDefaultFrom = defaultFrom;
            return this;
        }

        /**
         * Replaces the client and the mapper together; both are then used for every request and
         * every JSON encode or decode.
         */
        public Builder http(OkHttpClient http, ObjectMapper mapper) {
            this.http = http;
            this.mapper = mapper;
            return this;
        }

        public MessagingTools build() {
            return new MessagingTools(this);
        }
    }

    /**
     * A connect timeout of 5 seconds and a read timeout of 15 seconds bound how long a single tool
     * call can block.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(15))
                .build();
    }

    @Tool(name = "slack_post",
          description = "DESTRUCTIVE: post a message to a Slack channel via the configured incoming webhook URL. "
                  + "Optional {channel} overrides the webhook's default channel (e.g. \"#releases\", \"@username\"). "
                  + "Requires SLACK_WEBHOOK_URL.",
          keywords = {"slack", "post", "message", "channel", "notification"})
    public String slackPost(
            @ToolParam(description = "Message text — supports Slack markdown (mrkdwn)") String text,
            @ToolParam(description = "Channel override (e.g. \"#general\", \"@user\"); blank uses the webhook default",
                       required = false, defaultValue = "") String channel) throws IOException {
        // Arguments are validated before configuration, so a blank text raises
        // IllegalArgumentException even when no webhook is set.
        requireNonBlank(text, "text");
        ensureConfigured(slackWebhookUrl, "slack_post", "SLACK_WEBHOOK_URL");

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("text", text);
        // A null or blank channel leaves the key out of the JSON entirely, which lets the webhook
        // use its own default channel.
        if (channel != null && !channel.isBlank()) {
            payload.put("channel", channel);
        }
        // LinkedHashMap keeps the key order, so the JSON comes out as text first and then channel,
        // e.g. {"text":"hi","channel":"#general"}.
        String json = mapper.writeValueAsString(payload);

        Request req = new Request.Builder()
                .url(slackWebhookUrl)
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();
        // try-with-resources closes the response on both paths; on failure the reply body is used
        // if present, otherwise the HTTP status message.
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                String err = resp.body() != null ? resp.body().string() : resp.message();
                throw new IOException("slack_post — Slack HTTP " + resp.code() + ": " + err);
            }
        }
        logger.info("slack_post: sent {} chars to channel={}", text.length(),
                channel == null ? "(default)" : channel);
        // On success the reply body is never read; the caller only gets this fixed confirmation.
        return "Slack message sent.";
    }

    @Tool(name = "discord_post",
          description = "DESTRUCTIVE: post a message to a Discord channel via the configured webhook URL. "
                  + "Optional {username} and {avatarUrl} override the webhook's defaults; {tts} enables "
                  + "Discord text-to-speech (defaults to false). Requires DISCORD_WEBHOOK_URL.",
          keywords = {"discord", "post", "message", "webhook", "notification"})
    public String discordPost(
            @ToolParam(description = "Message content (1..2000 chars; Discord limit)") String content,
            @ToolParam(description = "Override the webhook's default username; blank uses default",
                       required = false, defaultValue = "") String username,
            @ToolParam(description = "Override the webhook's default avatar URL; blank uses default",
                       required = false, defaultValue = "") String avatarUrl,
            @ToolParam(description = "Send as Discord text-to-speech message (default false)",
                       required = false, defaultValue = "false") boolean tts) throws IOException {
        requireNonBlank(content, "content");
        // Exactly 2000 characters is allowed and 2001 is rejected; length() counts UTF-16 code
        // units, so some emoji count as two.
        if (content.length() > 2000) {
            throw new IllegalArgumentException(
                    "content too long (" + content.length() + " chars). Discord max is 2000.");
        }
        ensureConfigured(discordWebhookUrl, "discord_post", "DISCORD_WEBHOOK_URL");

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("content", content);
        if (username != null && !username.isBlank()) payload.put("username", username);
        if (avatarUrl != null && !avatarUrl.isBlank()) payload.put("avatar_url", avatarUrl);
        // Unlike username and avatar_url, tts is always sent, so false is written explicitly when
        // the caller does not set it.
        payload.put("tts", tts);
        String json = mapper.writeValueAsString(payload);

        Request req = new Request.Builder()
                .url(discordWebhookUrl)
                .post(RequestBody.create(json, JSON_MEDIA))
                .build();
        // Same error handling as slack_post: any non-2xx status becomes an IOException that
        // carries the code and the reply text.
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                String err = resp.body() != null ? resp.body().string() : resp.message();
                throw new IOException("discord_post — Discord HTTP " + resp.code() + ": " + err);
            }
        }
        logger.info("discord_post: sent {} chars (tts={})", content.length(), tts);
        return "Discord message sent.";
    }

    @Tool(name = "twilio_sms_send",
          description = "DESTRUCTIVE: send an SMS via the Twilio REST API. {to} is the recipient phone number "
                  + "in E.164 format (e.g. \"+15551234567\"). Optional {from} overrides the configured "
                  + "TWILIO_FROM number. Body is capped at 1600 characters (Twilio's concatenated-SMS limit). "
                  + "Returns the Twilio message SID for follow-up via twilio_sms_status. "
                  + "Requires TWILIO_ACCOUNT_SID + TWILIO_AUTH_TOKEN + TWILIO_FROM.",
          keywords = {"twilio", "sms", "send", "message", "phone"})
    public Map<String, Object> twilioSmsSend(
            @ToolParam(description = "Recipient phone number in E.164 format (e.g. \"+15551234567\")") String to,
            @ToolParam(description = "SMS body (1..1600 chars)") String body,
            @ToolParam(description = "Override sender phone number (E.164); blank uses configured TWILIO_FROM",
                       required = false, defaultValue = "") String from) throws IOException {
        requireNonBlank(to, "to");
        requireNonBlank(body, "body");
        if (body.length() > SMS_MAX_BODY) {
            throw new IllegalArgumentException(
                    "body too long (" + body.length() + " chars). Max " + SMS_MAX_BODY + ".");
        }
        // Only the account SID and auth token are checked here; the sender number is resolved
        // separately because twilio_sms_status does not need one.
        ensureTwilioCredentialsConfigured("twilio_sms_send");
        // A non-blank argument wins; otherwise the configured default is used, so from="" with
        // TWILIO_FROM set sends from TWILIO_FROM.
        String fromNumber = (from != null && !from.isBlank()) ? from : twilioDefaultFrom;
        if (fromNumber == null || fromNumber.isBlank()) {
            throw new IllegalStateException(
                    "Missing 'from' number for 'twilio_sms_send' — pass {from} as an argument or "
                    + "set TWILIO_FROM in the environment.");
        }

        // Twilio's Messages endpoint takes form-encoded fields, not JSON, under the names To, From
        // and Body.
        FormBody form = new FormBody.Builder()
                .add("To", to)
                .add("From", fromNumber)
                .add("Body", body)
                .build();

        // The account SID appears both in the URL path and as the Basic-auth user name, with the
        // auth token as the password.
        Request req = new Request.Builder()
                .url(TWILIO_BASE + twilioAccountSid + "/Messages.json")
                .header("Authorization", Credentials.basic(twilioAccountSid, twilioAuthToken))
                .post(form)
                .build();
        try (Response resp = http.newCall(req).execute()) {
            // The body is read into a string once, before the status check, because it serves both
            // as the error text and as the JSON to parse.
            String respBody = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("twilio_sms_send — Twilio HTTP " + resp.code() + ": " + respBody);
            }
            // Twilio returns JSON including message SID, status, etc. Surface the essentials.
            JsonNode root = mapper.readTree(respBody);
            Map<String, Object> result = new LinkedHashMap<>();
            // When a field is missing from the reply, the fallbacks are an empty sid, the
            // requested recipient and sender, and "queued" as the status.
            result.put("sid", root.path("sid").asText(""));
            result.put("to", root.path("to").asText(to));
            result.put("from", root.path("from").asText(fromNumber));
            result.put("status", root.path("status").asText("queued"));
            logger.info("twilio_sms_send: sid={} to={}", result.get("sid"), to);
            return result;
        }
    }

    @Tool(name = "twilio_sms_status",
          description = "Fetch the delivery status of a Twilio SMS by message SID (returned from twilio_sms_send). "
                  + "Returns {sid, to, from, status, errorCode?, errorMessage?} where status is one of "
                  + "queued / sending / sent / failed / delivered / undelivered. Read-only.",
          keywords = {"twilio", "sms", "status", "delivery"},
          idempotent = true)
    public Map<String, Object> twilioSmsStatus(
            @ToolParam(description = "Twilio message SID returned by twilio_sms_send (starts with \"SM\")")
            String messageSid) throws IOException {
        requireNonBlank(messageSid, "messageSid");
        ensureTwilioCredentialsConfigured("twilio_sms_status");

        // The message SID is appended to the URL path as given; the account credentials are the
        // same ones used for sending.
        Request req = new Request.Builder()
                .url(TWILIO_BASE + twilioAccountSid + "/Messages/" + messageSid + ".json")
                .header("Authorization", Credentials.basic(twilioAccountSid, twilioAuthToken))
                .get()
                .build();
        try (Response resp = http.newCall(req).execute()) {
            String respBody = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("twilio_sms_status — Twilio HTTP " + resp.code() + ": " + respBody);
            }
            JsonNode root = mapper.readTree(respBody);
            Map<String, Object> result = new LinkedHashMap<>();
            // When the reply has no sid field, the SID the caller asked about is used instead.
            result.put("sid", root.path("sid").asText(messageSid));
            result.put("to", root.path("to").asText(""));
            result.put("from", root.path("from").asText(""));
            result.put("status", root.path("status").asText(""));
            // An explicit JSON null gives an empty string, and so does a missing field, because
            // asText() on a missing node returns "". A numeric code such as 30003 becomes the
            // string "30003".
            String errCode = root.path("error_code").isNull() ? "" : root.path("error_code").asText();
            String errMsg = root.path("error_message").isNull() ? "" : root.path("error_message").asText();
            // The error keys appear in the result only when non-empty, so a message that succeeded
            // returns just sid, to, from and status.
            if (!errCode.isEmpty()) result.put("errorCode", errCode);
            if (!errMsg.isEmpty()) result.put("errorMessage", errMsg);
            return result;
        }
    }

    /**
     * Rejects null, empty and whitespace-only values with IllegalArgumentException, marking them
     * as bad caller input rather than bad configuration.
     */
    private static void requireNonBlank(String v, String name) {
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }

    /**
     * Throws IllegalStateException so that a missing setting can be told apart from a bad
     * argument; the message names the environment variable to set.
     */
    private static void ensureConfigured(String value, String op, String envVar) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(
                    "Missing " + envVar + " for '" + op + "' — set the " + envVar
                            + " environment variable, or build MessagingTools via the Builder.");
        }
    }

    /**
     * Checks the SID before the token, so when both are missing only the SID is reported.
     */
    private void ensureTwilioCredentialsConfigured(String op) {
        if (twilioAccountSid == null || twilioAccountSid.isBlank()) {
            throw new IllegalStateException(
                    "Missing TWILIO_ACCOUNT_SID for '" + op
                            + "' — set TWILIO_ACCOUNT_SID in the environment, or pass it to Builder.twilio(...).");
        }
        if (twilioAuthToken == null || twilioAuthToken.isBlank()) {
            throw new IllegalStateException(
                    "Missing TWILIO_AUTH_TOKEN for '" + op
                            + "' — set TWILIO_AUTH_TOKEN in the environment.");
        }
    }
}
