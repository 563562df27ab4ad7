/*
 * Checks the registry that ToolsMain.createRegistry builds: tool_search ranks, lists and describes
 * tools, and each tool is invoked by name with a JSON argument string. The other test classes
 * share the static registry through start and call.
 */
package com.zalsavan.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsavan.tools.method.ToolMethodRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ToolsMainTest {

    /**
     * Shared by the other test classes through call and start, and null until start first runs.
     */
    static ToolMethodRegistry registry;

    @BeforeAll
    static void start() throws Exception {
        // Builds the registry only on the first call, so the setup of each later test class reuses
        // the same instance.
        if (registry != null) return;
        registry = ToolsMain.createRegistry();
    }

    static String call(String tool, String json) throws Exception {
        // String.valueOf turns a Map or other non-string result into its toString, so assertions
        // can use contains on any tool.
        return String.valueOf(registry.invoke(tool, json));
    }

    @Test
    void toolSearchRanksListsAndDescribes() throws Exception {
        String ranked = call("tool_search", "{\"query\":\"http\"}");
        assertTrue(ranked.contains("1. **http_request** (score: 6)"), ranked);
        String list = call("tool_search", "{\"query\":\"list\"}");
        assertTrue(list.contains("Total: " + registry.all().size() + " tool(s)") && list.contains("- **sql_query**"), list);
        // The "info:" prefix works with both "Info:" and "info:", and with or without a space
        // after the colon.
        String info = call("tool_search", "{\"query\":\"Info: datetime_diff\"}");
        assertTrue(info.contains("- `from` (String) [required]") && info.contains("- `unit` (String) [optional] default=days"), info);
        assertTrue(call("tool_search", "{\"query\":\"info:no_such_tool\"}").startsWith("Tool not found: no_such_tool"));
    }

    @Test
    void invokesByNameWithJsonArguments() throws Exception {
        assertEquals("14", call("calculator", "{\"expression\":\"2 + 3 * 4\"}"));
        // Both a missing required argument and an unknown tool name end in
        // IllegalArgumentException.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> call("hash", "{}"));
        assertTrue(missing.getMessage().contains("missing required argument 'text'"));
        assertThrows(IllegalArgumentException.class, () -> call("no_such_tool", "{}"));
    }
}
