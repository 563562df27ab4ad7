/*
 * Immutable result of one parse: Markdown, tables, formulas and figures as strings, and the raw
 * Docling JSON. The constructor rejects nulls and replaces each list with an unmodifiable
 * List.copyOf copy, which also rejects null elements.
 */
package com.zalsavan.tools.document.docling;

import java.util.List;
import java.util.Objects;

public record DocumentResult(String markdown, List<String> tables,
        List<String> formulas, List<String> figures, String doclingJson) {

    public DocumentResult {
        markdown = Objects.requireNonNull(markdown, "markdown must not be null");
        tables = List.copyOf(Objects.requireNonNull(tables, "tables must not be null"));
        formulas = List.copyOf(Objects.requireNonNull(formulas, "formulas must not be null"));
        figures = List.copyOf(Objects.requireNonNull(figures, "figures must not be null"));
        doclingJson = Objects.requireNonNull(doclingJson, "doclingJson must not be null");
    }

    /**
     * True when at least one of the three lists is non-empty.
     */
    public boolean hasStructuredContent() {
        return !tables.isEmpty() || !formulas.isEmpty() || !figures.isEmpty();
    }
}
