/*
 * Provides four tool methods that read context files from a project directory. Three of them
 * resolve the directory the same way: a null, blank or "." argument falls back to the user.dir
 * system property, and anything else is trimmed. CONTEXT_FILES is the shared list of names and
 * their priority order. projectContext concatenates every distinct match, agentsmdParse parses
 * only the first match with AgentsMdParser, projectReadFile reads one file whose name is on the
 * list, and agentsmdGenerate passes the root to AgentsMdGenerator. The class holds no mutable
 * state, so calls can come in any order.
 */
package com.zalsavan.tools.project;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectTools {

    private static final Logger logger = LoggerFactory.getLogger(ProjectTools.class);

    /**
     * Order matters here: agentsmdParse takes the first regular file in this order, so AGENTS.md
     * spellings outrank CLAUDE.md, which outranks README.md; projectContext emits sections in this
     * order; projectReadFile matches names against it by exact, case-sensitive equality.
     */
    static final String[] CONTEXT_FILES = {
        "AGENTS.md", "agents.md", ".agents.md", "CLAUDE.md", "claude.md", ".claude.md", "README.md", "readme.md"
    };

    /**
     * Aggregate AGENTS.md / CLAUDE.md / README.md context from the project root into a single string the LLM can use. Returns a short "none found" note when no context files exist.
     */
    @Tool(
            name = "project_context",
            description = "Aggregate the project's AGENTS.md / CLAUDE.md / README.md context files into a single string the LLM can scan to pick up project-specific conventions. {path} is the project root (defaults to the JVM's working directory). Returns a markdown-style block with each file's header + content. Pure-filesystem; no auth.",
            keywords = {"project", "context", "agents", "claude", "readme", "conventions"},
            idempotent = true)
    public String projectContext(
            @ToolParam(
                            description = "Project root directory (defaults to JVM working dir)",
                            required = false,
                            defaultValue = "")
                    String path)
            throws IOException {
        // For example, null, "  " and " . " all become the working directory, while " docs "
        // becomes "docs", a relative path resolved against that directory.
        String pathStr = (path == null || path.isBlank() || ".".equals(path.trim()))
                ? System.getProperty("user.dir")
                : path.trim();
        Path projectPath = Paths.get(pathStr);

        // Checking existence first lets a missing root fail with NoSuchFileException carrying the
        // given string, kept apart from the not-a-directory case below.
        if (!Files.exists(projectPath)) {
            throw new NoSuchFileException(pathStr);
        }
        if (!Files.isDirectory(projectPath)) {
            throw new IllegalArgumentException(
                    "project_context — path is not a directory: " + pathStr + " (use project_read_file for single files)");
        }

        StringBuilder sb = new StringBuilder();
        // The heading shows the absolute form even when the caller passed a relative path.
        sb.append("# Project Context — ")
                .append(projectPath.toAbsolutePath())
                .append("\n\n");

        boolean foundAny = false;
        Set<Path> seen = new HashSet<>();   // AGENTS.md and agents.md are one file where case is ignored
        for (String filename : CONTEXT_FILES) {
            Path file = projectPath.resolve(filename);
            // The && short-circuit calls toRealPath only for an existing regular file; otherwise
            // toRealPath would throw for a missing name. Symlinks to the same target also collapse
            // to one entry, since add returns false for a real path already seen.
            if (Files.isRegularFile(file) && seen.add(file.toRealPath())) {
                foundAny = true;
                // The header shows the candidate name from the array, not the on-disk spelling, so
                // the first listed spelling that matches is the one printed.
                sb.append("## ").append(filename).append("\n\n");
                // Each file is read whole with readString's UTF-8 decoding and followed by a blank
                // line and a --- separator, so the output ends with a separator after the last
                // file.
                sb.append(Files.readString(file)).append("\n\n");
                sb.append("---\n\n");
            }
        }
        // With no matches the result is the heading plus this note rather than an exception,
        // unlike agentsmdParse.
        if (!foundAny) {
            sb.append("(no AGENTS.md / CLAUDE.md / README.md found in this directory)\n");
        }
        return sb.toString();
    }

    /**
     * Read a single file (raw content, no parsing).
     */
    @Tool(
            name = "project_read_file",
            description =
                    "Read a single context file (AGENTS.md / CLAUDE.md / README.md / etc.) by absolute path. Returns the raw file content. Throws NoSuchFileException when the path doesn't exist. Pure-filesystem; no auth.",
            keywords = {"project", "context", "read", "file"},
            idempotent = true)
    public String projectReadFile(@ToolParam(description = "Absolute path to the context file") String filePath)
            throws IOException {
        if (filePath == null || filePath.isBlank()) {
            throw new IllegalArgumentException("filePath must not be blank");
        }
        Path file = Paths.get(filePath);
        if (!Files.exists(file)) {
            throw new NoSuchFileException(filePath);
        }
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("project_read_file — path is not a regular file: " + filePath);
        }
        // Only the last name element is compared, so /any/dir/README.md passes while notes.md or
        // Readme.md is rejected; String.valueOf turns a null file name into "null", which never
        // matches.
        if (!List.of(CONTEXT_FILES).contains(String.valueOf(file.getFileName()))) {
            throw new IllegalArgumentException("project_read_file — not a context file "
                    + String.join(" / ", CONTEXT_FILES) + ": " + filePath);
        }
        return Files.readString(file);
    }

    /**
     * Parse a project's {@code AGENTS.md} (or fall back to {@code CLAUDE.md} / {@code README.md}) into structured sections an agent can route on. Throws {@link java.nio.file.NoSuchFileException} when the path or every context file is missing; throws {@link IllegalArgumentException} when the path is not a directory.
     */
    @Tool(
            name = "agentsmd_parse",
            description =
                    "Parse a project's AGENTS.md (or fall back to CLAUDE.md / README.md) into structured sections an agent can route on. Returns an object with `intro` (content before the first `## …` heading) and `sections` (ordered list of {level, title, body}). Unlike project_context, this returns structure rather than a single concatenated string, so callers can pull out e.g. just the \"Setup\" section. Pure-filesystem; no auth.",
            keywords = {"agents", "agentsmd", "parse", "sections", "context", "project"},
            idempotent = true)
    public AgentsMdContent agentsmdParse(
            @ToolParam(
                            description = "Project root directory (defaults to JVM working dir)",
                            required = false,
                            defaultValue = "")
                    String path)
            throws IOException {
        // Same fallback as projectContext: null, blank or "." means the working directory.
        String pathStr = (path == null || path.isBlank() || ".".equals(path.trim()))
                ? System.getProperty("user.dir")
                : path.trim();
        Path projectPath = Paths.get(pathStr);

        if (!Files.exists(projectPath)) {
            throw new NoSuchFileException(pathStr);
        }
        if (!Files.isDirectory(projectPath)) {
            throw new IllegalArgumentException("agentsmd_parse — path is not a directory: " + pathStr);
        }

        // The loop returns at the first regular file, so when AGENTS.md and README.md both exist
        // only AGENTS.md is parsed and README.md is ignored.
        for (String filename : CONTEXT_FILES) {
            Path file = projectPath.resolve(filename);
            if (Files.isRegularFile(file)) {
                logger.debug("agentsmd_parse — parsing {}", file);
                // An empty file still parses, giving an empty intro and no sections.
                return AgentsMdParser.parse(Files.readString(file));
            }
        }

        // This is reached only when none of the eight names is a regular file; the message uses
        // the absolute root so a relative argument is still traceable.
        throw new NoSuchFileException(
                projectPath.toAbsolutePath() + " (no AGENTS.md / CLAUDE.md / README.md found)");
    }

    /**
     * Generate a draft AGENTS.md by inspecting the project root. Detects the build system from {@code pom.xml} / {@code package.json} / {@code pyproject.toml} / {@code Cargo.toml} / {@code go.mod} and fills in language-appropriate setup + test command guesses. The caller decides whether to write it to disk — this is a draft, not a publish step.
     */
    @Tool(
            name = "agentsmd_generate",
            description =
                    "Generate a draft AGENTS.md by inspecting the project root. Detects the build system from pom.xml / package.json / pyproject.toml / Cargo.toml / go.mod and fills in language-appropriate setup + test commands. Returns the markdown as a string — the caller decides whether to write it to disk. This is a starting point for the user to refine, not a polished doc. Pure-filesystem; no auth.",
            keywords = {"agents", "agentsmd", "generate", "draft", "bootstrap", "scaffold"},
            idempotent = true)
    public String agentsmdGenerate(
            @ToolParam(
                            description = "Project root directory (defaults to JVM working dir)",
                            required = false,
                            defaultValue = "")
                    String path)
            throws IOException {
        String pathStr = (path == null || path.isBlank() || ".".equals(path.trim()))
                ? System.getProperty("user.dir")
                : path.trim();
        Path projectPath = Paths.get(pathStr);

        // Existence is the only check before delegating, so a missing root fails here with
        // NoSuchFileException carrying the given string.
        if (!Files.exists(projectPath)) {
            throw new NoSuchFileException(pathStr);
        }
        return AgentsMdGenerator.generate(projectPath);
    }
}
