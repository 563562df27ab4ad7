/*
 * Holds the limits on one command; standard() gives 1024 cpu shares, 512 memory and disk, a
 * 30-second timeout, 64 processes and 1,000,000 output bytes.
 */
package com.zalsavan.quality.sandbox;

import java.time.Duration;

/** Limits on one sandboxed command. */
public record ResourceLimits(int cpuShares, long memoryMb, long diskMb, Duration timeout,
        int maxProcesses, long maxOutputBytes) {

    public static ResourceLimits standard() {
        return new ResourceLimits(1024, 512, 512, Duration.ofSeconds(30), 64, 1_000_000);
    }
}
