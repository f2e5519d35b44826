package com.galdalin.bitbucketcloud.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;

/**
 * Runs the client as main does, or any call on clients made inside it, and keeps what it printed.
 */
class CliRun {
    final Object returned;
    final String out;
    final String err;

    private CliRun(Object returned, String out, String err) {
        this.returned = returned;
        this.out = out;
        this.err = err;
    }

    /**
     * Same as main: a new client and Base each time. The result is the ExitCode, or the exception
     * that was thrown.
     */
    static CliRun run(String... args) {
        return capture(() -> new BitbucketCloudClient(new Base()).doWork(args));
    }

    /** The call's result (or the exception it threw) and what was printed while it ran. */
    static CliRun capture(Callable<Object> call) {
        // Clients made inside the call print into these buffers. The finally block always restores
        // the real streams, so a failing call does not leave later tests writing into a buffer.
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        try {
            // UTF-8 both ways, so paths with é compare as written.
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            Object result;
            try {
                result = call.call();
            } catch (Exception exception) {
                // The exception becomes the result, so ok() is false and toString shows it.
                result = exception;
            }
            return new CliRun(result, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    boolean ok() {
        return returned == CliClient.ExitCode.SUCCESS;
    }

    @Override
    public String toString() {
        return returned + "\n" + out + "\n" + err;
    }
}
