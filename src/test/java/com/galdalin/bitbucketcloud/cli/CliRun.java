package com.galdalin.bitbucketcloud.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;

/**
 * Runs the client as main does and keeps what it printed.
 */
class CliRun {
    final CliClient.ExitCode exitCode;
    final String out;
    final String err;

    private CliRun(CliClient.ExitCode exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    static CliRun run(String... args) {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            CliClient.ExitCode exitCode = new BitbucketCloudClient(new Base()).doWork(args);
            return new CliRun(exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    boolean ok() {
        return exitCode == CliClient.ExitCode.SUCCESS;
    }

    @Override
    public String toString() {
        return exitCode + "\n" + out + "\n" + err;
    }
}
