// Stand-in for the Confluence client of the command-line framework: written from the project's own calls.
package org.swift.confluence.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * Confluence client with one action, storePage: creates the page of a title in a space, under a
 * parent page when given, or updates the page of that title when there is one.
 */
public class ConfluenceClient extends DefaultRemoteClient {
    public ConfluenceClient(Base base) {
        super(base);
    }

    @Override
    public String getClientName() {
        return "confluence";
    }

    @Override
    public String getDefaultServiceExtension() {
        return "/rest/api";
    }

    @Override
    public CliClient getNewClient() {
        ConfluenceClient client = new ConfluenceClient(getBase());
        client.cloneClient(this);
        return client;
    }

    @Override
    public boolean isValidAction(String action) {
        // This stub accepts only storePage as an action, unlike the full Confluence command-line
        // client, which offers many actions.
        return "storePage".equalsIgnoreCase(action);
    }

    @Override
    protected void addActionHelp(List<ActionHelp> actionHelpList) {
        actionHelpList.add(new ActionHelp("storePage", "Create or update a page with the content of a file.", "space, title, file", "parent, encoding"));
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addOption("space", "Space key.");
        addOption("title", "Page title.");
        addOption("parent", "Title of the parent page.");
    }

    @Override
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        verifyRequiredPassword();
        String space = getRequiredString("space");
        String title = getRequiredString("title");
        String content;
        try {
            Charset charset = StringUtils.isBlank(getString("encoding")) ? StandardCharsets.UTF_8 : Charset.forName(getString("encoding"));
            content = Files.readString(new File(getRequiredString("file")).toPath(), charset);
        } catch (IOException | IllegalArgumentException exception) {
            throw new ClientException("Unable to read file " + getString("file") + ". " + exception);
        }

        JSONObject page = new JSONObject();
        page.put("type", "page");
        page.put("title", title);
        JSONObject spaceJson = new JSONObject();
        spaceJson.put("key", space);
        page.put("space", spaceJson);
        if (StringUtils.isNotBlank(getString("parent"))) {
            JSONObject parent = findPage(space, getString("parent"));
            if (parent == null) {
                throw new ClientException("Parent page " + CliUtils.quoteString(getString("parent")) + " not found in space " + space + ".");
            }
            JSONObject ancestor = new JSONObject();
            ancestor.put("id", JsonUtils.getString(parent, "id"));
            JSONArray ancestors = new JSONArray();
            ancestors.add(ancestor);
            page.put("ancestors", ancestors);
        }
        JSONObject storage = new JSONObject();
        storage.put("value", content);
        storage.put("representation", "wiki");
        JSONObject body = new JSONObject();
        body.put("storage", storage);
        page.put("body", body);

        JSONObject existing = findPage(space, title);
        DefaultRequestHelper requestHelper = getRequestHelper();
        requestHelper.setPostData(page);
        if (existing == null) {
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.makeRequest("/content");
        } else {
            JSONObject version = new JSONObject();
            version.put("number", JsonUtils.getInteger(existing, "version", "number") + 1);
            page.put("version", version);
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
            requestHelper.makeRequest("/content/" + JsonUtils.getString(existing, "id"));
        }
        JSONObject stored = requestHelper.getResponseJson();
        return "Page " + CliUtils.quoteString(title) + (existing == null ? " added" : " updated") + " in space " + space
                + " with id " + JsonUtils.getString(stored, "id") + ", version " + JsonUtils.getString(stored, "version", "number") + ".";
    }

    /** The page of the title in the space, or null. */
    protected JSONObject findPage(String space, String title) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = getRequestHelper();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("spaceKey", space);
        parameters.put("title", title);
        parameters.put("expand", "version");
        requestHelper.setParameters(parameters);
        requestHelper.makeRequest("/content");
        JSONArray results = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "results");
        return results == null || results.isEmpty() ? null : (JSONObject) results.get(0);
    }
}
