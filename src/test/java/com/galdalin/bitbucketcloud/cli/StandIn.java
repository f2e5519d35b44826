/*
 * Builds real git repositories with the git command in a temporary folder, stores each
 * repository's display name, privacy, project and description as bitbucket.* git config keys, and
 * serves the folder with StandInServer on a free port. The server field makes start run its work
 * only once per JVM, and the URL is kept in url and in the system property bitbucketcloud.server
 * for later clients and tests.
 */
package com.galdalin.bitbucketcloud.cli;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * The stand-in server on a free port over git repositories made here, the client pointed at it.
 * alice (the account) owns tools (private, named Tools, project TOOL: a text file, a binary file,
 * a subdirectory, twelve files in many/, two commits, tag v1, then src/a+b c%é.txt) and secret (private); bob owns pub
 * (public) and hidden (private).
 */
class StandIn {
    static StandInServer server;
    static String url;
    static Path folder;

    /**
     * The method is synchronized and checks for an existing server, so callers from several test
     * classes share one server instead of building the repositories twice.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        folder = Files.createTempDirectory("standin");
        Path tools = repository("alice/tools", "Tools", "private true", "project TOOL", "description \"Handy tools and scripts\"");
        Files.createDirectories(tools.resolve("src/lib"));
        Files.createDirectories(tools.resolve("many"));
        Files.writeString(tools.resolve("src/App.java"), "class App {\n}\n");
        Files.writeString(tools.resolve("src/lib/util.js"), "var x = 1;\n");
        Files.write(tools.resolve("logo.bin"), new byte[] {1, 0, 2, (byte) 255});
        // Writes twelve files, f10.txt to f21.txt, all with two-digit numbers.
        for (int i = 10; i < 22; i++) {
            Files.writeString(tools.resolve("many/f" + i + ".txt"), "file " + i + "\n");
        }
        Files.writeString(tools.resolve("run.sh"), "echo one\n");
        git(tools, "add", "-A");
        git(tools, "commit", "-q", "-m", "first commit");
        // Tag v1 points at the first commit, where run.sh reads "echo one". The second version of
        // run.sh and the new src file exist only at the head.
        git(tools, "tag", "v1");
        Files.writeString(tools.resolve("run.sh"), "echo two\n");
        Files.writeString(tools.resolve("src/a+b c%é.txt"), "plus\n");
        git(tools, "add", "-A");
        git(tools, "commit", "-q", "-m", "second commit");
        for (String name : new String[] {"alice/secret", "bob/pub", "bob/hidden"}) {
            // A null title sets no bitbucket.name, so these repositories get only the private flag
            // in their config.
            Path repository = repository(name, null, name.equals("bob/pub") ? "private false" : "private true");
            Files.writeString(repository.resolve("readme.txt"), name + "\n");
            git(repository, "add", "-A");
            git(repository, "commit", "-q", "-m", "start");
        }
        // The server gets the data folder and the one account it accepts, with that account's
        // password and display name.
        server = new StandInServer(folder.toFile(), "alice", "pw", "Alice Able");
        // Port 0 lets the server choose a free port, and start returns the port it actually bound.
        url = "http://localhost:" + server.start(0);
        System.setProperty("bitbucketcloud.server", url);
    }

    private static Path repository(String name, String title, String... config) throws Exception {
        Path repository = folder.resolve(name);
        Files.createDirectories(repository);
        git(repository, "init", "-q");
        git(repository, "config", "user.name", "Alice Able");
        git(repository, "config", "user.email", "alice@example.com");
        if (title != null) {
            git(repository, "config", "bitbucket.name", title);
        }
        for (String entry : config) {
            String[] parts = entry.split(" ", 2);
            // Each entry is split at its first space into key and value; for example description
            // "Handy tools and scripts" becomes bitbucket.description with the quotes removed.
            git(repository, "config", "bitbucket." + parts[0], parts[1].replace("\"", ""));
        }
        return repository;
    }

    private static void git(Path repository, String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = repository.toString();
        System.arraycopy(args, 0, command, 3, args.length);
        // Standard output is discarded, and standard error is read only to build the failure
        // message when git exits with a non-zero status.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("git failed: " + String.join(" ", command) + " " + new String(process.getErrorStream().readAllBytes()));
        }
    }
}
