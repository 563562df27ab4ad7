package com.zalsavan.quality.sandbox;

/** Whether a sandboxed command may use the network. */
public record NetPolicy(boolean allowNetwork) {

    public static NetPolicy denyAll() {
        return new NetPolicy(false);
    }
}
