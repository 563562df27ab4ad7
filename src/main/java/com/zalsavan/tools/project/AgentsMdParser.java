package com.zalsavan.tools.project;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Module-internal AGENTS.md parser. Knows nothing about LLMs — pure markdown heading walk.
 */
final class AgentsMdParser {

    private AgentsMdParser() {}

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.+?)(?:\\s+#+)?\\s*$");

    /**
     * Splits markdown into an intro and sections. Each level-2+ heading starts a new section whose body runs until the next level-2+ heading (or end of file); level-1 headings stay in the surrounding text.
     */
    static AgentsMdContent parse(String markdown) {
        if (markdown == null || markdown.isEmpty()) {
            return new AgentsMdContent("", List.of());
        }

        String[] lines = markdown.split("\n", -1);
        StringBuilder intro = new StringBuilder();
        List<AgentsMdSection> sections = new ArrayList<>();

        int currentLevel = -1;
        String currentTitle = null;
        StringBuilder currentBody = null;
        boolean inFence = false;

        for (String line : lines) {
            // Track ``` fenced code blocks so we don't mistake `#foo` inside code for a heading.
            String trimmed = line.stripTrailing();
            if (trimmed.startsWith("```")) {
                inFence = !inFence;
                appendLine(currentBody, intro, currentTitle, line);
                continue;
            }
            if (!inFence) {
                Matcher m = HEADING.matcher(trimmed);
                if (m.matches()) {
                    if (m.group(1).length() >= 2) {
                        // Found a new heading at level 2+; flush previous section.
                        flushSection(sections, currentLevel, currentTitle, currentBody);
                        currentLevel = m.group(1).length();
                        currentTitle = m.group(2).trim();
                        currentBody = new StringBuilder();
                        continue;
                    }
                }
            }
            appendLine(currentBody, intro, currentTitle, line);
        }
        // Final flush.
        flushSection(sections, currentLevel, currentTitle, currentBody);

        String introTrimmed = stripSurroundingBlankLines(intro.toString());
        return new AgentsMdContent(introTrimmed, List.copyOf(sections));
    }

    private static void appendLine(StringBuilder currentBody, StringBuilder intro, String currentTitle, String line) {
        if (currentTitle == null) {
            intro.append(line).append('\n');
        } else {
            currentBody.append(line).append('\n');
        }
    }

    private static void flushSection(
            List<AgentsMdSection> sections, int level, String title, StringBuilder body) {
        if (title == null) {
            return;
        }
        sections.add(new AgentsMdSection(level, title, stripSurroundingBlankLines(body.toString())));
    }

    private static String stripSurroundingBlankLines(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && (s.charAt(start) == '\n' || s.charAt(start) == '\r')) {
            start++;
        }
        while (end > start && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
            end--;
        }
        return s.substring(start, end);
    }
}
