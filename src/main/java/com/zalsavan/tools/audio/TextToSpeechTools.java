/*
 * Turns text into MP3 speech by calling one of three hosted text-to-speech HTTP APIs, and returns
 * the audio inside a JSON string. Each public tool method runs the same pipeline. It checks the
 * text, resolves voice and model against defaults and a fixed model set, and reads that provider's
 * API key from the environment. It then POSTs a JSON body synchronously through the shared OkHttp
 * client. A non-2xx reply becomes an IOException; otherwise the bytes are wrapped as a base64 data
 * URI. The static helpers hold that shared logic, and the only per-instance state is the three
 * base URLs and the HTTP client, all fixed at construction.
 */
package com.zalsavan.tools.audio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.config.EnvLoader;

import java.io.IOException;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud text-to-speech tools. Three providers, each one gated on its own API
 * key. Uses raw HTTP with synchronous responses.
 *
 * <ul>
 *   <li>{@link #elevenlabsTts} \u2014 ElevenLabs. Default voice is "Rachel";
 *       pass another voice ID to change character.</li>
 *   <li>{@link #cartesiaTts} \u2014 Cartesia Sonic-2, suited to realtime use.</li>
 *   <li>{@link #deepgramTts} \u2014 Deepgram Aura. Picks the voice + model in one
 *       identifier (e.g. {@code aura-asteria-en}).</li>
 * </ul>
 *
 * <p>All three return a data URI of {@code audio/mpeg} so the resulting string
 * can be passed straight to a browser {@code <audio>} tag, embedded into an
 * attachment, or written to disk by the caller. The data URI is
 * self-contained; no temp-file path is handed back.
 *
 * <p>Tools throw on missing keys, provider errors and empty responses, with a
 * readable message (e.g. "cartesia returned HTTP 401: invalid api key")
 * instead of raw bytes.
 */
public class TextToSpeechTools {

    private static final Logger logger = LoggerFactory.getLogger(TextToSpeechTools.class);

    /**
     * One shared mapper builds every request body, parses provider error bodies and serialises
     * every result.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Applies only to reading the response, so a slow synthesis of long text has up to 60 seconds
     * between received bytes before the call fails with an IOException.
     */
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(60);

    /** Ceiling on input length so the LLM gets a clean error rather than a
     *  provider-side failure. */
    static final int MAX_TTS_CHARS = 2000;

    private static final String ELEVENLABS_BASE_URL = "https://api.elevenlabs.io/v1";
    private static final String CARTESIA_BASE_URL   = "https://api.cartesia.ai";
    private static final String DEEPGRAM_BASE_URL   = "https://api.deepgram.com/v1";

    private final String elevenlabsBaseUrl;
    private final String cartesiaBaseUrl;
    private final String deepgramBaseUrl;
    private final OkHttpClient http;

    /**
     * Production entry point: points at the real provider hosts and builds a client with the
     * 60-second read timeout; the other OkHttp timeouts stay at the library defaults.
     */
    public TextToSpeechTools() {
        this(ELEVENLABS_BASE_URL, CARTESIA_BASE_URL, DEEPGRAM_BASE_URL,
                new OkHttpClient.Builder().readTimeout(READ_TIMEOUT).build());
    }

    /**
     * Package-private so a caller in the same package can redirect all three providers to other
     * base URLs and supply its own client. Paths such as /text-to-speech/ are appended to these
     * values, so they must not end in a slash.
     */
    TextToSpeechTools(String elevenlabsBaseUrl, String cartesiaBaseUrl, String deepgramBaseUrl, OkHttpClient http) {
        this.elevenlabsBaseUrl = elevenlabsBaseUrl;
        this.cartesiaBaseUrl = cartesiaBaseUrl;
        this.deepgramBaseUrl = deepgramBaseUrl;
        this.http = http;
    }

    // --- ElevenLabs --------------------------------------------------------

    private static final Set<String> ELEVENLABS_MODELS = Set.of(
            "eleven_multilingual_v2",
            "eleven_monolingual_v1",
            "eleven_turbo_v2_5",
            "eleven_flash_v2_5");
    /**
     * The same constant feeds both the annotation default and the orDefault fallback, so the
     * advertised default and the one actually used cannot drift apart.
     */
    private static final String ELEVENLABS_DEFAULT_VOICE = "21m00Tcm4TlvDq8ikWAM"; // "Rachel"

    @Tool(name = "elevenlabs_tts",
            description = "Synthesize speech from {text} using ElevenLabs. Returns a JSON object with an `audio_uri` field \u2014 a `data:audio/mpeg;base64,\u2026` data URI ready for playback or attachment. {voiceId} accepts any ElevenLabs voice ID (default Rachel `21m00Tcm4TlvDq8ikWAM`). {model} controls quality/latency: `eleven_multilingual_v2` (best, default), `eleven_turbo_v2_5` (fast, cheaper), `eleven_flash_v2_5` (fastest). Max input 2000 chars. Requires ELEVENLABS_API_KEY.")
    public String elevenlabsTts(
            @ToolParam(description = "Text to synthesize (max 2000 chars)") String text,
            @ToolParam(description = "ElevenLabs voice ID; default Rachel `21m00Tcm4TlvDq8ikWAM`", defaultValue = ELEVENLABS_DEFAULT_VOICE, required = false) String voiceId,
            @ToolParam(description = "Model \u2014 `eleven_multilingual_v2` (best, default), `eleven_monolingual_v1`, `eleven_turbo_v2_5`, `eleven_flash_v2_5`", defaultValue = "eleven_multilingual_v2", required = false) String model) throws IOException {
        // Input is checked before the key lookup, so bad text is reported even when no API key is
        // configured.
        requireNonBlankAndShortEnough(text);
        String resolvedVoice = orDefault(voiceId, ELEVENLABS_DEFAULT_VOICE);
        String resolvedModel = orDefault(model, "eleven_multilingual_v2");
        // An unknown model is rejected locally with the allowed set in the message, instead of
        // becoming an HTTP error from the provider.
        if (!ELEVENLABS_MODELS.contains(resolvedModel)) {
            throw new IllegalArgumentException("model must be one of " + ELEVENLABS_MODELS + "; got: " + resolvedModel);
        }
        String apiKey = requireEnv("ELEVENLABS_API_KEY", "ElevenLabs");

        ObjectNode body = JSON.createObjectNode();
        body.put("text", text);
        body.put("model_id", resolvedModel);

        // The voice ID goes into the URL path and the model into the JSON body; the Accept header
        // asks for MP3, which matches the audio/mpeg data URI built later.
        Request req = new Request.Builder()
                .url(elevenlabsBaseUrl + "/text-to-speech/" + resolvedVoice)
                .header("xi-api-key", apiKey)
                .header("Content-Type", "application/json")
                .header("Accept", "audio/mpeg")
                .post(RequestBody.create(JSON.writeValueAsBytes(body), JSON_MEDIA_TYPE))
                .build();

        // Try-with-resources closes the response on every path, including after the error body has
        // been read and the mapped exception thrown.
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                // The error body is read before the response closes; a missing body becomes an
                // empty string, so mapProviderError never receives null from here.
                String errBody = resp.body() != null ? resp.body().string() : "";
                throw mapProviderError("elevenlabs", resp.code(), errBody);
            }
            byte[] audioBytes = readAllBytes(resp.body(), "elevenlabs");
            return jsonResult("elevenlabs", resolvedModel, audioBytes);
        }
    }

    // --- Cartesia ----------------------------------------------------------

    private static final Set<String> CARTESIA_MODELS = Set.of(
            "sonic-2",
            "sonic-english",
            "sonic-multilingual");
    /**
     * Used both as the annotation default and as the orDefault fallback.
     */
    private static final String CARTESIA_DEFAULT_VOICE = "a0e99841-438c-4a64-b679-ae501e7d6091";

    @Tool(name = "cartesia_tts",
            description = "Synthesize speech from {text} using Cartesia Sonic-2 \u2014 the latency leader (~75ms TTFB), good when you need realtime/streaming-feeling responses. Returns a JSON object with an `audio_uri` field (data:audio/mpeg;base64,\u2026). {voiceId} accepts any Cartesia voice ID. {model} is `sonic-2` (default), `sonic-english`, or `sonic-multilingual`. Max input 2000 chars. Requires CARTESIA_API_KEY.")
    public String cartesiaTts(
            @ToolParam(description = "Text to synthesize (max 2000 chars)") String text,
            @ToolParam(description = "Cartesia voice ID; pick one from cartesia.ai/voices", defaultValue = CARTESIA_DEFAULT_VOICE, required = false) String voiceId,
            @ToolParam(description = "Model \u2014 `sonic-2` (latest), `sonic-english`, `sonic-multilingual`", defaultValue = "sonic-2", required = false) String model) throws IOException {
        requireNonBlankAndShortEnough(text);
        String resolvedVoice = orDefault(voiceId, CARTESIA_DEFAULT_VOICE);
        String resolvedModel = orDefault(model, "sonic-2");
        if (!CARTESIA_MODELS.contains(resolvedModel)) {
            throw new IllegalArgumentException("model must be one of " + CARTESIA_MODELS + "; got: " + resolvedModel);
        }
        String apiKey = requireEnv("CARTESIA_API_KEY", "Cartesia");

        // This provider takes the voice as a nested object whose mode says the value is an ID.
        ObjectNode voiceNode = JSON.createObjectNode();
        voiceNode.put("mode", "id");
        voiceNode.put("id", resolvedVoice);

        // MP3 output so the bytes match the audio/mpeg data URI returned.
        ObjectNode outputFormat = JSON.createObjectNode();
        outputFormat.put("container", "mp3");
        // The sample rate is in Hz and the bit rate in bits per second, here 44.1 kHz at 128
        // kbit/s.
        outputFormat.put("sample_rate", 44100);
        outputFormat.put("bit_rate", 128000);

        ObjectNode body = JSON.createObjectNode();
        body.put("model_id", resolvedModel);
        body.set("voice", voiceNode);
        body.put("transcript", text);
        body.set("output_format", outputFormat);

        // Authentication uses a custom header, and a fixed API version header pins the request
        // format this body follows.
        Request req = new Request.Builder()
                .url(cartesiaBaseUrl + "/tts/bytes")
                .header("X-API-Key", apiKey)
                .header("Cartesia-Version", "2024-06-30")
                .header("Content-Type", "application/json")
                .header("Accept", "application/octet-stream")
                .post(RequestBody.create(JSON.writeValueAsBytes(body), JSON_MEDIA_TYPE))
                .build();

        // Same error and body handling as the ElevenLabs call, with a different provider label in
        // messages.
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                String errBody = resp.body() != null ? resp.body().string() : "";
                throw mapProviderError("cartesia", resp.code(), errBody);
            }
            byte[] audioBytes = readAllBytes(resp.body(), "cartesia");
            return jsonResult("cartesia", resolvedModel, audioBytes);
        }
    }

    // --- Deepgram Aura -----------------------------------------------------

    private static final Set<String> DEEPGRAM_TTS_MODELS = Set.of(
            // Each entry names a specific voice, so `model` is also the voice
            // selector for this provider.
            "aura-asteria-en", "aura-luna-en", "aura-stella-en", "aura-athena-en",
            "aura-hera-en", "aura-orion-en", "aura-arcas-en", "aura-perseus-en",
            "aura-angus-en", "aura-orpheus-en", "aura-helios-en", "aura-zeus-en");

    @Tool(name = "deepgram_tts",
            description = "Synthesize speech from {text} using Deepgram Aura \u2014 the cheapest of the non-OpenAI options (~$0.015/1k chars). Returns a JSON object with an `audio_uri` field (data:audio/mpeg;base64,\u2026). {model} picks the voice directly: `aura-asteria-en` (default, female), `aura-luna-en`, `aura-orion-en` (male), etc. Max input 2000 chars. Requires DEEPGRAM_API_KEY.")
    public String deepgramTts(
            @ToolParam(description = "Text to synthesize (max 2000 chars)") String text,
            @ToolParam(description = "Deepgram Aura voice/model \u2014 e.g. `aura-asteria-en` (default), `aura-luna-en`, `aura-stella-en`, `aura-orion-en`", defaultValue = "aura-asteria-en", required = false) String model) throws IOException {
        requireNonBlankAndShortEnough(text);
        // The model name doubles as the voice, so this tool takes no separate voiceId parameter.
        String resolvedModel = orDefault(model, "aura-asteria-en");
        if (!DEEPGRAM_TTS_MODELS.contains(resolvedModel)) {
            throw new IllegalArgumentException("model must be one of " + DEEPGRAM_TTS_MODELS + "; got: " + resolvedModel);
        }
        // The label passed here only changes the wording of the missing-key message.
        String apiKey = requireEnv("DEEPGRAM_API_KEY", "Deepgram TTS");

        ObjectNode body = JSON.createObjectNode();
        body.put("text", text);

        // The model goes into the query string unescaped; only names from DEEPGRAM_TTS_MODELS get
        // this far, and they contain just letters and hyphens.
        Request req = new Request.Builder()
                .url(deepgramBaseUrl + "/speak?model=" + resolvedModel + "&encoding=mp3")
                .header("Authorization", "Token " + apiKey)
                .header("Content-Type", "application/json")
                .header("Accept", "audio/mp3")
                .post(RequestBody.create(JSON.writeValueAsBytes(body), JSON_MEDIA_TYPE))
                .build();

        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                String errBody = resp.body() != null ? resp.body().string() : "";
                throw mapProviderError("deepgram", resp.code(), errBody);
            }
            byte[] audioBytes = readAllBytes(resp.body(), "deepgram");
            return jsonResult("deepgram", resolvedModel, audioBytes);
        }
    }

    // --- Helpers -----------------------------------------------------------

    private static void requireNonBlankAndShortEnough(String text) {
        // Null, empty and whitespace-only text are all refused; blankness is tested before length.
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text must not be blank");
        }
        // Length counts UTF-16 code units, so exactly 2000 passes and 2001 fails, and characters
        // outside the Basic Multilingual Plane count twice.
        if (text.length() > MAX_TTS_CHARS) {
            throw new IllegalArgumentException("text too long (" + text.length()
                    + " chars). Max " + MAX_TTS_CHARS + " \u2014 split the input or use a streaming-capable provider.");
        }
    }

    /**
     * Null or blank falls back unchanged; anything else is trimmed, so " sonic-2 " resolves to
     * "sonic-2" and then passes the model-set check.
     */
    private static String orDefault(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value.trim();
    }

    private static String requireEnv(String name, String providerLabel) {
        // A blank value is treated the same as an unset one, so a key set to spaces still raises
        // IllegalStateException.
        String value = EnvLoader.get(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(providerLabel + " requires the " + name
                    + " environment variable; export it (or add to .env) before invoking this tool.");
        }
        return value;
    }

    private static byte[] readAllBytes(ResponseBody body, String provider) throws IOException {
        if (body == null) {
            throw new IOException(provider + " returned no response body");
        }
        // Buffers the whole body in memory, which fits here because input is capped at 2000
        // characters.
        byte[] bytes = body.bytes();
        // A 2xx reply with zero bytes is still treated as a failure, so callers never get a data
        // URI with no audio.
        if (bytes.length == 0) {
            throw new IOException(provider + " returned empty audio body");
        }
        return bytes;
    }

    /**
     * Builds an object with provider, model, audio_uri and audio_bytes. For example, 3 audio bytes
     * encode to 4 base64 characters, giving audio_uri of the data:audio/mpeg;base64, prefix plus
     * those 4 characters, with audio_bytes 3 counting the raw bytes.
     */
    private static String jsonResult(String provider, String model, byte[] audioBytes) throws IOException {
        // The basic encoder is used, so the base64 has no line breaks and the URI can be used as
        // one string.
        String b64 = Base64.getEncoder().encodeToString(audioBytes);
        String dataUri = "data:audio/mpeg;base64," + b64;
        ObjectNode out = JSON.createObjectNode();
        out.put("provider", provider);
        out.put("model", model);
        out.put("audio_uri", dataUri);
        out.put("audio_bytes", audioBytes.length);
        return JSON.writeValueAsString(out);
    }

    /** Surfaces the upstream error message when present, falling back to the
     *  raw body so the agent still has enough context to react. */
    private static IOException mapProviderError(String provider, int httpCode, String body) {
        // The raw body is the fallback message whenever parsing fails or no known field holds
        // text.
        String message = (body == null) ? "" : body;
        try {
            // A non-JSON body such as "Bad Gateway" makes readTree throw a parse exception, which
            // is an IOException. The catch below then keeps the raw text, giving "elevenlabs
            // returned HTTP 502: Bad Gateway".
            JsonNode root = JSON.readTree(body);
            // Try the common error shapes in turn: {detail: {message: …}}, {detail: …}, {message: …}
            String inner = root.path("detail").path("message").asText(null);
            // The isEmpty checks mean a shape that yields an empty string does not stop the
            // search; it falls through to the next shape.
            if (inner == null || inner.isEmpty()) inner = root.path("detail").asText(null);
            if (inner == null || inner.isEmpty()) inner = root.path("message").asText(null);
            // ...then {error: …} or {error_message: …}
            if (inner == null || inner.isEmpty()) inner = root.path("error").asText(null);
            if (inner == null || inner.isEmpty()) inner = root.path("error_message").asText(null);
            // For example, a 401 with {"detail":{"message":"invalid api key"}} gives "cartesia
            // returned HTTP 401: invalid api key".
            if (inner != null && !inner.isEmpty()) {
                message = inner;
            }
        } catch (IOException ignored) {
            // Body wasn't JSON \u2014 keep raw.
        }
        // The exception is returned rather than thrown, so callers write throw
        // mapProviderError(...) and the compiler sees the branch end.
        return new IOException(provider + " returned HTTP " + httpCode + ": " + message);
    }

    @SuppressWarnings("unused")
    private static String normaliseLocale(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
