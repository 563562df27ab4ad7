package com.zalsavan.quality.sandbox;

/** An isolated place to run commands; closing it releases what it holds. */
public interface Sandbox extends AutoCloseable {

    SandboxResult execute(Command command) throws SandboxException;

    @Override
    void close();
}
