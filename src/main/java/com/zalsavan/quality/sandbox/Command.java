package com.zalsavan.quality.sandbox;

import java.util.List;

/** A command line and the text written to its standard input (null for none). */
public record Command(List<String> argv, String stdin) {

    public static Command of(String... argv) {
        return new Command(List.of(argv), null);
    }

    public static Command withStdin(List<String> argv, String stdin) {
        return new Command(List.copyOf(argv), stdin);
    }
}
