/*
 * Tests publishSource, which reads repository source through the Bitbucket client and stores it as
 * a page on the Confluence-style REST API that the same StandIn server provides. The stored page
 * is then read back over HTTP to check its storage body, version number and ancestors. publish
 * fixes the action, the login, the repository Tools, the space and the title, and appends the
 * remaining arguments.
 */
package com.galdalin.bitbucketcloud.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.swift.common.cli.JsonUtils;

/**
 * publishSource: repository source from the Bitbucket stand-in to a page of the Confluence stand-in.
 */
class PublishTest {
    /**
     * The server is shared with any other test class that starts it, so each test uses its own
     * space key to keep its pages apart.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    static CliRun publish(String space, String title, String... args) {
        // The twelve fixed arguments go first; for example publish("ONE", "App", "--path", "x")
        // yields 14 arguments.
        String[] all = new String[args.length + 12];
        System.arraycopy(new String[] {"-a", "publishSource", "-u", "alice", "-p", "pw", "--repository", "Tools", "--space", space, "--title", title}, 0, all, 0, 12);
        System.arraycopy(args, 0, all, 12, args.length);
        return CliRun.run(all);
    }

    /** The stored page of the title, as the Confluence stand-in returns it. */
    static JSONObject page(String space, String title) throws Exception {
        // Searches pages by space key and URL-encoded title with basic authentication as alice:pw
        // and returns the first result. The page must exist, since get(0) on an empty results
        // array would throw.
        HttpRequest request = HttpRequest.newBuilder(URI.create(StandIn.url + "/rest/api/content?spaceKey=" + space + "&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes(StandardCharsets.UTF_8))).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return (JSONObject) JsonUtils.getJsonArray(JsonUtils.getJson(body), "results").get(0);
    }

    @Test
    void publishFileThenUpdatePage() throws Exception {
        CliRun first = publish("ONE", "App", "--path", "src/App.java", "--targetServer", StandIn.url);
        assertTrue(first.ok() && first.out.contains("'src/App.java' published."), first.toString());
        JSONObject page = page("ONE", "App");
        // A plain publish wraps the file in a code macro whose language follows the .java
        // extension, with no other macro parameters.
        assertEquals("{code:|language=java}\nclass App {\n}\n\n{code}\n", JsonUtils.getString(page, "body", "storage", "value"));

        // Publishing again to the same space and title updates the existing page to version 2. The
        // name option adds the file name as the title, and linenumbers adds linenumbers=true.
        CliRun second = publish("ONE", "App", "--path", "run.sh", "--targetServer", StandIn.url, "--options", "name,linenumbers");
        assertTrue(second.ok(), second.toString());
        page = page("ONE", "App");
        assertEquals("2", JsonUtils.getString(page, "version", "number"));
        assertEquals("{code:|language=bash|title=run.sh|linenumbers=true}\necho two\n\n{code}\n", JsonUtils.getString(page, "body", "storage", "value"));
    }

    @Test
    void publishDirectoryUnderParent() throws Exception {
        assertTrue(publish("TWO", "Parent", "--path", "run.sh", "--targetServer", StandIn.url).ok());
        // The regex keeps the .java and .js files found under src, giving two sections. h1 and
        // path head each section with its path, and language and theme set those macro parameters.
        CliRun result = publish("TWO", "Sources", "--path", "src", "--descendents", "--regex", ".*\\.(js|java)", "--parent", "Parent",
                "--targetServer", StandIn.url, "--options", "h1,path,language=text,theme=Midnight", "-v");
        assertTrue(result.ok() && result.out.contains("'src' published with 2 sections."), result.toString());
        // With -v the generated command line is printed with the password masked as ***, so the
        // quoted "pw" must not appear.
        assertTrue(result.out.contains("--parent \"Parent\" -s " + StandIn.url + " -u \"alice\" -p *** -v --file ") && !result.out.contains("\"pw\""), result.out);
        JSONObject page = page("TWO", "Sources");
        assertEquals("h1. src/App.java\n{code:|language=text|theme=Midnight}\nclass App {\n}\n\n{code}\n"
                + "h1. src/lib/util.js\n{code:|language=text|theme=Midnight}\nvar x = 1;\n\n{code}\n", JsonUtils.getString(page, "body", "storage", "value"));
        // Removing every non-digit from the ancestors JSON must leave exactly the parent page id,
        // so the page must have only that one ancestor.
        assertEquals(JsonUtils.getString(page("TWO", "Parent"), "id"), JsonUtils.getString(page, "ancestors").replaceAll("\\D", ""));
    }

    @Test
    void publishRefusals() {
        CliRun parent = publish("THREE", "Child", "--path", "run.sh", "--parent", "Nope", "--targetServer", StandIn.url);
        assertFalse(parent.ok());
        assertTrue(parent.err.contains("Parent page 'Nope' not found in space THREE.") && parent.err.contains("Publish request failed."), parent.err);

        // A wrong --targetPassword reaches the page server, and its 401 reply text is shown.
        CliRun login = publish("THREE", "Child", "--path", "run.sh", "--targetServer", StandIn.url, "--targetPassword", "wrong");
        assertTrue(!login.ok() && login.err.contains("401 Invalid credentials."), login.toString());

        CliRun binary = publish("THREE", "Child", "--path", "logo.bin", "--targetServer", StandIn.url);
        assertTrue(!binary.ok() && binary.err.contains("Binary data cannot be published."), binary.toString());

        // Without --targetServer the parameter check fails before anything is read or published.
        CliRun noServer = publish("THREE", "Child", "--path", "run.sh");
        assertTrue(!noServer.ok() && noServer.err.contains("Missing required parameter: targetServer."), noServer.toString());
    }
}
