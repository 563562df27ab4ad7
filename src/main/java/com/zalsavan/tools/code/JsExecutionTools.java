package com.zalsavan.tools.code;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.quality.sandbox.Command;
import com.zalsavan.quality.sandbox.NetPolicy;
import com.zalsavan.quality.sandbox.ResourceLimits;
import com.zalsavan.quality.sandbox.Sandbox;
import com.zalsavan.quality.sandbox.SandboxException;
import com.zalsavan.quality.sandbox.SandboxFactory;
import com.zalsavan.quality.sandbox.SandboxResult;
import com.zalsavan.quality.sandbox.SandboxSpec;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute JavaScript snippets via Node.js inside a {@link Sandbox} with timeout caps.
 *
 * <p>The implementation pipes the user's code via stdin to {@code node -e <wrapper>}, where the
 * wrapper {@code eval()}s the source inside a try/catch and stashes the last expression's value
 * behind a marker so the host can split {@code console.log} output (stdout) from the
 * REPL-style "last expression" (also stdout, but at a different offset):
 * <pre>
 *   const _src = require('fs').readFileSync(0, 'utf8');   // read code from stdin
 *   try {
 *     const _r = eval(_src);
 *     if (typeof _r !== 'undefined') process.stdout.write('__ZALSAVAN_JS_LAST_EXPR__' + _r);
 *   } catch (e) { process.stderr.write(e.stack); process.exit(1); }
 * </pre>
 *
 * <p>The same context is <em>not</em> preserved across calls — each invocation spawns a fresh
 * Node process. For REPL-style state, the agent should write a single multi-statement snippet.
 *
 * <p>Defaults:
 * <ul>
 *   <li>timeout 5s; max 30s</li>
 *   <li>output truncated at 100 000 chars</li>
 *   <li>stderr-on-non-zero exit returns the catalog's {@code "Syntax Error: ..."} /
 *       {@code "Runtime Error: ..."} envelope</li>
 * </ul>
 */
public class JsExecutionTools implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(JsExecutionTools.class);

  /** Default timeout when caller passes 0. */
  static final long DEFAULT_TIMEOUT_MS = 5000;

  /** Cap on requested timeout. */
  static final long MAX_TIMEOUT_MS = 30000;

  /** Cap on captured output. */
  static final int MAX_OUTPUT_SIZE = 100000;

  /** Marker the wrapper prepends to the REPL-style last expression value. */
  static final String LAST_EXPR_MARKER = "__ZALSAVAN_JS_LAST_EXPR__";

  /**
   * JavaScript wrapper script. Reads the user's code from stdin, evaluates it, and emits
   * stdout/stderr roles plus the marker-prefixed last-expression value (if not undefined).
   */
  static final String WRAPPER_SCRIPT =
      "const _src=require('fs').readFileSync(0,'utf8');"
          + "try{"
          + "const _r=eval(_src);"
          + "if(typeof _r!=='undefined'){process.stdout.write('" + LAST_EXPR_MARKER + "'+_r);}"
          + "}catch(e){"
          + "if(e&&e.stack){process.stderr.write(e.stack);}else{process.stderr.write(String(e));}"
          + "process.exit(1);"
          + "}";

  private final SandboxFactory factory;
  private final SandboxSpec baseSpec;
  private final String nodePath;

  /** Default ctor — auto-resolves the SandboxFactory via {@link SandboxFactory#byId(String)} ("process"). */
  public JsExecutionTools() {
    this(SandboxFactory.byId("process"), defaultSpec(), envOrDefault("NODE_PATH_BINARY", "node"));
  }

  /** Uses the "process" sandbox backend with an explicit Node.js binary path. */
  public JsExecutionTools(String nodePath) {
    this(SandboxFactory.byId("process"), defaultSpec(), nodePath);
  }

  /** Fully-injected constructor — caller supplies the {@link SandboxFactory} and base spec. */
  public JsExecutionTools(SandboxFactory factory, SandboxSpec spec, String nodePath) {
    this.factory = Objects.requireNonNull(factory, "factory");
    this.baseSpec = Objects.requireNonNull(spec, "spec");
    this.nodePath = nodePath == null || nodePath.isBlank() ? "node" : nodePath;
  }

  private static SandboxSpec defaultSpec() {
    return SandboxSpec.builder()
        .resourceLimits(ResourceLimits.standard())
        .networkPolicy(NetPolicy.denyAll())
        .env(defaultEnv())
        .build();
  }

  private static Map<String, String> defaultEnv() {
    Map<String, String> env = new HashMap<>();
    String hostPath = System.getenv("PATH");
    if (hostPath != null && !hostPath.isBlank()) {
      env.put("PATH", hostPath);
    }
    return env;
  }

  // ── Tools ───────────────────────────────────────────────────────────────

  @Tool(name = "js_execute",
      description = "Run a JavaScript snippet through Node.js using the configured Sandbox "
          + "backend with timeout and output caps. The default configuration uses the process "
          + "backend with a scrubbed environment and temporary working directory; its filesystem "
          + "access remains that of the host process, and its requested deny-all network policy "
          + "is not enforced unless a stronger backend is configured. Returns stdout plus the "
          + "last expression's value. {timeoutMs} clamps to [0, 30000]; 0 → default 5000ms. "
          + "Throws TimeoutException on overrun.",
      keywords = {"code", "execute", "run", "javascript", "js", "sandbox", "node", "eval"},
      idempotent = false)
  public String jsExecute(
      @ToolParam(description = "JavaScript source code") String code,
      @ToolParam(description = "Per-call timeout in milliseconds (clamped to 30000); 0 → default 5000",
          required = false,
          defaultValue = "0") long timeoutMs)
      throws TimeoutException, InterruptedException {
    requireNonBlank(code, "code");
    return runJs(code, clampTimeout(timeoutMs));
  }

  /** Internal probe — exposed for tests; checks {@code node --version}. */
  String nodeVersion() {
    try {
      SandboxSpec spec = withTimeout(baseSpec, Duration.ofSeconds(5));
      try (Sandbox sb = factory.create(spec)) {
        SandboxResult r = sb.execute(
            Command.of(nodePath, "--version"));
        return r.stdoutString().trim();
      }
    } catch (SandboxException e) {
      return "";
    } catch (RuntimeException e) {
      logger.debug("nodeVersion probe failed: {}", e.getMessage());
      return "";
    }
  }

  // ── helpers ─────────────────────────────────────────────────────────────

  /** Clamp the caller-requested timeout to {@code [0, MAX_TIMEOUT_MS]}; 0 → default. */
  static long clampTimeout(long requested) {
    if (requested <= 0) return DEFAULT_TIMEOUT_MS;
    return Math.min(requested, MAX_TIMEOUT_MS);
  }

  private String runJs(String code, long timeoutMs) throws TimeoutException {
    SandboxSpec spec = withTimeout(baseSpec, Duration.ofMillis(timeoutMs));
    try (Sandbox sb = factory.create(spec)) {
      // Code flows in via stdin → wrapper script reads it via fs.readFileSync(0).
      SandboxResult result = sb.execute(
          Command.withStdin(List.of(nodePath, "-e", WRAPPER_SCRIPT), code));
      if (result.timedOut()) {
        throw new TimeoutException("js_execute exceeded timeout of " + timeoutMs + "ms");
      }
      return formatOutput(result);
    } catch (SandboxException e) {
      throw new RuntimeException("js_execute — sandbox failure: " + e.getMessage(), e);
    }
  }

  /**
   * Build a per-call spec — same shape as base but with {@code timeout} replaced. The base
   * timeout in {@link #baseSpec} is ignored deliberately; each call paces itself.
   */
  private static SandboxSpec withTimeout(SandboxSpec base, Duration timeout) {
    ResourceLimits b = base.resourceLimits();
    ResourceLimits limits = new ResourceLimits(
        b.cpuShares(),
        b.memoryMb(),
        b.diskMb(),
        timeout,
        b.maxProcesses(),
        b.maxOutputBytes());
    SandboxSpec.Builder builder = SandboxSpec.builder()
        .image(base.image())
        .env(base.env())
        .fsMounts(base.fsMounts())
        .networkPolicy(base.networkPolicy())
        .resourceLimits(limits)
        .warmable(base.warmable());
    base.workingDir().ifPresent(builder::workingDir);
    return builder.build();
  }

  /**
   * Format the {@link SandboxResult} into the stdout/stderr envelope.
   *
   * <ul>
   *   <li>stderr + non-zero exit → classify as {@code "Syntax Error: ..."} or
   *       {@code "Runtime Error: ..."} based on whether the trimmed stderr contains
   *       "SyntaxError", reporting its first non-preamble line.</li>
   *   <li>otherwise → strip the last-expression marker, append "Result: value" (or "undefined"),
   *       and truncate to {@link #MAX_OUTPUT_SIZE}.</li>
   * </ul>
   */
  static String formatOutput(SandboxResult result) {
    String rawStdout = result.stdoutString();
    String rawStderr = result.stderrString();
    int exit = result.exitCode();

    String lastExpr = null;
    String userStdout = rawStdout;
    int markerIdx = rawStdout.indexOf(LAST_EXPR_MARKER);
    if (markerIdx >= 0) {
      userStdout = rawStdout.substring(0, markerIdx);
      lastExpr = rawStdout.substring(markerIdx + LAST_EXPR_MARKER.length());
    }

    String stderr = rawStderr.trim();
    if (exit != 0 && !stderr.isEmpty()) {
      return classifyError(stderr);
    }

    StringBuilder sb = new StringBuilder();
    String trimmedStdout = userStdout.trim();
    if (!trimmedStdout.isEmpty()) {
      sb.append("Output:\n").append(trimmedStdout).append("\n\n");
    }
    if (!stderr.isEmpty()) {
      sb.append("Errors:\n").append(stderr).append("\n\n");
    }
    if (lastExpr == null) {
      // No marker — the wrapper saw `typeof _r === 'undefined'`.
      if (sb.length() == 0) return "Result: undefined";
      sb.append("Result: undefined");
    } else {
      sb.append("Result: ").append(lastExpr);
    }

    String output = sb.toString().trim();
    if (output.length() > MAX_OUTPUT_SIZE) {
      output = output.substring(0, MAX_OUTPUT_SIZE)
          + "\n... (output truncated, exceeded " + MAX_OUTPUT_SIZE + " chars)";
    }
    return output;
  }

  /** Classify a non-empty stderr stream into the catalog's "Syntax Error"/"Runtime Error" envelope. */
  static String classifyError(String stderr) {
    if (stderr.contains("SyntaxError")) {
      return "Syntax Error: " + extractFirstMeaningfulLine(stderr);
    }
    return "Runtime Error: " + extractFirstMeaningfulLine(stderr);
  }

  /** Pick the first non-empty, non-preamble line; falls back to the whole trimmed stderr. */
  private static String extractFirstMeaningfulLine(String stderr) {
    for (String line : stderr.split("\n")) {
      String trimmed = line.trim();
      if (trimmed.isEmpty()) continue;
      if (trimmed.startsWith("[stdin]:")) continue;     // Node eval preamble
      if (trimmed.startsWith("evalmachine.")) continue; // Node evalmachine path
      return trimmed;
    }
    return stderr.trim();
  }

  private static String envOrDefault(String name, String def) {
    String v = System.getenv(name);
    return v == null || v.isBlank() ? def : v;
  }

  private static void requireNonBlank(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  @Override
  public void close() {
    // No persistent state — each call uses its own sandbox.
  }
}
