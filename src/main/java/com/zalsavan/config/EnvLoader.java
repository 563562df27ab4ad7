package com.zalsavan.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a setting: the environment variable of that name, else the same key in a {@code .env}
 * file (lines of {@code KEY=value}) in the working directory; null when neither has it.
 */
public final class EnvLoader {

    private static final Map<String, String> DOT_ENV = readDotEnv(Path.of(".env"));

    private EnvLoader() {
    }

    public static String get(String name) {
        String value = System.getenv(name);
        return value != null ? value : DOT_ENV.get(name);
    }

    private static Map<String, String> readDotEnv(Path file) {
        Map<String, String> values = new HashMap<>();
        if (!Files.isRegularFile(file)) return values;
        try {
            for (String line : Files.readAllLines(file)) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // An unreadable .env leaves only the environment.
        }
        return values;
    }
}
