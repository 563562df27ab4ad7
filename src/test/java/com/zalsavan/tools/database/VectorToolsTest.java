/*
 * Integration tests for QdrantTools and WeaviateTools against an HTTP service at QDRANT_URL and
 * WEAVIATE_URL; both variables default to the same loopback port. Each test creates a collection
 * or class, upserts the three 3-dimensional vectors in VECTORS, checks the count and the listing,
 * runs nearest-neighbour searches, and expects IOException from requests that must fail.
 */
package com.zalsavan.tools.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Runs against the Qdrant/Weaviate stand-in (stubs/VectorStub.java) at QDRANT_URL and WEAVIATE_URL. */
class VectorToolsTest {

    static final String QDRANT = System.getenv().getOrDefault("QDRANT_URL", "http://127.0.0.1:6333");
    static final String WEAVIATE = System.getenv().getOrDefault("WEAVIATE_URL", "http://127.0.0.1:6333");
    /**
     * The first vector is the x axis, the second the y axis, and the third a diagonal between
     * them, so the search order is easy to predict.
     */
    static final List<List<Double>> VECTORS = List.of(List.of(1.0, 0.0, 0.0), List.of(0.0, 1.0, 0.0), List.of(0.7, 0.7, 0.0));

    @Test
    void qdrantCreatesFillsCountsAndSearches() throws IOException {
        QdrantTools q = new QdrantTools(QDRANT);
        q.qdrantCreateCollection("docs", 3, "cosine");
        q.qdrantUpsert("docs", List.of(
                Map.of("id", 1, "vector", VECTORS.get(0), "payload", Map.of("tag", "x")),
                Map.of("id", 2, "vector", VECTORS.get(1), "payload", Map.of("tag", "y")),
                Map.of("id", 3, "vector", VECTORS.get(2), "payload", Map.of("tag", "y"))));
        assertEquals(3L, q.qdrantCount("docs").get("points_count"));
        assertTrue(q.qdrantCollections().toString().contains("docs"));
        // The query (0.1, 0.9, 0) lies closest by cosine to point 2 on the y axis and next to the
        // diagonal point 3, so the limit of 2 drops point 1. The ids were upserted as integers but
        // come back as strings.
        List<Map<String, Object>> hits = q.qdrantSearch("docs", List.of(0.1, 0.9, 0.0), 2, "");
        assertEquals(List.of("2", "3"), hits.stream().map(h -> h.get("id")).toList());
        // The filter keeps only tag y, which means points 2 and 3. Against (1, 0, 0) the diagonal
        // scores about 0.71 and point 2 scores 0, so point 3 ranks first. The limit of 5 is larger
        // than the two matches.
        assertEquals(List.of("3", "2"), q.qdrantSearch("docs", List.of(1.0, 0.0, 0.0), 5,
                "{\"must\":[{\"key\":\"tag\",\"match\":{\"value\":\"y\"}}]}").stream().map(h -> h.get("id")).toList());
        // A 2-element query against the 3-dimensional collection must be rejected.
        assertThrows(IOException.class, () -> q.qdrantSearch("docs", List.of(1.0, 0.0), 2, ""));
        assertThrows(IOException.class, () -> q.qdrantCount("absent"));
    }

    @Test
    void weaviateCreatesFillsCountsAndSearches() throws IOException {
        WeaviateTools w = new WeaviateTools(WEAVIATE);
        String cls = "articleNotes" + System.nanoTime();
        w.weaviateCreateClass(cls);
        Map<String, Object> up = w.weaviateUpsert(cls, List.of(
                Map.of("vector", VECTORS.get(0), "payload", Map.of("title", "a")),
                Map.of("vector", VECTORS.get(1), "payload", Map.of("title", "b")),
                Map.of("vector", VECTORS.get(2), "payload", Map.of("title", "c"))));
        assertEquals(3, up.get("succeeded"));
        assertEquals(3L, w.weaviateCount(cls).get("count"));
        // The class is listed with its first letter upper-cased, so articleNotes… must appear as
        // ArticleNotes….
        assertTrue(w.weaviateClasses().toString().contains("A" + cls.substring(1)));
        List<Map<String, Object>> hits = w.weaviateSearch(cls, List.of(0.1, 0.9, 0.0), 2);
        assertEquals(2, hits.size());
        // The nearer hit comes first and has the smaller distance.
        assertTrue((double) hits.get(0).get("distance") < (double) hits.get(1).get("distance"));
        assertThrows(IOException.class, () -> w.weaviateCreateClass(cls));
        assertThrows(IOException.class, () -> w.weaviateSearch("absent", List.of(1.0, 0.0, 0.0), 2));
    }
}
