package com.zalsavan.tools.project;

import java.util.List;

/** Parsed AGENTS.md (or fallback CLAUDE.md / README.md) content. The {@code intro} is everything before the first {@code ## …} heading; the rest is grouped into {@code sections}. */
public record AgentsMdContent(String intro, List<AgentsMdSection> sections) {}
