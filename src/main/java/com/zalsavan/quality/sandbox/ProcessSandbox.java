package com.zalsavan.quality.sandbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The "process" backend: runs each command as a local child process with the spec's environment
 * only, in the spec's working directory or in a temporary one of its own, killed at the timeout
 * and with each output stream cut at maxOutputBytes. A local process cannot apply the image,
 * file-system mounts, network policy, cpu shares, memory, disk or process limits: they are
 * carried in the spec but not enforced here.
 */
final class ProcessSandbox implements Sandbox {

    private final SandboxSpec spec;
    private final Path tempDir;

    ProcessSandbox(SandboxSpec spec) throws SandboxException {
        this.spec = spec;
        try {
            this.tempDir = spec.workingDir().isPresent() ? null : Files.createTempDirectory("sandbox-");
        } catch (IOException e) {
            throw new SandboxException("cannot create working directory", e);
        }
    }

    @Override
    public SandboxResult execute(Command command) throws SandboxException {
        ProcessBuilder pb = new ProcessBuilder(command.argv())
                .directory(spec.workingDir().orElse(tempDir).toFile());
        pb.environment().clear();
        pb.environment().putAll(spec.env());
        long cap = spec.resourceLimits().maxOutputBytes();
        try {
            Process process = pb.start();
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(process.getInputStream(), cap));
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream(), cap));
            try (OutputStream stdin = process.getOutputStream()) {
                if (command.stdin() != null) {
                    stdin.write(command.stdin().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // The process may exit without reading its input.
            }
            boolean finished = process.waitFor(spec.resourceLimits().timeout().toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) {
                process.destroyForcibly().waitFor();
            }
            return new SandboxResult(out.get(), err.get(), finished ? process.exitValue() : -1, !finished);
        } catch (IOException | ExecutionException e) {
            throw new SandboxException("cannot run " + command.argv().get(0), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SandboxException("interrupted", e);
        }
    }

    /** Reads the stream to its end, keeping at most cap bytes. */
    private static String read(InputStream in, long cap) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (in) {
            for (int n; (n = in.read(buf)) > 0; ) {
                kept.write(buf, 0, (int) Math.max(0, Math.min(n, cap - kept.size())));
            }
        } catch (IOException e) {
            // A killed process closes its streams; what was read stays.
        }
        return kept.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        if (tempDir == null) return;
        try (Stream<Path> files = Files.walk(tempDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // Left for the system's temporary-file cleanup.
        }
    }
}
