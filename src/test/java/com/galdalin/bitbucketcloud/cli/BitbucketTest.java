/*
 * Runs the Bitbucket client end to end through CliRun against the StandIn server, which is started
 * once for the class, and checks the printed CSV and labelled output, the files it writes and its
 * error messages. The expectations rest on the fixed data StandIn builds: alice's tools and
 * secret, bob's pub and hidden, the tag v1 and the two commits of tools. The last test calls the
 * helper objects of a live client directly and also runs a script file in simulate mode.
 */
package com.galdalin.bitbucketcloud.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.bitbucketcloud.cli.helpers.ProjectHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.Base;

/**
 * Repository, file list, source and project jobs against the Bitbucket Cloud stand-in.
 */
class BitbucketTest {
    /**
     * JUnit gives each test a fresh temporary folder for output files; the repositories themselves
     * live in StandIn's own folder.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startStandIn() throws Exception {
        // StandIn.start returns at once when its server is already running, so test classes that
        // also call it share one server and one set of repositories.
        StandIn.start();
    }

    static CliRun bitbucket(String... args) {
        // Prepends the login -u alice -p pw to the given arguments; for example ("-a",
        // "getRepositoryList") becomes six arguments with -a at index 4.
        String[] all = new String[args.length + 4];
        System.arraycopy(new String[] {"-u", "alice", "-p", "pw"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        return CliRun.run(all);
    }

    @Test
    void repositoryListShowsVisibleRepositories() {
        CliRun result = bitbucket("-a", "getRepositoryList");
        assertTrue(result.ok(), result.toString());
        // Three repositories are expected, alice's tools and secret and bob's public pub, and
        // bob's private hidden must not appear.
        assertTrue(result.out.startsWith("3 repositories in list\n\"Project\",\"Project Name\",\"Slug\""), result.out);
        assertTrue(result.out.contains("\"TOOL\",\"TOOL\",\"tools\",\"Tools\",\"Handy tools and scripts\",\"alice\",\"git\",\"No\",\"Yes\",\"\"\n"), result.out);
        assertTrue(result.out.contains("\"pub\",\"pub\",\"\",\"bob\",\"git\",\"Yes\"") && result.out.contains("\"secret\""), result.out);
        assertFalse(result.out.contains("hidden"), result.out);
    }

    @Test
    void repositoryListFilters() {
        // --owner @self stands for the logged-in alice, and of her repositories only Tools matches
        // T.*, so secret is left out.
        CliRun self = bitbucket("-a", "getRepositoryList", "--owner", "@self", "--regex", "T.*");
        assertTrue(self.out.startsWith("1 repositories in list") && self.out.contains("\"Tools\""), self.toString());

        // The stored description is "Handy tools and scripts", so the expected single match shows
        // the ~ comparison ignores case.
        CliRun query = bitbucket("-a", "getRepositoryList", "--query", "description ~ \"TOOLS AND scripts\" AND is_private = true");
        assertTrue(query.out.startsWith("1 repositories in list") && query.out.contains("\"Tools\""), query.toString());

        CliRun limited = bitbucket("-a", "getRepositoryList", "--owner", "bob", "--limit", "1");
        assertTrue(limited.out.startsWith("1 repositories in list") && limited.out.contains("\"pub\""), limited.toString());

        // The login is given directly here because an email-style user cannot be used with @self,
        // and the run must fail with that message.
        CliRun email = CliRun.run("-a", "getRepositoryList", "--owner", "@self", "-u", "alice@example.com", "-p", "pw");
        assertTrue(!email.ok() && email.err.contains("@self is not available when using an email address"), email.toString());
    }

    @Test
    void repositoryListToFileWithColumnsAndAppend() throws Exception {
        String file = folder.resolve("list.csv").toString();
        // The first call writes a header and bob's row with only the Slug column and the sixth
        // column (Owner). The second call appends alice's repositories matching s.*, which is just
        // secret, choosing columns by number, and the expected file holds the header only once.
        assertTrue(bitbucket("-a", "getRepositoryList", "--owner", "bob", "--file", file, "--columns", "Slug,6").ok());
        CliRun appended = bitbucket("-a", "getRepositoryList", "--owner", "@self", "--regex", "s.*", "--file", file, "--append", "--columns", "3,6");
        assertTrue(appended.out.startsWith("1 repositories in list written to file: "), appended.toString());
        assertEquals("\"Slug\",\"Owner\"\n\"pub\",\"bob\"\n\"secret\",\"alice\"\n", Files.readString(Path.of(file)));
    }

    @Test
    void getRepositoryByNameWithAndWithoutOwner() {
        CliRun own = bitbucket("-a", "getRepository", "--repository", "Tools");
        // Without --owner the repository is looked up among the logged-in user's own, here by its
        // name Tools.
        assertTrue(own.ok() && own.out.contains("Slug . . . : tools\n") && own.out.contains("Public . . . : No"), own.toString());

        CliRun other = bitbucket("-a", "getRepository", "--repository", "pub", "--owner", "bob");
        assertTrue(other.ok() && other.out.contains("Owner . . . : bob"), other.toString());

        CliRun missing = bitbucket("-a", "getRepository", "--repository", "nothing");
        assertTrue(!missing.ok() && missing.err.contains("Repository not found with name 'nothing'."), missing.toString());
    }

    @Test
    void fileListOfRootAtHead() {
        CliRun result = bitbucket("-a", "getFileList", "--repository", "Tools");
        assertTrue(result.ok(), result.toString());
        // Directory rows leave MIME type and size empty, while file rows carry both, for example 4
        // bytes for logo.bin.
        assertTrue(result.out.startsWith("5 files in list\n\"Repository\",\"Path\",\"Directory\",\"MIME Type\",\"Size\",\"Revision\"\n"), result.out);
        assertTrue(result.out.contains("\"tools\",\"logo.bin\",\"false\",\"application/octet-stream\",\"4\",\""), result.out);
        assertTrue(result.out.contains("\"tools\",\"src\",\"true\",\"\",\"\",\""), result.out);
    }

    @Test
    void fileListOfDescendentsAtTagWithCommits() {
        // This lists src recursively at tag v1, and output format 999 adds the commit columns
        // after the basic ones.
        CliRun result = bitbucket("-a", "getFileList", "--repository", "Tools", "--path", "src", "--revision", "v1", "--descendents", "--outputFormat", "999");
        assertTrue(result.ok(), result.toString());
        assertTrue(result.out.startsWith("4 files in list\n"), result.out);
        assertTrue(result.out.contains("\"Commit Date\",\"Commit Message\",\"Author\",\"Author Key\",\"Author Name\"\n"), result.out);
        // The revision column must be a 40-character hash, the commit date must print as
        // yyyy-MM-dd HH:mm:ss, and the author columns end with the display name StandIn
        // configured.
        assertTrue(result.out.matches("(?s).*\"tools\",\"src/lib/util.js\",\"false\",\"[^\"]*\",\"11\",\"\\w{40}\",\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\",\"first commit\",\"alice\",\"alice\",\"Alice Able\"\n.*"), result.out);
    }

    @Test
    void fileListPagesRegexAndLimit() {
        // The listing of many must reach f21, the last of the twelve files StandIn writes there.
        CliRun all = bitbucket("-a", "getFileList", "--repository", "Tools", "--path", "many");
        assertTrue(all.out.startsWith("13 files in list") && all.out.contains("\"many/f21.txt\""), all.toString());

        // The regex keeps paths ending in 1, one more digit and .txt, which are f10 to f19 under
        // many. With --limit 3 the output must report four entries, include f12 and leave out f13.
        CliRun filtered = bitbucket("-a", "getFileList", "--repository", "Tools", "--descendents", "--regex", ".*1\\d\\.txt", "--limit", "3");
        assertTrue(filtered.out.startsWith("4 files in list") && filtered.out.contains("\"many/f12.txt\"") && !filtered.out.contains("f13"), filtered.toString());

        CliRun file = bitbucket("-a", "getFileList", "--repository", "Tools", "--path", "run.sh");
        assertTrue(!file.ok() && file.err.contains("Path represents a file and not a directory."), file.toString());
    }

    @Test
    void sourceOfTextAndBinaryFiles() throws Exception {
        CliRun head = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "run.sh");
        // At the head run.sh holds "echo two\n", which is 9 bytes. The message and the content are
        // joined by a line break, and printing adds the final one.
        assertEquals("Source for 'run.sh' with 9 bytes\necho two\n\n", head.out);
        CliRun tag = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "run.sh", "--revision", "v1");
        assertTrue(tag.out.contains("echo one"), tag.toString());
        // This path mixes +, a space, % and a non-ASCII letter, which must all reach the server
        // intact. The file exists only since the second commit.
        CliRun plus = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "src/a+b c%é.txt");
        assertEquals("Source for 'src/a+b c%é.txt' with 5 bytes\nplus\n\n", plus.out);

        Path binary = folder.resolve("logo.bin");
        CliRun written = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "logo.bin", "--file", binary.toString());
        assertTrue(written.ok(), written.toString());
        // Binary content must be written byte for byte to --file, including the 0 and 255 bytes.
        assertArrayEquals(new byte[] {1, 0, 2, (byte) 255}, Files.readAllBytes(binary));

        CliRun noFile = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "logo.bin");
        // Without --file, binary content is refused rather than printed.
        assertTrue(!noFile.ok() && noFile.err.contains("Binary data requires file parameter"), noFile.toString());
        CliRun directory = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "src");
        assertTrue(!directory.ok() && directory.err.contains("Path represents a directory and not a file."), directory.toString());
        CliRun missing = bitbucket("-a", "getSource", "--repository", "Tools", "--path", "none.txt");
        assertTrue(!missing.ok() && missing.err.contains("Source not found with path 'none.txt' in repository tools."), missing.toString());
    }

    private static BitbucketCloudClient client(String... args) {
        // Runs one action on a new client and returns that client, so a test can use its helpers
        // afterwards with the login parsed by that action.
        BitbucketCloudClient client = new BitbucketCloudClient(new Base());
        client.doWork(args);
        return client;
    }

    @Test
    void projectsThroughProjectHelper() throws Exception {
        Path script = folder.resolve("script.txt");
        Files.writeString(script, "-a getClientInfo --regex @project@-@projectId@\n");
        // Running inside CliRun.capture sends everything the helpers print, such as the simulate
        // lines, to result.out, while the joined return values come back as result.returned.
        CliRun result = CliRun.capture(() -> {
            BitbucketCloudClient client = client("-a", "getClientInfo", "-u", "alice", "-p", "pw");
            ProjectHelper projects = client.getProjectHelper();
            StringBuilder s = new StringBuilder();
            s.append(projects.createProject("docs", "", "Documents", true)).append('\n');
            // The key is given as Docs here and as DOCS and NONE below; the expected "truefalse"
            // shows the project is found despite the different case.
            s.append(projects.updateProject("Docs", "Documentation", null, false)).append('\n');
            s.append(projects.hasProject("DOCS")).append(projects.hasProject("NONE")).append('\n');
            s.append(projects.getProjectList(null, 10, null)).append('\n');
            s.append(client.getRepositoryHelper().getRepositoryList("@all", "alice", null, 10, null)).append('\n');
            // This second client carries the script file and --simulate, so runFromProjectList
            // only prints each script line with @project@ and @projectId@ filled in. The pattern
            // D.* keeps DOCS and drops TOOL.
            BitbucketCloudClient runner = client("-a", "getClientInfo", "-u", "alice", "-p", "pw", "--file", script.toString(), "--simulate");
            s.append(runner.getProjectHelper().runFromProjectList(null, 10, Pattern.compile("D.*"))).append('\n');
            s.append(projects.deleteProject("DOCS")).append(projects.hasProject("DOCS"));
            return s.toString();
        });
        String text = String.valueOf(result.returned);
        // The created project's URL is built from the server URL with the /2.0/projects prefix and
        // the upper-case key.
        assertTrue(text.matches("(?s)Project DOCS created with name: 'docs', id: \\d+, URL: http://localhost:\\d+/2.0/projects/DOCS\n.*"), result.toString());
        assertTrue(text.contains("Project: DOCS updated with name: 'Documentation'.\ntruefalse\n"), text);
        assertTrue(text.matches("(?s).*2 projects in list\n\"Key\",\"Id\",\"Name\",\"Description\",\"Public\",\"URL\"\n\"DOCS\",\"\\d+\",\"Documentation\",\"Documents\",\"No\",\"[^\"]+\"\n\"TOOL\",.*"), text);
        // For @all with alice, only the tools repository of project TOOL is expected in the list.
        assertTrue(text.matches("(?s).*\n1 repositories in list\n[^\n]+\n\"TOOL\",\"TOOL\",\"tools\",\"Tools\",[^\n]+\n\n.*"), text);
        assertTrue(result.out.matches("(?s).*Simulate: -a getClientInfo --regex DOCS-\\d+\n.*") && !result.out.contains("TOOL-"), result.out);
        // After deletion, hasProject must give false for DOCS.
        assertTrue(text.endsWith("Run completed: 1 actions successful, 0 failed.\nProject DOCS deleted.false"), text);
    }
}
