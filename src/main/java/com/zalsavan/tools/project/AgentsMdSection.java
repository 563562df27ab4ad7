package com.zalsavan.tools.project;

/** A single H2+ section inside an AGENTS.md. */
public record AgentsMdSection(int level, String title, String body) {}
