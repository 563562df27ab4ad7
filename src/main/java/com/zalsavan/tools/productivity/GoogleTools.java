/*
 * Exposes agent tools for Google Calendar (list, get and create events) and Google Drive (list,
 * read and create files) over their REST APIs. Each tool first checks that the token for its
 * service is present, then checks and defaults its arguments and builds a URL or request. Reads go
 * through getCalendar or getDrive, which attach the matching Bearer token, while the two create
 * tools build their POST requests inline with the token added directly. Every path ends in
 * execute, which returns the raw response body as a string and throws IOException on any non-2xx
 * status. The two tokens, the client and the mapper are fixed at construction and shared by all
 * calls.
 */
package com.zalsavan.tools.productivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.config.EnvLoader;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google productivity tools — Calendar + Drive.
 *
 * <p><b>Auth model:</b> the Google API surface requires OAuth2 access tokens.
 * This class consumes ready-to-use access tokens supplied via environment
 * variables or the explicit constructors:
 *
 * <ul>
 *   <li>{@code GOOGLE_CALENDAR_ACCESS_TOKEN} — token with
 *       {@code calendar.events} scope</li>
 *   <li>{@code GOOGLE_DRIVE_ACCESS_TOKEN} — token with
 *       {@code drive.file} scope</li>
 * </ul>
 *
 * <p>Tokens are taken as given at construction time; this class does not
 * refresh them.
 *
 * <h3>Calendar endpoints</h3>
 * <ul>
 *   <li>{@code GET  /calendar/v3/calendars/{id}/events} — gcal_list_events</li>
 *   <li>{@code GET  /calendar/v3/calendars/{id}/events/{eventId}} — gcal_get_event</li>
 *   <li>{@code POST /calendar/v3/calendars/{id}/events} — gcal_create_event</li>
 * </ul>
 *
 * <h3>Drive endpoints</h3>
 * <ul>
 *   <li>{@code GET  /drive/v3/files} — gdrive_list_files (with optional
 *       query filter)</li>
 *   <li>{@code GET  /drive/v3/files/{fileId}?alt=media} — gdrive_read_file
 *       (returns the raw bytes — best for plain text + JSON files)</li>
 *   <li>{@code POST /upload/drive/v3/files?uploadType=multipart} —
 *       gdrive_create_file</li>
 * </ul>
 */
public class GoogleTools {

    private static final Logger logger = LoggerFactory.getLogger(GoogleTools.class);
    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");
    /**
     * Calendar and Drive have separate roots, and Drive uploads use the distinct upload root in
     * DRIVE_UPLOAD, so gdriveCreateFile does not build its URL from DRIVE_BASE.
     */
    private static final String CALENDAR_BASE = "https://www.googleapis.com/calendar/v3";
    private static final String DRIVE_BASE = "https://www.googleapis.com/drive/v3";
    private static final String DRIVE_UPLOAD = "https://www.googleapis.com/upload/drive/v3";

    /**
     * The same clamp bounds apply to both list tools: 0 or less becomes 10, and anything above 100
     * becomes 100.
     */
    static final int DEFAULT_LIMIT = 10;
    static final int MAX_LIMIT = 100;

    /**
     * The tokens are held separately because each service's requests carry only their own token.
     * Either may be null, and only the tools that need the missing one fail.
     */
    private final String calendarToken;
    private final String driveToken;
    private final OkHttpClient http;
    private final ObjectMapper mapper;

    /** Production: tokens from GOOGLE_CALENDAR_ACCESS_TOKEN + GOOGLE_DRIVE_ACCESS_TOKEN. */
    public GoogleTools() {
        // EnvLoader values pass through unchanged. A missing token is not an error at
        // construction; ensureCalendarToken or ensureDriveToken reports it when a tool runs.
        this(
                EnvLoader.get("GOOGLE_CALENDAR_ACCESS_TOKEN"),
                EnvLoader.get("GOOGLE_DRIVE_ACCESS_TOKEN"),
                defaultClient(),
                new ObjectMapper()
        );
    }

    /** Folk-friendly: explicit Calendar + Drive tokens (one for each scope). */
    public GoogleTools(String calendarToken, String driveToken) {
        this(calendarToken, driveToken, defaultClient(), new ObjectMapper());
    }

    /** Test-friendly: full DI. */
    public GoogleTools(String calendarToken, String driveToken,
                       OkHttpClient http, ObjectMapper mapper) {
        // Tokens are stored without a check, so the explicit constructors also defer missing-token
        // errors to the first tool call that needs them.
        this.calendarToken = calendarToken;
        this.driveToken = driveToken;
        this.http = http;
        this.mapper = mapper;
    }

    /**
     * A connect timeout and a longer read timeout; when either expires, the failure surfaces from
     * execute as an IOException.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(30))
                .build();
    }

    // ── Calendar ────────────────────────────────────────────────────────

    @Tool(
            name = "gcal_list_events",
            description = "List upcoming Calendar events. {calendarId} defaults to "
                    + "\"primary\". Optional {timeMin}/{timeMax} are ISO-8601 timestamps "
                    + "to bound the window (default: now → one week ahead). {maxResults} "
                    + "clamps to [1, 100]. Returns the raw JSON event list. Requires "
                    + "GOOGLE_CALENDAR_ACCESS_TOKEN.",
            keywords = {"calendar", "google", "events", "list", "schedule"},
            idempotent = true
    )
    public String gcalListEvents(
            @ToolParam(description = "Calendar id (default \"primary\")",
                    required = false, defaultValue = "primary") String calendarId,
            @ToolParam(description = "ISO-8601 lower bound (default = now)", required = false,
                    defaultValue = "") String timeMin,
            @ToolParam(description = "ISO-8601 upper bound (default = now + 7 days)",
                    required = false, defaultValue = "") String timeMax,
            @ToolParam(description = "Max events (1..100); 0 → default 10", required = false,
                    defaultValue = "0") int maxResults) throws IOException {
        // The token check comes first, so a missing token throws IllegalStateException before any
        // argument is looked at.
        ensureCalendarToken();
        String cal = (calendarId == null || calendarId.isBlank()) ? "primary" : calendarId.trim();
        // Each default comes from its own now() call using the system zone offset. Caller-supplied
        // bounds are only trimmed, never parsed or checked, before being sent.
        String tMin = (timeMin == null || timeMin.isBlank()) ? OffsetDateTime.now().toString() : timeMin.trim();
        String tMax = (timeMax == null || timeMax.isBlank())
                ? OffsetDateTime.now().plusDays(7).toString() : timeMax.trim();
        // For example, maxResults 0 gives 10, 500 gives 100 and 25 stays 25.
        int n = clampLimit(maxResults);
        // addPathSegment percent-encodes the calendar id, so an id with slashes or spaces stays a
        // single path segment instead of changing the route.
        HttpUrl url = HttpUrl.parse(CALENDAR_BASE + "/calendars").newBuilder()
                .addPathSegment(cal)
                .addPathSegment("events")
                .addQueryParameter("timeMin", tMin)
                .addQueryParameter("timeMax", tMax)
                .addQueryParameter("maxResults", String.valueOf(n))
                .addQueryParameter("singleEvents", "true")
                .addQueryParameter("orderBy", "startTime")
                .build();
        return getCalendar(url, "gcal_list_events");
    }

    @Tool(
            name = "gcal_get_event",
            description = "Fetch a single Calendar event by id. {calendarId} defaults "
                    + "to \"primary\". Returns the raw JSON event object.",
            keywords = {"calendar", "google", "event", "get"},
            idempotent = true
    )
    public String gcalGetEvent(
            @ToolParam(description = "Event id") String eventId,
            @ToolParam(description = "Calendar id (default \"primary\")",
                    required = false, defaultValue = "primary") String calendarId) throws IOException {
        ensureCalendarToken();
        // The event id is checked after the token and is then added with addPathSegment, so it is
        // also encoded as exactly one segment.
        requireNonBlank(eventId, "eventId");
        String cal = (calendarId == null || calendarId.isBlank()) ? "primary" : calendarId.trim();
        return getCalendar(
                HttpUrl.parse(CALENDAR_BASE + "/calendars").newBuilder()
                        .addPathSegment(cal)
                        .addPathSegment("events")
                        .addPathSegment(eventId)
                        .build(),
                "gcal_get_event");
    }

    @Tool(
            name = "gcal_create_event",
            description = "Create a new Calendar event. {start} + {end} are ISO-8601 "
                    + "timestamps (e.g. \"2026-12-31T17:00:00+03:00\"). {calendarId} "
                    + "defaults to \"primary\". Returns the raw JSON of the created "
                    + "event (with assigned id + htmlLink). NOT idempotent — every "
                    + "call creates a new event.",
            keywords = {"calendar", "google", "create", "event", "schedule"},
            idempotent = false
    )
    public String gcalCreateEvent(
            @ToolParam(description = "Event title") String summary,
            @ToolParam(description = "Start time (ISO-8601, e.g. \"2026-12-31T17:00:00+03:00\")")
                    String start,
            @ToolParam(description = "End time (ISO-8601)") String end,
            @ToolParam(description = "Optional description", required = false,
                    defaultValue = "") String description,
            @ToolParam(description = "Optional location", required = false,
                    defaultValue = "") String location,
            @ToolParam(description = "Calendar id (default \"primary\")",
                    required = false, defaultValue = "primary") String calendarId) throws IOException {
        ensureCalendarToken();
        requireNonBlank(summary, "summary");
        requireNonBlank(start, "start");
        requireNonBlank(end, "end");
        String cal = (calendarId == null || calendarId.isBlank()) ? "primary" : calendarId.trim();

        // start and end are sent as nested dateTime objects exactly as given. No timeZone field is
        // added, so the offset inside each string is the only zone information sent.
        ObjectNode body = mapper.createObjectNode();
        body.put("summary", summary);
        body.putObject("start").put("dateTime", start);
        body.putObject("end").put("dateTime", end);
        // Optional fields are left out when blank instead of being sent as empty strings.
        if (description != null && !description.isBlank()) body.put("description", description);
        if (location != null && !location.isBlank()) body.put("location", location);

        // The request is built inline because getCalendar issues only GET requests; the calendar
        // token is attached here directly.
        Request request = new Request.Builder()
                .url(HttpUrl.parse(CALENDAR_BASE + "/calendars").newBuilder()
                        .addPathSegment(cal)
                        .addPathSegment("events")
                        .build())
                .header("Authorization", "Bearer " + calendarToken)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(mapper.writeValueAsString(body), JSON_MEDIA))
                .build();
        return execute(request, "gcal_create_event");
    }

    // ── Drive ───────────────────────────────────────────────────────────

    @Tool(
            name = "gdrive_list_files",
            description = "List Google Drive files (paginated). Optional {query} uses "
                    + "Drive's query syntax (e.g. \"name contains 'report'\", "
                    + "\"mimeType = 'application/pdf'\"). {maxResults} clamps to [1, 100]. "
                    + "Returns the raw JSON file list. Requires GOOGLE_DRIVE_ACCESS_TOKEN.",
            keywords = {"drive", "google", "files", "list", "search"},
            idempotent = true
    )
    public String gdriveListFiles(
            @ToolParam(description = "Optional Drive query (e.g. \"name contains 'foo'\")",
                    required = false, defaultValue = "") String query,
            @ToolParam(description = "Max results (1..100); 0 → default 10", required = false,
                    defaultValue = "0") int maxResults) throws IOException {
        ensureDriveToken();
        // The fields filter lists only the files array, so nextPageToken is not returned and each
        // call yields at most one page of n entries.
        int n = clampLimit(maxResults);
        HttpUrl.Builder b = HttpUrl.parse(DRIVE_BASE + "/files").newBuilder()
                .addQueryParameter("pageSize", String.valueOf(n))
                .addQueryParameter("fields", "files(id,name,mimeType,size,modifiedTime)");
        // The query is passed through verbatim in Drive syntax. HttpUrl percent-encodes it, so
        // quotes and spaces need no escaping by the caller.
        if (query != null && !query.isBlank()) b.addQueryParameter("q", query);
        return getDrive(b.build(), "gdrive_list_files");
    }

    @Tool(
            name = "gdrive_read_file",
            description = "Read the raw content of a Google Drive file by id. Works "
                    + "best for text-like files (Docs / Sheets need the export endpoint "
                    + "instead). Returns the file's bytes as a UTF-8 string.",
            keywords = {"drive", "google", "read", "file", "content"},
            idempotent = true
    )
    public String gdriveReadFile(
            @ToolParam(description = "Drive file id") String fileId) throws IOException {
        ensureDriveToken();
        requireNonBlank(fileId, "fileId");
        // alt=media asks for the file content rather than its metadata. execute decodes the bytes
        // with OkHttp's string(), which uses the response charset and falls back to UTF-8.
        HttpUrl url = HttpUrl.parse(DRIVE_BASE + "/files").newBuilder()
                .addPathSegment(fileId)
                .addQueryParameter("alt", "media")
                .build();
        return getDrive(url, "gdrive_read_file");
    }

    @Tool(
            name = "gdrive_create_file",
            description = "Create a new Drive file with text content. {mimeType} "
                    + "defaults to \"text/plain\". Returns the raw JSON of the created "
                    + "file (with assigned id). NOT idempotent — every call creates a new file.",
            keywords = {"drive", "google", "create", "upload", "file"},
            idempotent = false
    )
    public String gdriveCreateFile(
            @ToolParam(description = "File name") String name,
            @ToolParam(description = "File text content") String content,
            @ToolParam(description = "MIME type (default \"text/plain\")",
                    required = false, defaultValue = "text/plain") String mimeType) throws IOException {
        ensureDriveToken();
        requireNonBlank(name, "name");
        // Null content becomes empty, so the body builder never appends the literal word null.
        if (content == null) content = "";
        // One MIME value feeds both the metadata part and the content part header, so the two
        // always agree.
        String mime = (mimeType == null || mimeType.isBlank()) ? "text/plain" : mimeType.trim();

        // Drive multipart upload: two parts (metadata + content), separated
        // by a boundary made from a fixed tag plus the current nano time.
        String boundary = "zalsavan-boundary-" + System.nanoTime();
        // The metadata part carries the file name and MIME type as JSON and comes first, ahead of
        // the content part.
        ObjectNode metadata = mapper.createObjectNode();
        metadata.put("name", name);
        metadata.put("mimeType", mime);

        // Each part is a delimiter line, a header line, an empty line and then the part body, all
        // ended by CRLF. Content is inserted as given, without any transfer encoding.
        StringBuilder body = new StringBuilder();
        body.append("--").append(boundary).append("\r\n");
        body.append("Content-Type: application/json; charset=UTF-8\r\n\r\n");
        body.append(mapper.writeValueAsString(metadata)).append("\r\n");
        body.append("--").append(boundary).append("\r\n");
        body.append("Content-Type: ").append(mime).append("\r\n\r\n");
        body.append(content).append("\r\n");
        // The trailing two dashes mark this as the closing delimiter under the multipart format.
        body.append("--").append(boundary).append("--");

        // The boundary appears in both the Content-Type header and the RequestBody media type,
        // both built from the same string so they match the delimiters in the body.
        // uploadType=multipart selects the upload mode that accepts metadata and content in one
        // request.
        Request request = new Request.Builder()
                .url(DRIVE_UPLOAD + "/files?uploadType=multipart")
                .header("Authorization", "Bearer " + driveToken)
                .header("Content-Type", "multipart/related; boundary=" + boundary)
                .post(RequestBody.create(body.toString(),
                        MediaType.parse("multipart/related; boundary=" + boundary)))
                .build();
        return execute(request, "gdrive_create_file");
    }

    // ── HTTP plumbing ───────────────────────────────────────────────────

    private String getCalendar(HttpUrl url, String label) throws IOException {
        // Only the calendar token is attached, so this helper suits Calendar URLs only; Drive
        // reads use getDrive.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + calendarToken)
                .get()
                .build();
        return execute(request, label);
    }

    private String getDrive(HttpUrl url, String label) throws IOException {
        // Mirrors getCalendar but attaches the Drive token.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + driveToken)
                .get()
                .build();
        return execute(request, label);
    }

    private String execute(Request request, String label) throws IOException {
        // try-with-resources closes the response, releasing its connection even when the status
        // check throws.
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status check so that Google's error payload can be
            // quoted, cut to 500 characters, in the exception.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // The label is the tool name, so the message identifies which tool's call failed
                // without exposing the URL.
                throw new IOException("google — HTTP "
                        + response.code() + " for " + label + ": " + truncate(body, 500));
            }
            return body;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    static int clampLimit(int requested) {
        // Non-positive requests map to the default instead of 1. For example, -3 gives 10 and 101
        // gives 100.
        if (requested <= 0) return DEFAULT_LIMIT;
        return Math.min(requested, MAX_LIMIT);
    }

    private static void requireNonBlank(String s, String name) {
        // Whitespace-only values count as blank and are rejected with IllegalArgumentException.
        if (s == null || s.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }

    private void ensureCalendarToken() {
        // Called first in each Calendar tool, so a missing or blank token fails with
        // IllegalStateException before any request is built.
        if (calendarToken == null || calendarToken.isBlank()) {
            throw new IllegalStateException(
                    "Missing GOOGLE_CALENDAR_ACCESS_TOKEN — set the env var with "
                            + "an OAuth2 access token (calendar.events scope), or pass "
                            + "it to the explicit constructor.");
        }
    }

    private void ensureDriveToken() {
        // Called first in each Drive tool, with the same rule as the Calendar check but for the
        // Drive token.
        if (driveToken == null || driveToken.isBlank()) {
            throw new IllegalStateException(
                    "Missing GOOGLE_DRIVE_ACCESS_TOKEN — set the env var with "
                            + "an OAuth2 access token (drive.file scope), or pass "
                            + "it to the explicit constructor.");
        }
    }

    private static String truncate(String s, int max) {
        // The ellipsis is added only when text was cut; a 700-character body becomes its first 500
        // characters plus one more.
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
