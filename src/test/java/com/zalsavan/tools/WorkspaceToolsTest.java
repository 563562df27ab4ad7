/*
 * Creates records through each tool and then lists, reads or uses them, checking results as JSON
 * text or as Map objects. The services keep state between calls, so names, calendar ids and memory
 * keys carry the RUN suffix, and assertions are scoped or filtered by it. Each test ends with its
 * error paths: IOException with the tool or service and its HTTP status for refused requests, and
 * IllegalStateException naming the missing setting for tool objects built without keys.
 */
package com.zalsavan.tools;

import static com.zalsavan.tools.ToolsMainTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.tools.code.E2BSandboxTools;
import com.zalsavan.tools.communication.MessagingTools;
import com.zalsavan.tools.fintech.LightningTools;
import com.zalsavan.tools.productivity.GoogleTools;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The Google, messaging, speech, E2B, Lightning and memory tools as the start joins them, against
 * stubs/ServicesStub.java with the settings of .ci/run (every key and token is "local-key").
 */
class WorkspaceToolsTest {

    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * nanoTime in base 36 gives a short lowercase tag for this JVM run. Records ending in it are
     * told apart from any others the services still hold.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        ToolsMainTest.start();
    }

    /**
     * For tools whose result is JSON text: parses the string that call returns.
     */
    static JsonNode json(String tool, String args) throws Exception {
        return JSON.readTree(call(tool, args));
    }

    /**
     * findValuesAsText gathers every "key" field at any depth in document order, so the ranking
     * order survives while keys from other runs are dropped.
     */
    static List<String> keysOfThisRun(JsonNode results) {
        return results.findValuesAsText("key").stream().filter(key -> key.endsWith(RUN)).toList();
    }

    /**
     * For tools that return a Map rather than text. The cast throws ClassCastException if a tool
     * returns another type.
     */
    static Map<?, ?> map(String tool, String args) throws Exception {
        return (Map<?, ?>) ToolsMainTest.registry.invoke(tool, args);
    }

    /**
     * Checks both the exception type and a message fragment, and shows the whole message if the
     * fragment is missing.
     */
    static void assertFails(Class<? extends Exception> type, String expected, Executable call) {
        String message = assertThrows(type, call).getMessage();
        assertTrue(message.contains(expected), message);
    }

    @Test
    void calendarEventsAreCreatedListedByStartAndFetched() throws Exception {
        // A calendar id unique to this run, so time-range listings see only the two events created
        // here.
        String cal = "\"calendarId\":\"team-" + RUN + "\"";
        String review = json("gcal_create_event", "{\"summary\":\"Review\",\"start\":\"2031-03-02T14:00:00+01:00\","
                + "\"end\":\"2031-03-02T15:00:00+01:00\",\"location\":\"Room 2\"," + cal + "}").path("id").asText();
        // Standup is created after Review but starts a day earlier, so the listing must be ordered
        // by start time, not creation. Review's 14:00+01:00 is 13:00Z on March 2.
        json("gcal_create_event", "{\"summary\":\"Standup\",\"start\":\"2031-03-01T09:00:00Z\",\"end\":\"2031-03-01T09:15:00Z\"," + cal + "}");
        JsonNode both = json("gcal_list_events", "{\"timeMin\":\"2031-03-01T00:00:00Z\",\"timeMax\":\"2031-03-03T00:00:00Z\"," + cal + "}");
        assertEquals(List.of("Standup", "Review"), both.path("items").findValuesAsText("summary"));
        // A window from March 2 keeps Review at 13:00Z and drops Standup on March 1, even with
        // maxResults 5.
        JsonNode second = json("gcal_list_events", "{\"timeMin\":\"2031-03-02T00:00:00Z\",\"timeMax\":\"2031-03-03T00:00:00Z\","
                + "\"maxResults\":5," + cal + "}");
        assertEquals(List.of("Review"), second.path("items").findValuesAsText("summary"));
        assertEquals("Room 2", json("gcal_get_event", "{\"eventId\":\"" + review + "\"," + cal + "}").path("location").asText());
        // Unknown event ids and start or end values that are not timestamps both surface as
        // IOException naming the tool and status.
        assertFails(IOException.class, "HTTP 404 for gcal_get_event", () -> call("gcal_get_event", "{\"eventId\":\"none\"}"));
        assertFails(IOException.class, "HTTP 400 for gcal_create_event",
                () -> call("gcal_create_event", "{\"summary\":\"x\",\"start\":\"tomorrow\",\"end\":\"later\"}"));
    }

    @Test
    void driveFilesAreUploadedListedByNameAndRead() throws Exception {
        // The JSON escape \n becomes a real newline, and the returned id is used below to read the
        // content back.
        String notes = json("gdrive_create_file", "{\"name\":\"notes-" + RUN + ".txt\",\"content\":\"first\\nsecond\"}").path("id").asText();
        json("gdrive_create_file", "{\"name\":\"report-" + RUN + ".json\",\"content\":\"{}\",\"mimeType\":\"application/json\"}");
        // A contains query on RUN matches both files in creation order, while the = query below
        // matches one exact name.
        JsonNode both = json("gdrive_list_files", "{\"query\":\"name contains '" + RUN + "'\"}").path("files");
        assertEquals(List.of("notes-" + RUN + ".txt", "report-" + RUN + ".json"), both.findValuesAsText("name"));
        // The size is 12: "first" (5) plus the newline (1) plus "second" (6).
        assertEquals("12", both.get(0).path("size").asText());
        JsonNode one = json("gdrive_list_files", "{\"query\":\"name = 'report-" + RUN + ".json'\"}").path("files");
        assertEquals(List.of("application/json"), one.findValuesAsText("mimeType"));
        assertEquals("first\nsecond", call("gdrive_read_file", "{\"fileId\":\"" + notes + "\"}"));
        assertFails(IOException.class, "HTTP 404", () -> call("gdrive_read_file", "{\"fileId\":\"none\"}"));
        // A query the service does not accept, such as "starred", is refused with HTTP 400.
        assertFails(IOException.class, "HTTP 400", () -> call("gdrive_list_files", "{\"query\":\"starred\"}"));
    }

    @Test
    void missingOrWrongGoogleTokens() {
        // A blank token " " counts as missing just like null, and each service names its own
        // setting in the error.
        GoogleTools none = new GoogleTools(null, " ");
        assertFails(IllegalStateException.class, "GOOGLE_CALENDAR_ACCESS_TOKEN", () -> none.gcalListEvents("", "", "", 0));
        assertFails(IllegalStateException.class, "GOOGLE_DRIVE_ACCESS_TOKEN", () -> none.gdriveCreateFile("a", "b", ""));
        // Non-blank wrong tokens pass the tool's check and are refused by the service with 401.
        assertFails(IOException.class, "HTTP 401", () -> new GoogleTools("wrong", "wrong").gdriveListFiles("", 0));
    }

    static String webhookMessages(String url) throws Exception {
        // Rewrites the webhook URL to plain HTTP through the proxy, with its host as the first
        // path segment. It then GETs it; the body holds the payloads the webhook has received.
        String direct = url.replace("https://", "http://" + System.getenv("ZALSAVAN_SERVICES_PROXY") + "/");
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(direct)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void slackAndDiscordMessagesArePosted() throws Exception {
        assertEquals("Slack message sent.", call("slack_post", "{\"text\":\"Build " + RUN + " passed\",\"channel\":\"#ci\"}"));
        call("slack_post", "{\"text\":\"Build " + RUN + " deployed\"}");
        // Both payloads must appear adjacent and in the order sent. The second, posted without a
        // channel, must have no channel field at all.
        assertTrue(webhookMessages(System.getenv("SLACK_WEBHOOK_URL")).contains("{\"text\":\"Build " + RUN
                + " passed\",\"channel\":\"#ci\"},{\"text\":\"Build " + RUN + " deployed\"}"));
        assertEquals("Discord message sent.", call("discord_post", "{\"content\":\"Release " + RUN + "\",\"username\":\"bot\"}"));
        call("discord_post", "{\"content\":\"Spoken " + RUN + "\",\"tts\":true}");
        // discord_post always sends tts, filling in false when it is not given, while username is
        // left out when absent.
        assertTrue(webhookMessages(System.getenv("DISCORD_WEBHOOK_URL")).contains("{\"content\":\"Release " + RUN
                + "\",\"username\":\"bot\",\"tts\":false},{\"content\":\"Spoken " + RUN + "\",\"tts\":true}"));
        // Content of 2001 characters exceeds the 2000 limit and is rejected with
        // IllegalArgumentException.
        assertFails(IllegalArgumentException.class, "Discord max is 2000", () -> call("discord_post", "{\"content\":\"" + "x".repeat(2001) + "\"}"));
    }

    @Test
    void twilioMessagesAreSentAndTheirStatusRead() throws Exception {
        // Runs for two country formats, so the check is not tied to one kind of number.
        for (String to : List.of("+15551234567", "+447700900123")) {
            Map<?, ?> sent = map("twilio_sms_send", "{\"to\":\"" + to + "\",\"body\":\"Hello\"}");
            // With no from argument, the sender is the TWILIO_FROM setting, and a new message
            // starts as queued. Looking up the returned sid then reports delivered to the same
            // recipient.
            assertEquals(List.of("queued", System.getenv("TWILIO_FROM")), List.of(sent.get("status"), sent.get("from")));
            Map<?, ?> status = map("twilio_sms_status", "{\"messageSid\":\"" + sent.get("sid") + "\"}");
            assertEquals(List.of("delivered", to), List.of(status.get("status"), status.get("to")));
        }
        // "555" is not a full number and is refused with 400, while an unknown sid gives 404.
        assertFails(IOException.class, "HTTP 400", () -> call("twilio_sms_send", "{\"to\":\"555\",\"body\":\"x\"}"));
        assertFails(IOException.class, "HTTP 404", () -> call("twilio_sms_status", "{\"messageSid\":\"SMnone\"}"));
    }

    @Test
    void missingOrWrongMessagingSettings() {
        // No service is configured, so each call fails on its own missing setting before anything
        // is sent.
        MessagingTools none = new MessagingTools.Builder().build();
        assertFails(IllegalStateException.class, "Missing SLACK_WEBHOOK_URL", () -> none.slackPost("x", ""));
        assertFails(IllegalStateException.class, "Missing DISCORD_WEBHOOK_URL", () -> none.discordPost("x", "", "", false));
        assertFails(IllegalStateException.class, "Missing TWILIO_ACCOUNT_SID", () -> none.twilioSmsStatus("SM1"));
        // The account and token are set but the from number is null and no from argument is given,
        // so the sender is missing.
        assertFails(IllegalStateException.class, "Missing 'from' number",
                () -> new MessagingTools.Builder().twilio("AC1", "local-key", null).build().twilioSmsSend("+15551234567", "x", ""));
        // Appending "x" keeps the webhook URLs well formed but unknown to the services. These
        // answer 403 for Slack and 401 for Discord, and Twilio gets a wrong token.
        MessagingTools wrong = new MessagingTools.Builder().slack(System.getenv("SLACK_WEBHOOK_URL") + "x")
                .discord(System.getenv("DISCORD_WEBHOOK_URL") + "x").twilio("AC1", "wrong", "+15550000000").build();
        assertFails(IOException.class, "Slack HTTP 403", () -> wrong.slackPost("x", ""));
        assertFails(IOException.class, "Discord HTTP 401", () -> wrong.discordPost("x", "", "", false));
        assertFails(IOException.class, "Twilio HTTP 401", () -> wrong.twilioSmsSend("+15551234567", "x", ""));
    }

    @Test
    void speechIsAudioThatGrowsWithTheText() throws Exception {
        // Each speech tool returns a base64 data URI of the audio together with its byte count.
        for (String tool : List.of("elevenlabs_tts", "cartesia_tts", "deepgram_tts")) {
            JsonNode shorter = json(tool, "{\"text\":\"Hi\"}");
            JsonNode longer = json(tool, "{\"text\":\"Hello there\"}");
            // Strips the data URI prefix to get the raw bytes. audio_bytes must equal their
            // length, and the bytes must begin with "RIFF".
            byte[] audio = Base64.getDecoder().decode(longer.path("audio_uri").asText().replace("data:audio/mpeg;base64,", ""));
            assertEquals("RIFF", new String(audio, 0, 4));
            assertEquals(audio.length, longer.path("audio_bytes").asInt());
            // A longer text must give strictly more audio bytes for every tool.
            assertTrue(shorter.path("audio_bytes").asInt() < audio.length, tool);
        }
        // An unknown model and a text of 2001 characters are both rejected with
        // IllegalArgumentException.
        assertFails(IllegalArgumentException.class, "model must be one of", () -> call("deepgram_tts", "{\"text\":\"Hi\",\"model\":\"x\"}"));
        assertFails(IllegalArgumentException.class, "text too long", () -> call("cartesia_tts", "{\"text\":\"" + "x".repeat(2001) + "\"}"));
    }

    @Test
    void e2bSandboxesRunCommandsOnTheirOwnFiles() throws Exception {
        // e2b_create returns the new sandbox id as plain text.
        String python = call("e2b_create", "{\"template\":\"python\"}");
        String node = call("e2b_create", "{\"template\":\"nodejs\"}");
        call("e2b_upload", "{\"sandboxId\":\"" + python + "\",\"filename\":\"/home/user/data.csv\",\"content\":\"x\\n1\\n2\\n\"}");
        // The uploaded content holds three lines ("x", "1", "2"), so the Python code prints 3.
        assertEquals("3\n", json("e2b_execute", "{\"sandboxId\":\"" + python + "\",\"code\":\"print(len(open('/home/user/data.csv').readlines()))\"}")
                .path("stdout").asText());
        // The file uploaded to the Python sandbox does not exist in the Node.js one, so each
        // sandbox has its own files.
        assertFails(IOException.class, "e2b_download — HTTP 404", () -> call("e2b_download", "{\"sandboxId\":\"" + node + "\",\"filename\":\"/home/user/data.csv\"}"));
        call("e2b_upload", "{\"sandboxId\":\"" + node + "\",\"filename\":\"greet/package.json\",\"content\":\"{\\\"name\\\":\\\"greet\\\",\\\"version\\\":\\\"1.0.0\\\"}\"}");
        call("e2b_upload", "{\"sandboxId\":\"" + node + "\",\"filename\":\"greet/index.js\",\"content\":\"module.exports = n => 'hello ' + n\"}");
        // Installing the local directory "./greet" makes require('greet') work in the next step,
        // and success shows as exitCode 0.
        assertTrue(call("e2b_install", "{\"sandboxId\":\"" + node + "\",\"packages\":[\"./greet\"],\"language\":\"nodejs\"}").contains("\"exitCode\":0"));
        call("e2b_execute", "{\"sandboxId\":\"" + node + "\",\"code\":\"require('fs').writeFileSync('out.txt', require('greet')('sandbox'))\",\"language\":\"nodejs\"}");
        // The script wrote the relative path out.txt, which is read back as /home/user/out.txt.
        assertEquals("hello sandbox", call("e2b_download", "{\"sandboxId\":\"" + node + "\",\"filename\":\"/home/user/out.txt\"}"));
        // The command outlives its 1-second timeout, and the result reports exit code 124 rather
        // than throwing.
        JsonNode timedOut = json("e2b_execute", "{\"sandboxId\":\"" + node + "\",\"code\":\"sleep 5\",\"language\":\"bash\",\"timeoutSeconds\":1}");
        assertEquals(124, timedOut.path("exitCode").asInt());
        assertTrue(json("e2b_list", "{}").findValuesAsText("sandboxID").containsAll(List.of(python, node)));
        assertEquals("killed", call("e2b_kill", "{\"sandboxId\":\"" + python + "\"}"));
        // Killing an already killed sandbox still answers "killed", so a kill can be repeated.
        assertEquals("killed", call("e2b_kill", "{\"sandboxId\":\"" + python + "\"}"));
        assertFalse(json("e2b_list", "{}").findValuesAsText("sandboxID").contains(python));
        // After the kill the sandbox is gone from the list, and calls to it fail with 404.
        assertFails(IOException.class, "e2b_execute — HTTP 404", () -> call("e2b_execute", "{\"sandboxId\":\"" + python + "\",\"code\":\"1\"}"));
        assertFails(IllegalStateException.class, "Missing E2B_API_KEY", () -> new E2BSandboxTools(null).e2bList());
        assertFails(IOException.class, "e2b_list — HTTP 401", () -> new E2BSandboxTools("wrong").e2bList());
    }

    @Test
    void lightningInvoicesAreDecodedAndPaidOnce() throws Exception {
        // expirySeconds 0 decodes as 3600 below, so zero selects that expiry.
        Map<?, ?> coffee = map("lightning_create_invoice", "{\"amountSats\":1500,\"memo\":\"coffee\",\"expirySeconds\":0}");
        Map<?, ?> tea = map("lightning_create_invoice", "{\"amountSats\":42}");
        String bolt11 = "{\"bolt11\":\"" + coffee.get("paymentRequest") + "\"}";
        Map<?, ?> decoded = map("lightning_decode_invoice", bolt11);
        assertEquals(List.of(1500L, "coffee", 3600L, "regtest"), List.of(decoded.get("amountSats"), decoded.get("description"),
                decoded.get("expirySeconds"), decoded.get("network")));
        // create returns paymentHash in base64 and decode returns it in hex, and both must hold
        // the same bytes.
        assertEquals(HexFormat.of().formatHex(Base64.getDecoder().decode((String) coffee.get("paymentHash"))), decoded.get("paymentHash"));
        Map<?, ?> paid = map("lightning_pay_invoice", bolt11);
        assertEquals(List.of("SUCCESS", coffee.get("paymentHash")), List.of(paid.get("status"), paid.get("paymentHash")));
        byte[] preimage = Base64.getDecoder().decode((String) paid.get("paymentPreimage"));
        // The SHA-256 of the returned preimage must equal the invoice's payment hash.
        assertEquals(coffee.get("paymentHash"), Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(preimage)));
        // Paying the same invoice again does not throw: it returns a FAILED map with an empty hash
        // and zero fee.
        assertEquals(Map.of("paymentHash", "", "status", "FAILED", "feeSats", 0L, "error", "invoice is already paid"),
                map("lightning_pay_invoice", bolt11));
        // The second invoice, created without memo or expiry, still pays, so one paid invoice does
        // not block others.
        assertEquals("SUCCESS", map("lightning_pay_invoice", "{\"bolt11\":\"" + tea.get("paymentRequest") + "\"}").get("status"));
        assertFails(IllegalArgumentException.class, "bolt11 must start with", () -> call("lightning_decode_invoice", "{\"bolt11\":\"bc1q\"}"));
        String node = System.getenv("LIGHTNING_NODE_URL");
        // Uses the configured node URL so only the macaroon differs: null fails in the tool, and
        // "wrong" fails at the node with 401.
        assertFails(IllegalStateException.class, "Missing LND macaroon", () -> new LightningTools(node, null).lightningCreateInvoice(1, "", 0));
        assertFails(IOException.class, "LND HTTP 401", () -> new LightningTools(node, "wrong").lightningCreateInvoice(1, "", 0));
    }

    @Test
    void memoriesAreStoredRecalledAndSearched() throws Exception {
        // Only this memory gets a category, so the category filter below returns it alone.
        call("reever_store", "{\"key\":\"color-" + RUN + "\",\"value\":\"User " + RUN + " likes deep blue colors\",\"category\":\"prefs\"}");
        call("reever_store", "{\"key\":\"city-" + RUN + "\",\"value\":\"User " + RUN + " lives in Lisbon by the river\"}");
        assertEquals("User " + RUN + " lives in Lisbon by the river", json("reever_recall", "{\"key\":\"city-" + RUN + "\"}").path("value").asText());
        JsonNode ranked = json("reever_search", "{\"query\":\"which colors does user " + RUN + " like\"}").path("results");
        // The colour question ranks color first, city follows with a lower rank, and keys from
        // other runs are filtered out.
        assertEquals(List.of("color-" + RUN, "city-" + RUN), keysOfThisRun(ranked));
        // The category filter drops city even though both values contain RUN.
        assertEquals(List.of("color-" + RUN), keysOfThisRun(json("reever_search", "{\"query\":\"" + RUN + "\",\"category\":\"prefs\"}")));
        // limit 1 keeps only the best hit, and the word "river" makes it the city memory. No run
        // filter is applied here.
        assertEquals(List.of("city-" + RUN), json("reever_search", "{\"query\":\"" + RUN + " river\",\"limit\":1}")
                .path("results").findValuesAsText("key"));
        // An unknown key is an IOException with 404, not an empty result.
        assertFails(IOException.class, "reever — HTTP 404", () -> call("reever_recall", "{\"key\":\"none-" + RUN + "\"}"));
    }
}
