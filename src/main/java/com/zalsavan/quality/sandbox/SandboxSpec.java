/*
 * An immutable description of a sandbox, put together through a mutable Builder whose build()
 * takes a snapshot. env and fsMounts are copied at build time, so later changes to the map or list
 * handed to the builder do not reach a built spec. The builder starts with an empty env and no
 * mounts, a deny-all network policy, the standard limits, warmable false, and no image or working
 * directory.
 */
package com.zalsavan.quality.sandbox;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** How a sandbox is set up; built with {@link #builder()}. */
public final class SandboxSpec {

    private final String image;
    private final Map<String, String> env;
    private final List<String> fsMounts;
    private final NetPolicy networkPolicy;
    private final ResourceLimits resourceLimits;
    private final boolean warmable;
    private final Path workingDir;

    private SandboxSpec(Builder b) {
        this.image = b.image;
        // Map.copyOf and List.copyOf throw on a null map or list and on null keys, values or
        // elements, so build() fails there if any of these were given.
        this.env = Map.copyOf(b.env);
        this.fsMounts = List.copyOf(b.fsMounts);
        this.networkPolicy = b.networkPolicy;
        this.resourceLimits = b.resourceLimits;
        this.warmable = b.warmable;
        this.workingDir = b.workingDir;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String image() { return image; }

    public Map<String, String> env() { return env; }

    public List<String> fsMounts() { return fsMounts; }

    public NetPolicy networkPolicy() { return networkPolicy; }

    public ResourceLimits resourceLimits() { return resourceLimits; }

    public boolean warmable() { return warmable; }

    /**
     * Empty when no directory was set; ProcessSandbox then creates a temporary directory of its
     * own.
     */
    public Optional<Path> workingDir() { return Optional.ofNullable(workingDir); }

    public static final class Builder {
        /**
         * The image has no default and stays null unless it is set.
         */
        private String image;
        private Map<String, String> env = Map.of();
        private List<String> fsMounts = List.of();
        private NetPolicy networkPolicy = NetPolicy.denyAll();
        private ResourceLimits resourceLimits = ResourceLimits.standard();
        private boolean warmable;
        private Path workingDir;

        public Builder image(String image) { this.image = image; return this; }

        public Builder env(Map<String, String> env) { this.env = env; return this; }

        public Builder fsMounts(List<String> fsMounts) { this.fsMounts = fsMounts; return this; }

        public Builder networkPolicy(NetPolicy policy) { this.networkPolicy = policy; return this; }

        public Builder resourceLimits(ResourceLimits limits) { this.resourceLimits = limits; return this; }

        public Builder warmable(boolean warmable) { this.warmable = warmable; return this; }

        public Builder workingDir(Path workingDir) { this.workingDir = workingDir; return this; }

        public SandboxSpec build() { return new SandboxSpec(this); }
    }
}
