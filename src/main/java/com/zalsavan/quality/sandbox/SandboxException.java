package com.zalsavan.quality.sandbox;

/** A sandbox could not be created or could not run a command. */
public class SandboxException extends Exception {

    public SandboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
