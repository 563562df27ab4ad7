/*
 * Parses a document through two tool calls on a caller-supplied MCP client: conversion returns a
 * document key, and exporting that key returns Markdown, which DoclingResultParser scans without
 * JSON. Providers built for the same client share one RemoteCallGate from a weak map keyed by the
 * client. That gate lets at most two conversions per client run at once and spaces the remote
 * calls at least 200 ms apart. Each response is checked for node count and size before its content
 * is read.
 */
package com.zalsavan.tools.document.docling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.mcp.client.McpClient;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class McpDoclingProvider implements DoclingProvider {

    private static final String CONVERT_TOOL = "convert_document_into_docling_document";
    private static final String EXPORT_TOOL = "export_docling_document_to_markdown";
    private static final int MAX_MARKDOWN_CHARS = 1_000_000;
    private static final int MAX_MCP_PAYLOAD_CHARS = 1_100_000;
    private static final Duration MCP_ADMISSION_TIMEOUT = Duration.ofSeconds(30);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Entries vanish once a client is no longer reachable; locking the map in the constructor
     * makes lookup and insert one step, so two providers for one client get the same gate.
     */
    private static final Map<McpClient, RemoteCallGate> CALL_GATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final McpClient suppliedClient;
    private final RemoteCallGate callGate;

    McpDoclingProvider(McpClient client) {
        this.suppliedClient = Objects.requireNonNull(client,
                "client must not be null");
        synchronized (CALL_GATES) {
            this.callGate = CALL_GATES.computeIfAbsent(client,
                    ignored -> new RemoteCallGate());
        }
    }

    @Override
    public boolean available() {
        // Both conditions are required; parse throws IOException when either fails.
        return suppliedClient.isConnected() && suppliedClient.isInitialized();
    }

    @Override
    public DocumentResult parse(Path source) throws IOException {
        Objects.requireNonNull(source, "source must not be null");
        if (!available()) {
            throw new IOException(
                    "The supplied MCP client is not connected and initialized");
        }
        return callDocling(suppliedClient, source, callGate);
    }

    private static DocumentResult callDocling(McpClient client, Path source,
            RemoteCallGate callGate) throws IOException {
        // The admission permit covers both remote calls and is released in the finally block.
        boolean acquired = callGate.acquireConversion();
        try {
            // Rate spacing applies to each remote call, so one conversion waits twice.
            callGate.awaitPermit();
            JsonNode converted = client.executeTool(CONVERT_TOOL,
                    Map.of("source", source.toAbsolutePath().normalize().toString()));
            requireBoundedPayload(converted, "conversion");
            JsonNode conversion = parseTextPayload(converted);
            // Accepts either snake_case or camelCase; a missing key yields "" and is rejected
            // below.
            String documentKey = textField(conversion, "document_key", "documentKey");
            if (documentKey.isBlank()) {
                throw new IOException("Docling MCP conversion returned no document key");
            }
            if (documentKey.length() > 4096) {
                throw new IOException(
                        "Docling MCP conversion returned an oversized document key");
            }
            callGate.awaitPermit();
            JsonNode exported = client.executeTool(EXPORT_TOOL,
                    Map.of("document_key", documentKey, "max_size", MAX_MARKDOWN_CHARS));
            requireBoundedPayload(exported, "export");
            JsonNode exportPayload = parseTextPayload(exported);
            // The export payload may be a bare string or an object with a "markdown" field.
            String markdown = exportPayload.isTextual()
                    ? exportPayload.textValue()
                    : textField(exportPayload, "markdown");
            if (markdown.isBlank()) {
                throw new IOException("Docling MCP export returned empty Markdown");
            }
            if (markdown.length() > MAX_MARKDOWN_CHARS) {
                throw new IOException("Docling MCP export returned oversized Markdown");
            }
            // Empty JSON makes the parser derive tables, formulas and figures from the Markdown
            // only, and doclingJson becomes "".
            return DoclingResultParser.parse(markdown, "");
        } catch (McpClient.McpException e) {
            // Callers only need to handle IOException.
            throw new IOException("Docling MCP tool call failed", e);
        } finally {
            if (acquired) {
                callGate.releaseConversion();
            }
        }
    }

    /**
     * For an array response, the first element whose type is "text" and that has a text field is
     * used. A textual node is parsed as JSON when possible, otherwise it is returned as a text
     * node. For example, [{"type":"text","text":"{\"document_key\":\"k\"}"}] yields an object with
     * document_key "k". Non-textual nodes are returned unchanged.
     */
    private static JsonNode parseTextPayload(JsonNode response) throws IOException {
        JsonNode node = response;
        if (response.isArray()) {
            for (JsonNode item : response) {
                if ("text".equals(item.path("type").asText()) && item.has("text")) {
                    node = item.get("text");
                    break;
                }
            }
        }
        if (!node.isTextual()) {
            return node;
        }
        String text = node.textValue();
        try {
            return MAPPER.readTree(text);
        } catch (IOException ignored) {
            return MAPPER.getNodeFactory().textNode(text);
        }
    }

    /**
     * Returns the text of the first name that is present and non-null, or "" when none is.
     */
    private static String textField(JsonNode node, String... names) {
        for (String name : names) {
            if (node.hasNonNull(name)) {
                return node.get(name).asText("");
            }
        }
        return "";
    }

    /**
     * Walks the tree with an explicit stack, so deep nesting cannot overflow the call stack. Stops
     * at 100,000 nodes or at 1,100,000 characters of value text plus field names, which is 100,000
     * more than the Markdown limit.
     */
    private static void requireBoundedPayload(JsonNode root, String stage)
            throws IOException {
        if (root == null) {
            throw new IOException("Docling MCP " + stage + " returned no payload");
        }
        long chars = 0;
        int nodes = 0;
        ArrayDeque<JsonNode> stack = new ArrayDeque<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            JsonNode node = stack.removeLast();
            if (++nodes > 100_000) {
                throw new IOException("Docling MCP " + stage
                        + " payload is too complex");
            }
            if (node.isValueNode()) {
                chars += node.asText().length();
            } else if (node.isObject()) {
                for (Map.Entry<String, JsonNode> field : node.properties()) {
                    chars += field.getKey().length();
                    stack.add(field.getValue());
                }
            } else {
                // Arrays push each element.
                node.forEach(stack::add);
            }
            if (chars > MAX_MCP_PAYLOAD_CHARS) {
                throw new IOException("Docling MCP " + stage + " payload is too large");
            }
        }
    }

    /**
     * Fair semaphore with two permits caps concurrent conversions per client; the fair lock
     * serializes the spacing check.
     */
    private static final class RemoteCallGate {
        private static final long MIN_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(200);
        private final ReentrantLock lock = new ReentrantLock(true);
        private final Semaphore inFlight = new Semaphore(2, true);
        /**
         * Read and written only while the lock is held.
         */
        private long lastCallNanos;

        boolean acquireConversion() throws IOException {
            try {
                // Waits up to 30 seconds for one of the two permits before giving up.
                if (!inFlight.tryAcquire(MCP_ADMISSION_TIMEOUT.toMillis(),
                        TimeUnit.MILLISECONDS)) {
                    throw new IOException("Docling MCP conversion admission timed out");
                }
                return true;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for Docling MCP admission",
                        e);
            }
        }

        void releaseConversion() {
            inFlight.release();
        }

        void awaitPermit() throws IOException {
            try {
                lock.lockInterruptibly();
                // A previous call 50 ms ago gives a 150 ms sleep; sleeping while holding the lock
                // queues other callers, so successive calls stay spaced.
                long delay = lastCallNanos + MIN_INTERVAL_NANOS - System.nanoTime();
                if (delay > 0L) {
                    TimeUnit.NANOSECONDS.sleep(delay);
                }
                lastCallNanos = System.nanoTime();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while rate-limiting Docling MCP", e);
            } finally {
                // lockInterruptibly can throw before the lock is acquired, so unlock only when it
                // is held.
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }
    }
}
