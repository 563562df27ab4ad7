/*
 * Wraps the E2B sandbox REST API as agent tools that create a remote sandbox, run code or shell
 * commands in it, write and read text files, install packages, list running sandboxes and
 * terminate one. Each tool first checks the API key and validates its arguments. It then sends one
 * HTTP request through the shared OkHttp client, with the key in an X-API-Key header, and returns
 * the response text. On a non-success status it throws IOException with the status code and up to
 * 500 characters of the body; for kill, a 404 counts as success. Create returns the sandbox id
 * that every other tool except list requires, so create must run first. Install builds a pip or
 * npm command line and hands it to execute as a bash command.
 */
package com.zalsavan.tools.code;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the seven E2B remote sandbox operations as agent-callable tools:
 * <ul>
 *   <li>{@code e2b_create}   — spin up a new sandbox from a template (base/python/nodejs/custom)</li>
 *   <li>{@code e2b_execute}  — run code (python/javascript/bash) inside a sandbox</li>
 *   <li>{@code e2b_upload}   — write a small text file into a sandbox at an absolute path</li>
 *   <li>{@code e2b_download} — read a file's text content back out of a sandbox</li>
 *   <li>{@code e2b_install}  — pip / npm install packages inside a sandbox</li>
 *   <li>{@code e2b_list}     — list all currently-running sandboxes for this account</li>
 *   <li>{@code e2b_kill}     — terminate a sandbox (idempotent on 404)</li>
 * </ul>
 *
 * <p>These tools are <em>remote</em> — a persistent sandbox you can iterate against
 * (install → run → download loop) hosted on {@code e2b.dev}.
 *
 * <p>Auth is via the {@code E2B_API_KEY} environment variable; calls fail fast with
 * {@link IllegalStateException} when it is missing. Talks to the E2B REST API over
 * OkHttp. Lazy-fails: a missing key is only reported on invocation, not at construction.
 */
public class E2BSandboxTools {

  private static final Logger logger = LoggerFactory.getLogger(E2BSandboxTools.class);

  /**
   * Media type attached to every JSON request body built by newJsonRequest.
   */
  private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");
  private static final String API_BASE = "https://api.e2b.dev";

  /**
   * These must be compile-time constants because DEFAULT_TEMPLATE is used as an annotation default
   * value.
   */
  static final String DEFAULT_TEMPLATE = "base";
  static final int DEFAULT_TIMEOUT_SECONDS = 30;
  /**
   * Passed by e2bInstall straight into e2bExecute, whose clamp of 1 to 600 seconds leaves 120
   * unchanged.
   */
  static final int INSTALL_TIMEOUT_SECONDS = 120;

  /**
   * May be null or blank; nothing checks it until a tool calls ensureApiKey.
   */
  private final String apiKey;
  /**
   * Shared by all tools; e2bExecute derives a per-call copy with a longer read timeout instead of
   * changing this one.
   */
  private final OkHttpClient http;
  private final ObjectMapper mapper;

  /** Reads {@code E2B_API_KEY} from env; lazy — tools fail only on invoke. */
  public E2BSandboxTools() {
    // System.getenv returns null when the variable is unset, which is kept as-is and reported only
    // when a tool is invoked.
    this(System.getenv("E2B_API_KEY"), defaultClient(), new ObjectMapper());
  }

  /** Constructor with an explicit api key. */
  public E2BSandboxTools(String apiKey) {
    this(apiKey, defaultClient(), new ObjectMapper());
  }

  /** Fully-injected constructor for tests + dependency wiring. */
  public E2BSandboxTools(String apiKey, OkHttpClient http, ObjectMapper mapper) {
    this.apiKey = apiKey;
    this.http = http;
    this.mapper = mapper;
  }

  /**
   * The 180-second read timeout matters mainly for execute, whose reply arrives only after the
   * remote process finishes.
   */
  private static OkHttpClient defaultClient() {
    return new OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(10))
        .readTimeout(Duration.ofSeconds(180))
        .build();
  }

  // ── Tools ───────────────────────────────────────────────────────────────

  @Tool(name = "e2b_create",
      description = "Create a new E2B sandbox (isolated cloud container). {template} picks the " +
          "base image: \"base\" (minimal Linux), \"python\" (Python 3.11 + common pkgs), " +
          "\"nodejs\" (Node.js 20 + npm), or any custom-template id. Returns the new sandboxId " +
          "— pass it to e2b_execute / e2b_upload / etc.",
      keywords = {"e2b", "sandbox", "create", "container"},
      idempotent = false)
  public String e2bCreate(
      @ToolParam(description = "Sandbox template id (\"base\", \"python\", \"nodejs\", or custom)",
          required = false,
          defaultValue = DEFAULT_TEMPLATE) String template)
      throws IOException {
    // The key check runs before argument validation, so a missing key is reported even when the
    // arguments are also bad.
    ensureApiKey();
    // A null or blank template falls back to the base template rather than being sent empty.
    String tmpl = (template == null || template.isBlank()) ? DEFAULT_TEMPLATE : template;

    ObjectNode body = mapper.createObjectNode();
    body.put("template", tmpl);

    Request req = newJsonRequest("POST", "/sandboxes", body);
    try (Response resp = http.newCall(req).execute()) {
      // The body can be read only once, so it is read into a string before the status check and
      // reused for the error message or JSON parsing.
      String respBody = resp.body() == null ? "" : resp.body().string();
      if (!resp.isSuccessful()) {
        throw new IOException("e2b_create — HTTP " + resp.code() + ": " + truncate(respBody, 500));
      }
      JsonNode root = mapper.readTree(respBody);
      // A reply without a sandboxId field yields an empty string instead of throwing.
      return root.path("sandboxId").asText("");
    }
  }

  @Tool(name = "e2b_execute",
      description = "Execute code inside an existing E2B sandbox. {sandboxId} comes from " +
          "e2b_create. {language} is \"python\" (default), \"javascript\"/\"nodejs\", or " +
          "\"bash\"/\"shell\". {timeoutSeconds} is per-process (default 30, max 600). Returns the " +
          "JSON response from E2B with stdout/stderr/exitCode fields.",
      keywords = {"e2b", "sandbox", "execute", "run", "code"},
      idempotent = false)
  public String e2bExecute(
      @ToolParam(description = "Sandbox id from e2b_create") String sandboxId,
      @ToolParam(description = "Code to execute") String code,
      @ToolParam(description = "Language: python / javascript / nodejs / bash / shell", required = false,
          defaultValue = "python") String language,
      @ToolParam(description = "Process timeout in seconds (default 30, capped at 600)",
          required = false,
          defaultValue = "30") int timeoutSeconds)
      throws IOException {
    ensureApiKey();
    requireNonBlank(sandboxId, "sandboxId");
    requireNonBlank(code, "code");
    // Locale.ROOT keeps the lowercasing independent of the JVM's default locale, so
    // case-insensitive names like PYTHON still match the switch.
    String lang = (language == null || language.isBlank())
        ? "python" : language.toLowerCase(Locale.ROOT);
    // Clamps into 1 to 600 seconds: 0 becomes 1, 45 stays 45, and 1000 becomes 600.
    int t = Math.min(Math.max(timeoutSeconds, 1), 600);

    String command;
    // Python and Node code are escaped and wrapped in a double-quoted -c or -e argument. For
    // example, print("hi") becomes python3 -c "print(\"hi\")". Bash code is sent verbatim.
    switch (lang) {
      case "python", "py" ->
          command = "python3 -c \"" + escapeForShell(code) + "\"";
      case "javascript", "nodejs", "node" ->
          command = "node -e \"" + escapeForShell(code) + "\"";
      case "bash", "shell", "sh" ->
          command = code;
      default ->
          // Unknown language — pass through as a shell command.
          // Caller is on the hook for the literal command text.
          command = code;
    }

    ObjectNode body = mapper.createObjectNode();
    body.put("cmd", command);
    // For example, the default 30 seconds is sent as 30000.
    body.put("timeout", t * 1000);  // E2B API takes milliseconds

    Request req = newJsonRequest(
        "POST", "/sandboxes/" + sandboxId + "/processes", body);
    // The reply comes when the process ends, so the read waits at least as long as it may run.
    OkHttpClient client = http.newBuilder()
        .readTimeout(Duration.ofMillis(Math.max(http.readTimeoutMillis(), (t + 30) * 1000L))).build();
    // The read timeout keeps the client's own value unless the process budget plus 30 seconds is
    // larger. With the default client, t = 600 gives 630000 ms, while t = 30 gives 60000 ms, so
    // the 180000 ms setting stays.
    try (Response resp = client.newCall(req).execute()) {
      String respBody = resp.body() == null ? "" : resp.body().string();
      if (!resp.isSuccessful()) {
        throw new IOException("e2b_execute — HTTP " + resp.code() + ": " + truncate(respBody, 500));
      }
      // The raw E2B JSON is returned unparsed, leaving stdout, stderr and exit code for the caller
      // to read.
      return respBody;
    }
  }

  @Tool(name = "e2b_upload",
      description = "Upload a small file (text content) to an E2B sandbox. {filename} is the " +
          "absolute path inside the sandbox (e.g. \"/home/user/data.csv\"). Returns the JSON " +
          "response from E2B confirming the write.",
      keywords = {"e2b", "sandbox", "upload", "file", "write"},
      idempotent = false)
  public String e2bUpload(
      @ToolParam(description = "Sandbox id from e2b_create") String sandboxId,
      @ToolParam(description = "Absolute path inside the sandbox") String filename,
      @ToolParam(description = "File content (text)") String content)
      throws IOException {
    ensureApiKey();
    requireNonBlank(sandboxId, "sandboxId");
    requireNonBlank(filename, "filename");
    // A null content is written as an empty file rather than rejected.
    if (content == null) content = "";

    ObjectNode body = mapper.createObjectNode();
    body.put("path", filename);
    body.put("content", content);

    Request req = newJsonRequest(
        "POST", "/sandboxes/" + sandboxId + "/files", body);
    try (Response resp = http.newCall(req).execute()) {
      String respBody = resp.body() == null ? "" : resp.body().string();
      if (!resp.isSuccessful()) {
        throw new IOException("e2b_upload — HTTP " + resp.code() + ": " + truncate(respBody, 500));
      }
      return respBody;
    }
  }

  @Tool(name = "e2b_download",
      description = "Download the text content of a file from an E2B sandbox. {filename} is the " +
          "absolute path inside the sandbox. Returns the file's text content.",
      keywords = {"e2b", "sandbox", "download", "file", "read"},
      idempotent = true)
  public String e2bDownload(
      @ToolParam(description = "Sandbox id from e2b_create") String sandboxId,
      @ToolParam(description = "Absolute path inside the sandbox") String filename)
      throws IOException {
    ensureApiKey();
    requireNonBlank(sandboxId, "sandboxId");
    requireNonBlank(filename, "filename");

    // addQueryParameter percent-encodes the file path, so slashes and spaces in it travel safely
    // as one query value.
    HttpUrl url = HttpUrl.parse(API_BASE + "/sandboxes/" + sandboxId + "/files")
        .newBuilder()
        .addQueryParameter("path", filename)
        .build();
    // A GET has no body, so this request is built directly rather than through newJsonRequest.
    Request req = new Request.Builder()
        .url(url)
        .header("X-API-Key", apiKey)
        .get()
        .build();
    try (Response resp = http.newCall(req).execute()) {
      String respBody = resp.body() == null ? "" : resp.body().string();
      if (!resp.isSuccessful()) {
        throw new IOException("e2b_download — HTTP " + resp.code() + ": " + truncate(respBody, 500));
      }
      // Returns the response body text as received; no JSON parsing is done here.
      return respBody;
    }
  }

  @Tool(name = "e2b_install",
      description = "Install packages inside an E2B sandbox. {packages} is a list of package " +
          "names. Picks the package manager from {language}: \"javascript\"/\"nodejs\" → npm, " +
          "anything else → pip. Returns the install command's output. Uses a 120-second timeout " +
          "(installs can be slow).",
      keywords = {"e2b", "sandbox", "install", "pip", "npm", "packages"},
      idempotent = false)
  public String e2bInstall(
      @ToolParam(description = "Sandbox id from e2b_create") String sandboxId,
      @ToolParam(description = "Packages to install") List<String> packages,
      @ToolParam(description = "Language: \"python\" (pip) or \"javascript\"/\"nodejs\" (npm)",
          required = false,
          defaultValue = "python") String language)
      throws IOException {
    ensureApiKey();
    requireNonBlank(sandboxId, "sandboxId");
    // A null or empty list is rejected before any network call; individual blank entries are not
    // filtered out.
    if (packages == null || packages.isEmpty()) {
      throw new IllegalArgumentException("packages must not be empty");
    }
    String lang = (language == null || language.isBlank())
        ? "python" : language.toLowerCase(Locale.ROOT);
    // Only javascript, nodejs and node select npm; any other language, including unknown ones,
    // falls back to pip.
    boolean isNpm = "javascript".equals(lang) || "nodejs".equals(lang) || "node".equals(lang);
    String installer = isNpm ? "npm install " : "pip install ";
    // For example, packages [numpy, pandas] with language python produce pip install numpy pandas.
    String command = installer + String.join(" ", packages);

    // Route through e2bExecute() as a bash command so the 120s install timeout
    // flows through unchanged.
    return e2bExecute(sandboxId, command, "bash", INSTALL_TIMEOUT_SECONDS);
  }

  @Tool(name = "e2b_list",
      description = "List all currently-running E2B sandboxes for this account. Returns the "
          + "JSON array of sandbox metadata (id, template, started-at, …). Useful for "
          + "inventory / cleanup before creating new ones.",
      keywords = {"e2b", "sandbox", "list", "inventory"},
      idempotent = true)
  public String e2bList() throws IOException {
    // Listing needs only the key, not a sandbox id.
    ensureApiKey();
    Request req = new Request.Builder()
        .url(API_BASE + "/sandboxes")
        .header("X-API-Key", apiKey)
        .get()
        .build();
    try (Response resp = http.newCall(req).execute()) {
      // When no body is present, the text defaults to an empty JSON array, which a successful call
      // returns unchanged.
      String respBody = resp.body() == null ? "[]" : resp.body().string();
      if (!resp.isSuccessful()) {
        throw new IOException("e2b_list — HTTP " + resp.code() + ": " + truncate(respBody, 500));
      }
      return respBody;
    }
  }

  @Tool(name = "e2b_kill",
      description = "Terminate an E2B sandbox immediately. Idempotent at the API level — killing "
          + "an already-killed sandbox returns 404, which this tool treats as success. "
          + "Returns the literal string \"killed\" on success.",
      keywords = {"e2b", "sandbox", "kill", "terminate", "delete"},
      idempotent = false)
  public String e2bKill(
      @ToolParam(description = "Sandbox id from e2b_create") String sandboxId)
      throws IOException {
    ensureApiKey();
    requireNonBlank(sandboxId, "sandboxId");

    Request req = new Request.Builder()
        .url(API_BASE + "/sandboxes/" + sandboxId)
        .header("X-API-Key", apiKey)
        .delete()
        .build();
    try (Response resp = http.newCall(req).execute()) {
      // 404 → already killed → idempotent success.
      if (!resp.isSuccessful() && resp.code() != 404) {
        // The body is read only on the failure path, because success returns a fixed string and
        // does not need it.
        String respBody = resp.body() == null ? "" : resp.body().string();
        throw new IOException("e2b_kill — HTTP " + resp.code() + ": " + truncate(respBody, 500));
      }
      // Both a successful delete and a 404 reach this line, so the caller cannot tell them apart.
      return "killed";
    }
  }

  // ── helpers ─────────────────────────────────────────────────────────────

  /** POST / PUT / PATCH / DELETE a JSON body to an E2B REST path with the API key header. */
  private Request newJsonRequest(String method, String path, ObjectNode body) throws IOException {
    // Used by create, execute and upload, all of which send POST requests. The other verbs are
    // accepted but not used by the tools above.
    Request.Builder b = new Request.Builder()
        .url(API_BASE + path)
        .header("X-API-Key", apiKey)
        .header("Content-Type", "application/json");
    // Serialization failures surface as JsonProcessingException, which is an IOException and fits
    // this method's throws clause.
    RequestBody rb = RequestBody.create(mapper.writeValueAsString(body), JSON_MEDIA);
    return switch (method) {
      case "POST" -> b.post(rb).build();
      case "PUT" -> b.put(rb).build();
      case "PATCH" -> b.patch(rb).build();
      case "DELETE" -> b.delete(rb).build();
      // An unlisted verb fails here rather than silently becoming a different request type.
      default -> throw new IllegalArgumentException("Unsupported HTTP method: " + method);
    };
  }

  /** Escape a code snippet so it can be embedded inside a {@code "\"...\""}-quoted shell arg. */
  static String escapeForShell(String code) {
    // Backslashes are doubled first so that the backslashes added for quotes, dollars and
    // backticks are not escaped again. For example, a"$ becomes a\"\$.
    return code
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("$", "\\$")
        .replace("`", "\\`");
  }

  /**
   * Shared argument check; null and whitespace-only values both throw IllegalArgumentException
   * naming the parameter.
   */
  private static void requireNonBlank(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  /**
   * Runs at the start of every tool, so a missing key surfaces as IllegalStateException before any
   * HTTP request is built.
   */
  private void ensureApiKey() {
    if (apiKey == null || apiKey.isBlank()) {
      throw new IllegalStateException(
          "Missing E2B_API_KEY for the 'e2b_*' tools — set the env var, or pass it to the "
              + "explicit constructor. Sign up at e2b.dev/dashboard.");
    }
  }

  /**
   * Keeps error messages bounded. For example, a 600-character body becomes its first 500
   * characters followed by an ellipsis, while a 500-character body is returned whole.
   */
  private static String truncate(String s, int max) {
    return s.length() <= max ? s : s.substring(0, max) + "…";
  }
}
