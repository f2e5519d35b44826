/*
 * Covers behaviour that needs little or no repository data: the help text, getClientInfo, the
 * errors raised before an action runs, and the run actions that take action lines from a script
 * file, a list, a CSV file or an SQL query. Most tests never start the StandIn server and pass -p
 * secret only to get past the password check. The CSV test starts it because one of its rows
 * fetches a repository.
 */
package com.galdalin.bitbucketcloud.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient;

/**
 * Help, getClientInfo, the errors every action meets first, and the run actions.
 */
class ClientTest {
    /**
     * JUnit gives each test a fresh folder that holds the script and CSV files it writes.
     */
    @TempDir
    Path folder;

    @Test
    void helpListsOptionsAndActions() {
        CliRun result = CliRun.run("--help");
        assertTrue(result.ok(), result.toString());
        assertTrue(result.out.contains("--targetServer <targetServer>") && result.out.contains("Confluence server URL for publish requests."), result.out);
        assertTrue(result.out.contains("getFileList - Get file and directory list") && result.out.contains("Required parameters: repository, path"), result.out);
        assertTrue(result.out.contains("runFromSql - "), result.out);
    }

    @Test
    void getClientInfoInAnyCaseNeedsNoPassword() {
        // The action name is matched without regard to case, and getClientInfo succeeds with no -p
        // at all.
        CliRun result = CliRun.run("-a", "GETclientINFO");
        assertTrue(result.ok(), result.toString());
        // The output must be exactly the client name and a three-part version number.
        assertTrue(result.out.matches("(?s)bitbucketcloud client, version \\d+\\.\\d+\\.\\d+\\s*"), result.out);
    }

    @Test
    void actionErrors() {
        // -p is given so that the failure comes from the action name and not from the missing
        // password.
        CliRun unknown = CliRun.run("-a", "noSuchAction", "-p", "secret");
        assertFalse(unknown.ok());
        assertTrue(unknown.err.contains("Action 'noSuchAction' is not valid."), unknown.err);

        CliRun noPassword = CliRun.run("-a", "getRepositoryList");
        assertFalse(noPassword.ok());
        assertTrue(noPassword.err.contains("password is required"), noPassword.err);

        // With a password but no --repository, the required-parameter check fails before any
        // request is made.
        CliRun noRepository = CliRun.run("-a", "getRepository", "-p", "secret");
        assertFalse(noRepository.ok());
        assertTrue(noRepository.err.contains("Missing required parameter: repository."), noRepository.err);
    }

    private String script(String... lines) throws Exception {
        // Each call makes its own file in the test folder, with one script line per argument.
        Path file = Files.createTempFile(folder, "script", ".txt");
        Files.write(file, java.util.List.of(lines));
        return file.toString();
    }

    @Test
    void runStopsAtFirstFailureUnlessContinue() throws Exception {
        // The comment and the blank line are skipped, leaving three action lines. A run that stops
        // at the first failure counts one success and one failure and never reaches the third
        // line.
        String file = script("# comment", "", "-a getClientInfo", "-a noSuchAction", "-a getClientInfo");
        CliRun stopped = CliRun.run("-a", "run", "--file", file, "-p", "secret");
        assertFalse(stopped.ok());
        assertTrue(stopped.err.contains("Run completed: 1 actions successful, 1 failed."), stopped.toString());

        // --continue also runs the third line (2 successful, 1 failed), but the run still fails.
        // --quiet hides each action's own output, so no version line appears.
        CliRun continued = CliRun.run("-a", "run", "--file", file, "-p", "secret", "--continue", "--quiet");
        assertFalse(continued.ok());
        assertTrue(continued.err.contains("Run completed: 2 actions successful, 1 failed."), continued.toString());
        assertFalse(continued.out.contains("version"), continued.out);
    }

    @Test
    void runSimulateShowsLinesWithCommonAndReplacement() throws Exception {
        String file = script("-a getClientInfo --regex @entry@");
        // Each list entry replaces @entry@, and --common appends "--limit 3" to every line. With
        // --simulate the lines are only printed, so getClientInfo never prints its version.
        CliRun result = CliRun.run("-a", "runFromList", "--list", "one, two", "--file", file, "--common", "--limit 3", "--simulate", "-p", "secret");
        assertTrue(result.ok(), result.toString());
        assertTrue(result.out.contains("Simulate: -a getClientInfo --regex one --limit 3\nSimulate: -a getClientInfo --regex two --limit 3\n"), result.out);
        assertFalse(result.out.contains("version"), result.out);
    }

    @Test
    void runIfRunsOnlyOnMatch() throws Exception {
        String file = script("-a getClientInfo");
        // The whole value abc must match b.*, which it does not, so the script is skipped and the
        // run still succeeds.
        CliRun miss = CliRun.run("-a", "runIf", "--value", "abc", "--regex", "b.*", "--file", file, "-p", "secret");
        assertTrue(miss.ok() && miss.out.contains("does not match") && !miss.out.contains("version"), miss.toString());

        CliRun hit = CliRun.run("-a", "runIf", "--value", "abc", "--regex", "a.*", "--file", file, "-p", "secret");
        assertTrue(hit.ok() && hit.out.contains("bitbucketcloud client, version"), hit.toString());
    }

    @Test
    void runFromCsvMakesOneActionPerRowWithTheRunsLogin() throws Exception {
        StandIn.start();
        Path file = folder.resolve("rows.csv");
        // The header row names the parameters. Each row becomes one action line: a non-empty value
        // is quoted, a true value becomes a bare switch, and the run's -u and -p reach every
        // action. The last row is written in ISO-8859-1, so reading with the same --encoding must
        // keep C:\Dépôt\ intact, backslashes included.
        Files.writeString(file, "action,repository,regex,quiet\ngetClientInfo,,\"a b\",true\ngetRepository,Tools,,false\ngetRepository,C:\\Dépôt\\,,\n", StandardCharsets.ISO_8859_1);
        CliRun result = CliRun.run("-a", "runFromCsv", "--file", file.toString(), "--encoding", "ISO-8859-1", "-u", "alice", "-p", "pw");
        assertTrue(result.out.contains("Run: --action \"getClientInfo\" --regex \"a b\" --quiet\n"), result.out);
        assertTrue(result.out.contains("Slug . . . : tools\n"), result.toString());
        assertTrue(result.err.contains("Repository not found with name 'C:\\Dépôt\\'.\nRun completed: 2 actions successful, 1 failed."), result.toString());
    }

    @Test
    void runFromSqlMakesOneActionPerRow() throws Exception {
        // This is a named in-memory H2 database that DB_CLOSE_DELAY=-1 keeps alive after this
        // connection closes, so the client's own connection still sees the table.
        String url = "jdbc:h2:mem:runs;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement statement = connection.createStatement()) {
            statement.execute("create table actions (id int, act varchar(40), rx varchar(40))");
            statement.execute("insert into actions values (1, 'getClientInfo', 'x'), (2, 'noSuchAction', null), (3, 'getClientInfo', null)");
        }
        // The aliases name the columns action and regex, and a null rx gives no --regex. Row 2
        // fails and the run stops there by default, so row 3 never runs: one success and one
        // failure, ending as a client error.
        CliRun result = CliRun.run("-a", "runFromSql", "--url", url, "--dbUser", "sa", "--sql", "select act as \"action\", rx as \"regex\" from actions order by id", "-p", "secret");
        assertEquals(CliClient.ExitCode.CLIENT_ERROR, result.returned, result.toString());
        assertTrue(result.out.contains("Run: --action \"getClientInfo\" --regex \"x\"\n"), result.out);
        assertTrue(result.err.contains("Run completed: 1 actions successful, 1 failed."), result.err);
    }
}
