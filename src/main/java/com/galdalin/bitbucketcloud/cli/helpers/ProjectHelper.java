/*
 * Creates, updates, deletes, fetches and lists projects through the client's request helpers, and
 * runs action lines once for each listed project. getRemoteProject first tries the given value as
 * a project key with a direct request. If that fails, it scans every page for a numeric id or a
 * case-insensitive name. Update, delete and get all resolve through it, so each accepts a key, an
 * id or a name. Listing pages through results with an optional permission, regex and limit, then
 * sorts by key. createProject and runFromProjectList put the project key and id in the client's
 * replace map, where findReplace substitutes them into action lines.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteProject;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

public class ProjectHelper extends Helper {
    public ProjectHelper(BitbucketCloudClient client) {
        super(client);
    }

    public boolean hasProject(String key) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Resolution is asked not to throw when the project is absent, so a missing project gives
        // false.
        return null != getRemoteProject(key, false);
    }

    public String createProject(String key, String name, String description, boolean aPublic) throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject postData = new JSONObject();
        // Keys are sent upper-cased, so demo becomes DEMO. An empty name falls back to the key
        // exactly as given.
        postData.put("key", key.toUpperCase());
        postData.put("name", name.equals("") ? key : name);
        postData.put("description", description);
        postData.put("public", aPublic);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(postData);
        requestHelper.makeRequest(RemoteProject.getRequestBase());

        RemoteProject remoteProject = new RemoteProject(requestHelper.getResponseJsonLegacy());
        // The created project's key and id go into the replace map so that findReplace can
        // substitute them into later lines.
        client.getReplaceMap().put("project", remoteProject.getKey());
        client.getReplaceMap().put("projectId", Long.toString(remoteProject.getId()));
        return "Project " + remoteProject.getKey()
                + " created with name: '" + remoteProject.getName() + "', id: " + remoteProject.getId() + ", URL: " + remoteProject.getUrl();
    }

    public String updateProject(String projectKey, String name, String description, Boolean aPublic) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Throws if the value matches no project by key, id or name, before any request is built.
        RemoteProject remoteProject = getRemoteProject(projectKey, true);

        // A null argument keeps the current value, so the PUT always carries a full key, name and
        // description.
        if (name != null) remoteProject.setName(name);
        if (description != null) remoteProject.setDescription(description);

        JSONObject postData = new JSONObject();
        postData.put("key", remoteProject.getKey());
        postData.put("name", remoteProject.getName());
        postData.put("description", remoteProject.getDescription());
        // Visibility is sent only when given; null leaves it out of the request body.
        if (aPublic != null) {
            postData.put("public", aPublic);
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(postData);
        requestHelper.makeRequest(remoteProject.getRequest());

        requestHelper.getResponseJsonLegacy(); // verify
        return "Project: " + remoteProject.getKey() + " updated with name: '" + remoteProject.getName() + "'.";
    }

    public String deleteProject(String projectKey) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Resolving first lets a name or id be used. The DELETE then goes to the resolved
        // project's own request path.
        RemoteProject remoteProject = getRemoteProject(projectKey, true);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeRequest(remoteProject.getRequest());
        return "Project " + remoteProject.getKey() + " deleted.";
    }

    public String getProject(String projectKey, String encoding) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteProject remoteProject = getRemoteProject(projectKey, true);
        String message = "Data for project: " + remoteProject.getKey();
        return client.standardFinishNew(message, remoteProject.getFormattedOutput());
    }

    public RemoteProject getRemoteProject(String key, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteProject remoteProject = null;
        // A value containing a space is never tried as a key; it goes straight to the lookup by
        // name or id.
        if (!key.contains(" ")) {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            try {
                // assume it is a project key
                requestHelper.setShouldPrintErrorMessages(false);
                // Error printing is off for this probe. A not-found is swallowed and leaves the
                // project null. Other remote errors are handed to printErrorMessages along with
                // the throwException flag.
                requestHelper.makeRequest(RemoteProject.getRequest(key));
                remoteProject = new RemoteProject(requestHelper.getResponseJsonLegacy());
            } catch (CliClient.RemoteResourceNotFoundException ignore) {
                // Ignore
            } catch (CliClient.RemoteRestException remoteRestException) {
                requestHelper.printErrorMessages(throwException);
            }
        }

        if (remoteProject == null) {
            // maybe a name or id so look for it
            remoteProject = getRemoteProjectLookup(key, throwException);
        }
        if (throwException && remoteProject == null) {
            throw new CliClient.RemoteRestException("Project: " + key.toUpperCase() + " not found.");
        }
        return remoteProject;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    public RemoteProject getRemoteProjectLookup(String key, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteProject remoteProject = null;
        // A numeric value is compared only with the id, and anything else only with the name,
        // ignoring case. So 42 matches id 42 but never a project named 42, while demo matches a
        // project named Demo.
        boolean isNumericId = CliUtils.isNumeric(key);
        PagedRequestHelper pagedRequestHelper = new PagedRequestHelper(client, RemoteProject.getRequestBase(), null);
        // Paging stops at the end of the results or as soon as a match is found. The break below
        // also ends the scan of the current page at the first match.
        while (pagedRequestHelper.hasNext() && remoteProject == null) {
            JSONObject jsonResponse = pagedRequestHelper.getNext();
            JSONArray projectArray = (JSONArray) jsonResponse.get("values");

            for (JSONObject jsonProject : (List<JSONObject>) projectArray) {
                if (isNumericId && JsonUtils.getString(jsonProject, "id").equals(key)
                        || (!isNumericId && JsonUtils.getString(jsonProject, "name").equalsIgnoreCase(key)) ) {
                    remoteProject = new RemoteProject(jsonProject);
                    break;
                }
            }
        }

        // Unlike the message in getRemoteProject, this one shows the key exactly as given.
        if (throwException && remoteProject == null) {
            throw new CliClient.RemoteRestException("Project: " + key + " not found.");
        }
        return remoteProject;
    }

    public String getProjectList(String permission, int limit, Pattern regexPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProject> projectList = getProjectListInternal(permission, limit, regexPattern);
        StringBuilder stringBuilder = new StringBuilder();

        // The CSV header is left out when appending to an existing file, so the file keeps a
        // single header.
        if (!client.isExistingFileWithAppend()) {
            stringBuilder.append(RemoteProject.getCsvHeader());
            stringBuilder.append('\n');
        }
        for (RemoteProject remoteProject : projectList) {
            remoteProject.appendCsv(stringBuilder);
            stringBuilder.append('\n');
        }
        String message = projectList.size() + " projects in list";
        // The boolean tells standardFinishNew whether any rows were produced.
        return client.standardFinishNew(message, projectList.size() > 0, stringBuilder);
    }

    @SuppressWarnings("unchecked")
    public List<RemoteProject> getProjectListInternal(String permission, int limit, Pattern regexPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProject> projectList = new ArrayList<>();
        Map<String, String> extraParams = new HashMap<>();
        // A null or blank permission sends no permission parameter at all.
        if (StringUtils.isNotBlank(permission)) {
            extraParams.put("permission", permission);
        }
        PagedRequestHelper pagedRequestHelper = new PagedRequestHelper(this, RemoteProject.getRequestBase(), extraParams);
        int count = 0;
        while (pagedRequestHelper.hasNext()) {
            JSONObject jsonResponse = pagedRequestHelper.getNext();

            List<JSONObject> projectArray = (List<JSONObject>) jsonResponse.get("values");

            for (JSONObject jsonProject : projectArray) {
                RemoteProject remoteProject = new RemoteProject(jsonProject);
                // With a regex, either the whole key or the whole name must match, because
                // matches() anchors both ends. For example, DE.* keeps key DEMO, but the pattern D
                // alone does not.
                if (regexPattern == null
                        || (regexPattern.matcher(remoteProject.getKey()).matches())
                        || (regexPattern.matcher(remoteProject.getName()).matches())) {
                    projectList.add(remoteProject);
                    count++;
                    // The limit is checked only after a project is added, so the first match is
                    // always kept. A limit of 0 still returns one project if any matches, and a
                    // limit of 3 stops at the third.
                    if (count >= limit) {
                        break;
                    }
                }
            }
            // Repeating the check here stops further pages from being requested once the limit is
            // reached.
            if (count >= limit) {
                break;
            }
        }

        // Sorting happens after limiting, so the kept projects are the first matches in server
        // order, then reordered by key.
        Collections.sort(projectList, new Comparator<RemoteProject>() {
            @Override
            public int compare(RemoteProject project1, RemoteProject project2) {
                return project1.getKey().compareTo(project2.getKey());
            }
        });

        return projectList;
    }

    @SuppressWarnings("deprecation")
    public String runFromProjectList(String permission, int limit, Pattern regexPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        // The same action lines are re-expanded and run again for each project.
        List<String> actionLines = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean executeAll = client.getJsapResult().userSpecified("continue");

        List<RemoteProject> projectList = getProjectListInternal(permission, limit, regexPattern);
        for (RemoteProject project : projectList) {
            // Once any line has failed, later projects are skipped unless continue was given. The
            // lines of the project already under way all still run.
            if (trackingCounts.noBad() || executeAll) {
                // The current project's key and id go into the replace map before its lines are
                // expanded.
                client.getReplaceMap().put("project", project.getKey());
                client.getReplaceMap().put("projectId", Long.toString(project.getId()));
                for (String actionLine : actionLines) {
                    // Placeholders are replaced before isActionLine, so the check sees the
                    // expanded text. The line is expanded again after updateLineWithCommon, so
                    // anything that step adds is replaced too.
                    actionLine = client.findReplace(actionLine);
                    if (client.isActionLine(actionLine, quiet)) {
                        actionLine = client.updateLineWithCommon(actionLine);
                        // Each line's success or failure is counted for the completion message.
                        if (client.doSingleRunLine(client.findReplace(actionLine), quiet, simulate)) {
                            trackingCounts.addGood();
                        } else {
                            trackingCounts.addBad();
                        }
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(trackingCounts, quiet);
    }

}
