/*
 * Runs an MCP server as a child process and talks to it over the process's standard input and
 * output. The constructor starts the process and completes the handshake, and executeTool then
 * sends tools/call requests. Each request takes the next id from a counter, writes one line of
 * JSON and reads lines until one carries the same id, skipping any others. Both request and
 * executeTool are synchronized on the client, so one exchange finishes before the next one starts.
 */
package com.zalsavan.mcp.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A Model Context Protocol client over stdio: starts the server command, sends JSON-RPC
 * {@code initialize} and the {@code notifications/initialized} notification, then one
 * {@code tools/call} at a time, each message a line of JSON.
 */
public class McpClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Process process;
    private final BufferedReader in;
    private final OutputStream out;
    private long nextId = 1;
    private boolean initialized;

    /** Starts the server and completes the initialize handshake. */
    public McpClient(List<String> command) throws IOException, McpException {
        // The server's stderr is inherited rather than piped, so its log output goes to this
        // program's stderr and never waits in an unread pipe.
        this.process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        this.in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        this.out = process.getOutputStream();
        request("initialize", Map.of("protocolVersion", "2024-11-05", "capabilities", Map.of(),
                "clientInfo", Map.of("name", "zalsavan-tools", "version", "1.0.0")));
        // The notification has no id and gets no reply, so it goes through send directly; request
        // would wait for a reply that never comes.
        send(MAPPER.createObjectNode().put("jsonrpc", "2.0").put("method", "notifications/initialized"));
        initialized = true;
    }

    public boolean isConnected() {
        return process.isAlive();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Calls a server tool and returns the {@code content} of its result. */
    public synchronized JsonNode executeTool(String name, Map<String, Object> arguments) throws McpException {
        JsonNode result = request("tools/call", Map.of("name", name, "arguments", arguments));
        // isError marks a failure reported inside a successful JSON-RPC reply, and the tool's
        // content is put into the exception message.
        if (result.path("isError").asBoolean(false)) {
            throw new McpException("tool " + name + " failed: " + result.path("content"));
        }
        return result.path("content");
    }

    private synchronized JsonNode request(String method, Object params) throws McpException {
        long id = nextId++;
        ObjectNode message = MAPPER.createObjectNode().put("jsonrpc", "2.0").put("id", id).put("method", method);
        message.set("params", MAPPER.valueToTree(params));
        try {
            send(message);
            for (String line; (line = in.readLine()) != null; ) {
                JsonNode reply = MAPPER.readTree(line);
                // A reply without a numeric id reads as -1 and is skipped like a reply to another
                // id. Ids start at 1, so -1 never matches.
                if (reply.path("id").asLong(-1) != id) continue;
                if (reply.has("error")) {
                    throw new McpException(method + " failed: " + reply.get("error").path("message").asText());
                }
                // A reply with neither error nor result gives a missing node here, and
                // executeTool's path calls then fall back to their defaults.
                return reply.path("result");
            }
        } catch (IOException e) {
            throw new McpException(method + " failed: " + e.getMessage());
        }
        // Reached when readLine returns null, meaning the server closed its output before a
        // matching reply arrived.
        throw new McpException(method + " failed: the server closed its output");
    }

    private void send(JsonNode message) throws IOException {
        out.write((MAPPER.writeValueAsString(message) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A JSON-RPC error, a tool's error result, or a broken connection. */
    public static class McpException extends Exception {
        public McpException(String message) {
            super(message);
        }
    }
}
