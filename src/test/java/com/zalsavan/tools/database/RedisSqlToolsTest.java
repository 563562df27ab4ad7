/*
 * Integration tests for RedisTools and SqlTools against live Redis, PostgreSQL and MariaDB
 * servers, each found through an environment variable or a fixed loopback fallback. The Redis test
 * writes two keys, one of them with an expiry, reads them back, lists them by pattern, checks the
 * remaining TTL and deletes them. The SQL test reseeds a three-row fruit table on each database
 * before querying it through SqlTools, so no run depends on what an earlier run left behind.
 */
package com.zalsavan.tools.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Runs against the real Redis, PostgreSQL and MariaDB servers that .ci/run starts. */
class RedisSqlToolsTest {

    static final String REDIS = System.getenv().getOrDefault("REDIS_URL", "redis://127.0.0.1:6390");
    static final String POSTGRES = System.getenv().getOrDefault("TEST_POSTGRES_JDBC_URL", "jdbc:postgresql://127.0.0.1:5432/tools");
    static final String MARIADB = System.getenv().getOrDefault("TEST_MARIADB_JDBC_URL", "jdbc:mariadb://127.0.0.1:3306/tools");

    @Test
    void redisSetGetKeysTtlDel() {
        RedisTools redis = new RedisTools(REDIS);
        redis.redisSet("test:a", "alpha", 0);
        redis.redisSet("test:b", "beta", 100);
        assertEquals("alpha", redis.redisGet("test:a"));
        assertEquals("beta", redis.redisGet("test:b"));
        String keys = String.valueOf(redis.redisKeys("test:*", 0));
        assertTrue(keys.contains("test:a") && keys.contains("test:b"), keys);
        assertTrue(String.valueOf(redis.redisTtl("test:b")).matches("(?s).*\\b(100|99)\\b.*"), String.valueOf(redis.redisTtl("test:b")));
        redis.redisDel(List.of("test:a", "test:b"));
        // A key that no longer exists reads back as the text "(nil)", not as null.
        assertEquals("(nil)", redis.redisGet("test:a"));
        // Building a RedisTools with a null URL and then calling redisGet must end in
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new RedisTools(null).redisGet("test:a"));
    }

    /**
     * Drops and recreates fruit so every run starts from the same three rows: apple 3, pear 5 and
     * plum 7. Both databases must accept the tools/tools login.
     */
    static void seed(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "tools", "tools"); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS fruit");
            s.execute("CREATE TABLE fruit (name VARCHAR(20), qty INT)");
            s.execute("INSERT INTO fruit VALUES ('apple', 3), ('pear', 5), ('plum', 7)");
        }
    }

    @Test
    void sqlQueryOnPostgresAndMariadb() throws Exception {
        for (String url : new String[] {POSTGRES, MARIADB}) {
            seed(url);
            SqlTools sql = new SqlTools(url, "tools", "tools", 2);
            // The condition qty > 4 keeps pear (5) and plum (7), and ORDER BY puts pear first, so
            // rowCount is 2.
            Map<String, Object> r = sql.sqlQuery("SELECT name, qty FROM fruit WHERE qty > ? ORDER BY qty", List.of(4), 0);
            assertEquals(2, r.get("rowCount"), url);
            assertEquals("pear", ((List<Map<String, Object>>) r.get("rows")).get(0).get("name"));
            assertEquals(2, sql.sqlQuery("SELECT * FROM fruit", List.of(), 10).get("rowCount"), "capped at 2");
            // Anything that is not a read is refused. The second case hides a DELETE after a line
            // comment that holds an apostrophe, and it must still be refused.
            assertThrows(IllegalArgumentException.class, () -> sql.sqlQuery("DELETE FROM fruit", List.of(), 0));
            assertThrows(IllegalArgumentException.class, () -> sql.sqlQuery("SELECT 1 -- it's one\n; DELETE FROM fruit", List.of(), 0));
            // The self-join returns name and qty from both f and g, and each row map must keep all
            // four columns even though the names repeat.
            Map<String, Object> joined = sql.sqlQuery("SELECT * FROM fruit f JOIN fruit g ON g.name = f.name", List.of(), 1);
            assertEquals(4, ((List<Map<String, Object>>) joined.get("rows")).get(0).size(), joined.toString());
        }
        assertThrows(IllegalStateException.class, () -> new SqlTools(null, null, null).sqlQuery("SELECT 1", List.of(), 0));
    }
}
