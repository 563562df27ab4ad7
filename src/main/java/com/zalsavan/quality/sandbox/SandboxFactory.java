package com.zalsavan.quality.sandbox;

/** Creates sandboxes of one backend. */
public interface SandboxFactory {

    Sandbox create(SandboxSpec spec) throws SandboxException;

    /** The backend of the given id; "process" runs commands as local child processes. */
    static SandboxFactory byId(String id) {
        if ("process".equals(id)) {
            return ProcessSandbox::new;
        }
        throw new IllegalArgumentException("unknown sandbox backend: " + id);
    }
}
