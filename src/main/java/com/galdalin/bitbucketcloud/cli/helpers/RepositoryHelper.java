/*
 * Finds and lists repositories for the command line client by paging through the /repositories
 * REST endpoint, filtering by owner and name pattern on the client side and sorting the collected
 * results by name. getRepositoryListInternal resolves the special "@self" owner and "@all" project
 * values. For "@all" it repeats getRepositoryList once per project, with a result budget that
 * shrinks as results come in. getRepositoryInternal reuses the same listing, with a literal name
 * pattern and a limit of 1, to locate a single repository. getRepository and the string form of
 * getRepositoryList format results through the client's standard finish.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteProject;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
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

public class RepositoryHelper extends Helper {
    public RepositoryHelper(BitbucketCloudClient client) {
        super(client);
    }

    public String getRepository(String repositoryName, String repositoryOwner) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteRepository repository = getRepositoryInternal(repositoryName, repositoryOwner, true);
        return client.standardFinishNew("Repository information", repository.getFormattedOutput());
    }

    public RemoteRepository getRepositoryInternal(String repositoryName, String repositoryOwner, boolean throwException) throws CliClient.ClientException, CliClient.RemoteRestException {
        // if not using team owner, then assume personal with user which requires role filter to work
        String query = (repositoryOwner == null ? "is_private = true" : "");
        // Pattern.LITERAL combined with matches() means the whole name must equal repositoryName
        // exactly, so "a.b" does not match "aXb". The limit of 1 stops paging at the first such
        // repository.
        RemoteRepository repository = RemoteRepository.findRepository(
            repositoryName,
            getRepositoryListInternal(null, repositoryOwner, query, 1, Pattern.compile(repositoryName, Pattern.LITERAL))
        );
        // With throwException false, a missing repository comes back as null, so those callers
        // must check for it.
        if (repository == null && throwException) {
            throw new CliClient.ClientException("Repository not found with name " + CliUtils.quoteString(repositoryName) + ".");
        }
        return repository;
    }

    public String getRepositoryList(String filterProject, String filterOwner, String filterQuery, int maxResults, Pattern nameMatchPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteRepository> resultList = getRepositoryListInternal(
            filterProject, filterOwner, filterQuery, maxResults, nameMatchPattern
        );

        // process result list
        StringBuilder csv = new StringBuilder();
        // When the client reports appending to an existing file, the header row is left out so
        // that only data rows are added.
        if (!client.isExistingFileWithAppend()) {
            csv.append(RemoteRepository.getCsvHeader());
            csv.append('\n');
        }
        for (RemoteRepository repository : resultList) {
            repository.appendCsv(csv);
            csv.append('\n');
        }
        String message = resultList.size() + " repositories in list";
        // The second argument is true only when at least one repository was found.
        return client.standardFinishNew(message, resultList.size() > 0, csv);
    }

    /**
     * A project limits the request to that project's repositories; owner, query, limit and name
     * pattern shape the result as well.
     */
    public List<RemoteRepository> getRepositoryList(RemoteProject project, String repositoryOwner, String repositoryQuery, int maxResults, Pattern nameMatchPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean isOwnerSpecified = StringUtils.isNotBlank(repositoryOwner);

        // security to minimize chance of exceeding api limit if pulling unpaginated list
        if (maxResults == Integer.MAX_VALUE && (!isOwnerSpecified) && (nameMatchPattern == null)) {
            // Supplying an owner or a name pattern keeps an unlimited maximum, because both
            // already narrow the client-side filtering.
            maxResults = 100;
        }

        // Owner "team1" gives "/repositories/team1"; a blank owner lists across all repositories.
        String requestUrl = "/repositories" + (StringUtils.isBlank(repositoryOwner) ? "" : "/" + repositoryOwner);

        // process results
        List<RemoteRepository> resultList = new ArrayList<RemoteRepository>();
        Map<String, String> repositoryParameters = null;
        if (project != null) {
            // Project key ABC with query "is_private = true" becomes: project.key = "ABC" AND
            // (is_private = true). The parentheses stop an OR in the caller's query from escaping
            // the project constraint.
            repositoryQuery = "project.key = " + CliUtils.doubleQuoteString(project.getKey()) + (StringUtils.isBlank(repositoryQuery) ? "" : " AND (" + repositoryQuery + ")");
        }
        // With a blank query no parameters are sent; otherwise role=member always accompanies q.
        if (StringUtils.isNotBlank(repositoryQuery)) {
            repositoryParameters = new HashMap<String, String>();
            repositoryParameters.put("q", repositoryQuery);
            if (!repositoryParameters.containsKey("role")) {
                repositoryParameters.put("role", "member");
            }
        }
        PagedRequestHelper requestHelper = new PagedRequestHelper(this, requestUrl, repositoryParameters);
        while (requestHelper.hasNext()) {
            JSONObject responseJson = requestHelper.getNext();
            JSONArray repositoryListJson = JsonUtils.getJsonArray(JsonUtils.getString(responseJson, "values"));
            if (repositoryListJson != null) {
                for (Object repositoryObject : repositoryListJson) {
                    if (!(repositoryObject instanceof JSONObject)) {
                        continue;
                    }
                    RemoteRepository repository = new RemoteRepository((JSONObject) repositoryObject);
                    // The owner comparison uses equals and is case-sensitive, and the name pattern
                    // must match the entire name.
                    if (
                        (!isOwnerSpecified || repositoryOwner.equals(repository.getOwner()))
                            && (nameMatchPattern == null || nameMatchPattern.matcher(repository.getName()).matches())
                        ) {
                        resultList.add(repository);
                    }

                    // This break only leaves the loop over this page; the check after sorting
                    // stops the paging.
                    if (resultList.size() >= maxResults) {
                        break;
                    }
                }
            }

            // need to sort before fetching more data
            Collections.sort(
                resultList,
                new Comparator<RemoteRepository>() {
                    @Override
                    public int compare(RemoteRepository a, RemoteRepository b) {
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        return a.getName().compareTo(b.getName());
                    }
                }
            );
            // Entries on a page after the limit is reached are never examined. The result is
            // therefore the first maxResults matches in API order, sorted by name, not the
            // alphabetically first ones overall.
            if (resultList.size() >= maxResults) {
                // done
                break;
            }
        }

        // done
        return resultList;
    }

    protected List<RemoteRepository> getRepositoryListInternal(String filterProject, String filterOwner, String filterQuery, int maxResults, Pattern nameMatchPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        // check for special scenarios
        if ("@self".equalsIgnoreCase(filterOwner)) {
            if (client.getUser().contains("@")) {
                throw new CliClient.ClientException("@self is not available when using an email address for user.");
            }
            filterOwner = client.getUser();
        }
        // The "@all" comparison is case-sensitive. Any other filterProject value takes the default
        // branch, which does not scope by project.
        if ("@all".equals(filterProject)) {
            List<RemoteRepository> resultList = new ArrayList<RemoteRepository>();
            // Every project is fetched, with no limit, before any repository request is made.
            List<RemoteProject> projectList = client.getProjectHelper().getProjectListInternal(null, Integer.MAX_VALUE, null);
            int remainingMaxResults = maxResults;
            for (RemoteProject project : projectList) {
                resultList.addAll(
                    getRepositoryList(project, filterOwner, filterQuery, remainingMaxResults, nameMatchPattern)
                );
                // For example, with maxResults 10, a first project yielding 4 leaves 6; a second
                // yielding 6 leaves 0 and stops the loop. The combined list is sorted only within
                // each project.
                remainingMaxResults = maxResults - resultList.size();
                if (remainingMaxResults <= 0) {
                    break;
                }
            }

            // done
            return resultList;
        } else {
            // default behaviour
            RemoteProject project = null;
            return getRepositoryList(project, filterOwner, filterQuery, maxResults, nameMatchPattern);
        }
    }
}
