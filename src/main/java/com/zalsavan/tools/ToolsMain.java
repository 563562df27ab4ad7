/*
 * Builds one registry holding every tool and runs one tool from the command line. createRegistry
 * first sets the https proxy properties. It then makes the shared file guard and docling provider
 * and hands them to the tool classes that take them. Last, it gives SystemTools the finished
 * registry. With no arguments, main prints the tool names. Otherwise it invokes args[0] with
 * args[1], or with {} when args[1] is absent. It prints a String result as it is and any other
 * result as pretty-printed JSON, and exits with 1 on any exception.
 */
package com.zalsavan.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.config.EnvLoader;
import com.zalsavan.mcp.client.McpClient;
import com.zalsavan.tools.audio.TextToSpeechTools;
import com.zalsavan.tools.code.E2BSandboxTools;
import com.zalsavan.tools.code.JsExecutionTools;
import com.zalsavan.tools.communication.MessagingTools;
import com.zalsavan.tools.database.QdrantTools;
import com.zalsavan.tools.database.RedisTools;
import com.zalsavan.tools.database.SqlTools;
import com.zalsavan.tools.database.WeaviateTools;
import com.zalsavan.tools.document.docling.DoclingProvider;
import com.zalsavan.tools.document.docling.DoclingTools;
import com.zalsavan.tools.file.CsvTools;
import com.zalsavan.tools.file.FileGuardConfig;
import com.zalsavan.tools.file.FileIoTools;
import com.zalsavan.tools.file.JsonTools;
import com.zalsavan.tools.file.MarkdownTools;
import com.zalsavan.tools.file.PdfTools;
import com.zalsavan.tools.fintech.LightningTools;
import com.zalsavan.tools.fintech.PaymentAnalyticsTools;
import com.zalsavan.tools.memory.MemoryTools;
import com.zalsavan.tools.method.ToolMethod;
import com.zalsavan.tools.method.ToolMethodRegistry;
import com.zalsavan.tools.productivity.GoogleTools;
import com.zalsavan.tools.project.ProjectTools;
import com.zalsavan.tools.scraping.ScrapingTools;
import com.zalsavan.tools.search.QnATools;
import com.zalsavan.tools.search.SpecializedSearchTools;
import com.zalsavan.tools.search.WebScrapingTools;
import com.zalsavan.tools.search.WebSearchTools;
import com.zalsavan.tools.system.SystemTools;
import com.zalsavan.tools.utility.UtilityTools;

import java.util.List;

/**
 * The program's start: creates every tool class with the settings it reads, puts them into one
 * registry, and runs {@code <tool_name> '<json arguments>'}, or lists the tools when given none.
 */
public final class ToolsMain {

    private ToolsMain() {
    }

    /** Every tool of the project in one registry, which SystemTools' tool_search reads too. */
    public static ToolMethodRegistry createRegistry() throws Exception {
        servicesProxy();
        FileGuardConfig guard = FileGuardConfig.defaults();
        DoclingProvider docling = doclingProvider();
        SystemTools systemTools = new SystemTools();
        ToolMethodRegistry registry = new ToolMethodRegistry(
                new FileIoTools(guard), new PdfTools(guard, docling), new CsvTools(guard),
                new JsonTools(guard), new MarkdownTools(guard), new ProjectTools(), new UtilityTools(),
                new RedisTools(), new SqlTools(), new QdrantTools(), new WeaviateTools(), new GoogleTools(),
                new ScrapingTools(), new DoclingTools(docling, guard), new TextToSpeechTools(),
                new E2BSandboxTools(), new JsExecutionTools(), new QnATools(), new WebSearchTools(),
                new SpecializedSearchTools(), new WebScrapingTools(), new MessagingTools(),
                new LightningTools(), new PaymentAnalyticsTools(), new MemoryTools(), systemTools);
        // SystemTools is part of the registry it needs, so it is constructed before the registry
        // and handed the registry afterwards.
        systemTools.setRegistry(registry);
        return registry;
    }

    /**
     * ZALSAVAN_SERVICES_PROXY (host:port) sends every https call the tools make through that HTTP
     * proxy, such as the services stand-in, which then trust the certificates in the PKCS12 file
     * ZALSAVAN_SERVICES_TRUSTSTORE. Calls to localhost and 127.* stay direct.
     */
    public static void servicesProxy() {
        String proxy = EnvLoader.get("ZALSAVAN_SERVICES_PROXY");
        if (proxy == null || proxy.isBlank()) {
            return;
        }
        // The value is split at its last colon, so "host:8080" gives host "host" and port "8080".
        // The value must contain a colon: with none, substring(0, -1) throws.
        int colon = proxy.lastIndexOf(':');
        System.setProperty("https.proxyHost", proxy.substring(0, colon).trim());
        System.setProperty("https.proxyPort", proxy.substring(colon + 1).trim());
        String trustStore = EnvLoader.get("ZALSAVAN_SERVICES_TRUSTSTORE");
        if (trustStore != null && !trustStore.isBlank()) {
            // Setting javax.net.ssl.trustStore replaces the JVM's default trust store, so https
            // connections trust only the certificates in that file.
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    /** DOCLING_MCP_COMMAND starts an MCP server, else DOCLING_COMMAND names the docling CLI. */
    static DoclingProvider doclingProvider() throws Exception {
        String mcpCommand = EnvLoader.get("DOCLING_MCP_COMMAND");
        if (mcpCommand != null && !mcpCommand.isBlank()) {
            // The command is split on whitespace, so no argument can contain a space: "python -m
            // server" gives three arguments. McpClient starts the server and does the handshake
            // right here, so a server that fails makes createRegistry throw.
            return DoclingProvider.mcp(new McpClient(List.of(mcpCommand.trim().split("\\s+"))));
        }
        String command = EnvLoader.get("DOCLING_COMMAND");
        // Falls back to DoclingProvider.noOp() when neither variable has a non-blank value.
        return command != null && !command.isBlank() ? DoclingProvider.subprocess(command) : DoclingProvider.noOp();
    }

    public static void main(String[] args) throws Exception {
        ToolMethodRegistry registry = createRegistry();
        if (args.length == 0) {
            for (ToolMethod tool : registry.all()) {
                System.out.println(tool.name());
            }
            System.exit(0);
        }
        try {
            // When no second argument is given, {} is passed, so a tool whose parameters are all
            // optional can be run by its name alone.
            Object result = registry.invoke(args[0], args.length > 1 ? args[1] : "{}");
            System.out.println(result instanceof String s ? s
                    : new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(result));
            System.exit(0);
        } catch (Exception e) {
            // Prints the exception's toString, which is its class name and message, then exits
            // with status 1.
            System.err.println("error: " + e);
            System.exit(1);
        }
    }
}
