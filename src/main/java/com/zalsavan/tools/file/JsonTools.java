/*
 * Runs one JsonPath query against JSON given either as a file path or as inline text, and returns
 * the match serialized back to JSON. resolveJsonContent chooses between the two with a textual
 * path test and, for files, reads through FileGuard.checkRead with a json-only default extension
 * list. The query result is then rendered by formatResult using a shared ObjectMapper.
 */
package com.zalsavan.tools.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

/**
 * JsonPath query tool.
 *
 * <p>Returns the <em>formatted</em> result of a JsonPath expression applied to a
 * JSON file or in-line JSON string. File inputs are routed through
 * {@link FileGuard#checkRead} (sandbox + extension whitelist for {@code .json} +
 * size cap); inline JSON is parsed directly.</p>
 */
public class JsonTools {

    public static final Set<String> DEFAULT_EXTENSIONS = Set.of("json");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final FileGuardConfig guardConfig;

    public JsonTools() {
        this(FileGuardConfig.defaults());
    }

    public JsonTools(FileGuardConfig guardConfig) {
        this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
    }

    @Tool(
            name = "json_query",
            description = "Query JSON data with a JsonPath expression. The first argument is either a "
                    + "file path (.json suffix or starts with / or ./) or a literal JSON string. The "
                    + "second argument is a JsonPath expression like $.users[*].name, $..author, "
                    + "$.items[?(@.price<10)]. Returns the matched value(s) as a JSON-formatted string, "
                    + "or 'No results found for path: …' when the path matches nothing.",
            keywords = {"json", "jsonpath", "query", "extract"},
            idempotent = true
    )
    public String jsonQuery(
            @ToolParam(description = "Absolute file path to a .json file, or a literal JSON string")
            String path,
            @ToolParam(description = "JsonPath expression — see https://github.com/json-path/JsonPath#operators")
            String jsonPath) throws IOException {
        // Content is resolved outside the try, so sandbox, size and I/O failures on a file path
        // propagate to the caller instead of becoming a message.
        String json = resolveJsonContent(path);
        try {
            Object result = JsonPath.parse(json).read(jsonPath);
            return formatResult(result);
        } catch (PathNotFoundException e) {
            return "No results found for path: " + jsonPath;
        } catch (RuntimeException e) {
            return "Invalid JsonPath expression: " + e.getMessage();
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    private String resolveJsonContent(String source) throws IOException {
        if (looksLikePath(source)) {
            Path resolved = FileGuard.checkRead(source, guardConfig, DEFAULT_EXTENSIONS);
            return Files.readString(resolved);
        }
        return source;
    }

    private static boolean looksLikePath(String source) {
        // Any string ending in .json or starting with / or ./ is treated as a file path;
        // everything else, such as {"a":1}, is parsed directly as JSON.
        return source.endsWith(".json")
                || source.startsWith("/")
                || source.startsWith("./");
    }

    private String formatResult(Object result) throws IOException {
        // A match on a JSON null returns the literal text null without going through the mapper;
        // serialization errors surface as IOException.
        if (result == null) {
            return "null";
        }
        return MAPPER.writeValueAsString(result);
    }
}
