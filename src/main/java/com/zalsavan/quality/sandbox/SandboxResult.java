package com.zalsavan.quality.sandbox;

/** What a command left: its output, exit code, and whether it was killed at the timeout. */
public record SandboxResult(String stdoutString, String stderrString, int exitCode,
        boolean timedOut) {
}
