/*
 * Reads repository source through the Bitbucket src REST endpoint. Each entry point resolves the
 * repository via RepositoryHelper, defaults the revision, and fetches the path's metadata. It then
 * lists a directory, returns a file's content, or publishes files as a Confluence page. Directory
 * listings follow "next" links and recurse into subdirectories under one shared result budget.
 * File content is fetched separately by getSourceData and stored on the RemotePath. publishSource
 * writes every file's content, wrapped in a code macro, to a temporary file and hands it, with a
 * storePage command line, to the Confluence client.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemotePath;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.RequestHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.FileUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;
import org.swift.confluence.cli.ConfluenceClient;

public class SourceHelper extends Helper {
    // constants
    public static final String GENERATED_FILE_NAME_PREFIX = "source";

    public SourceHelper(BitbucketCloudClient client) {
        super(client);
    }

    public String getFileList(String repositoryName, String repositoryOwner, String sourcePath, String revision, boolean descendents, int itemLevel, int maxResults, Pattern nameMatchPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        // find repository
        RemoteRepository repository = client.getRepositoryHelper().getRepositoryInternal(repositoryName, repositoryOwner, true);

        // find path
        RemotePath pathInfo = getPath(repository, sourcePath, getRevision(repository, revision));
        // Listing requires a directory, so a path that resolves to a file is rejected here.
        if (pathInfo.isFile()) {
            throw new CliClient.ClientException(pathIsFileErrorMessage());
        }

        List<RemotePath> resultList = getFileList(pathInfo, descendents, itemLevel, maxResults, nameMatchPattern);
        // With itemLevel above 1, commit data is loaded for the root entry too, matching the
        // per-child lookups in the recursive listing.
        if (itemLevel > 1) {
            pathInfo.setCommit(client.getCommitHelper().getCommit(pathInfo.getRepository(), pathInfo.getCommitUrl()));
        }
        // The directory itself is placed first. A directory with 3 entries therefore reports "4
        // files in list", and the list is never empty.
        resultList.add(0, pathInfo);

        // process result list
        StringBuilder csv = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // The header depends on itemLevel, just like each row, so the columns stay aligned.
            RemotePath.appendCsvHeader(csv, itemLevel);
            csv.append('\n');
        }
        for (RemotePath sourcePathInfo : resultList) {
            sourcePathInfo.appendCsv(csv, itemLevel, client.getDateFormatHelper());
            csv.append('\n');
        }
        String message = resultList.size() + " files in list";
        return client.standardFinishNew(message, resultList.size() > 0, csv);
    }

    protected String getRevision(RemoteRepository repository, String revision) {
        // A blank revision becomes HEAD for Git or tip for Mercurial. For any other repository
        // type it stays blank and goes into the URL as is.
        if (StringUtils.isBlank(revision)) {
            if (repository.isGit()) {
                revision = "HEAD";
            } else if (repository.isMercurial()) {
                revision = "tip";
            }
        }
        return revision;
    }

    protected String getPathRequest(RemoteRepository repository, String path, String revision) {
        // Owner "team1", slug "tools", revision "HEAD" and path "src/Main.java" give
        // "/repositories/team1/tools/src/HEAD/src/Main.java". A blank path ends at the revision's
        // root.
        return "/repositories/" + repository.getOwner() + "/" + repository.getSlug() + "/src/" + revision + "/" + path;
    }

    protected RemotePath getPath(RemoteRepository repository, String path, String revision) throws CliClient.ClientException, CliClient.RemoteRestException {
        // perform request
        Map<String, String> parameters = new HashMap<String, String>();
        // format=meta asks for the path's metadata rather than its content; getSourceData fetches
        // the content later from the path's URL.
        parameters.put("format", "meta");
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameters);
        try {
            // Only a not-found response becomes a ClientException naming the path and slug; other
            // remote errors propagate unchanged.
            requestHelper.makeRequest(getPathRequest(repository, path, revision));
        } catch (CliClient.RemoteResourceNotFoundException notFoundException) {
            throw new CliClient.ClientException("Source not found with path " + CliUtils.quoteString(path) + " in repository " + repository.getSlug() + ".");
        }

        // process response
        return new RemotePath(repository, requestHelper.getResponseJson());
    }

    /**
     * maxResults is a budget shared across the recursion: each call returns at most that many
     * entries, and the caller passes down only what is left.
     */
    protected List<RemotePath> getFileList(RemotePath pathInfo, boolean descendents, int itemLevel, int maxResults, Pattern nameMatchPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        // process results
        List<RemotePath> pathList = new ArrayList<RemotePath>();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The listing starts at the directory's own URL and then follows each response's "next"
        // link until none is returned.
        String requestUrl = pathInfo.getUrl();
        do {
            // process response
            requestHelper.makeUrlRequest(requestUrl);
            JSONObject responseJson = requestHelper.getResponseJson();
            JSONArray pathListJson = JsonUtils.getJsonArray(responseJson, "values");
            if (pathListJson != null) {
                for (Object pathObject : pathListJson) {
                    if (!(pathObject instanceof JSONObject)) {
                        continue;
                    }
                    RemotePath childPathInfo = new RemotePath(pathInfo.getRepository(), (JSONObject) pathObject);
                    // The pattern is matched against the full path, not the name, so ".*\\.java"
                    // matches "src/Main.java". Directories that fail the pattern are still
                    // recursed into.
                    if (nameMatchPattern == null || nameMatchPattern.matcher(childPathInfo.getPath()).matches()) {
                        if (itemLevel > 1) {
                            // This is one extra commit request per listed entry, so itemLevel
                            // above 1 multiplies the number of remote calls.
                            childPathInfo.setCommit(client.getCommitHelper().getCommit(pathInfo.getRepository(), childPathInfo.getCommitUrl()));
                        }
                        pathList.add(childPathInfo);

                        // This break only leaves the loop over entries. The check after the loop
                        // then stops paging, and the parent call checks again after appending, so
                        // the whole recursion unwinds.
                        if (pathList.size() >= maxResults) {
                            // done - unwind call stack
                            break;
                        }
                    }

                    // recurse into subdirectories when descendents are requested
                    if (descendents && childPathInfo.isDirectory()) {
                        // For example, with maxResults 10 and 7 collected, the child gets a budget
                        // of 3, so the total cannot pass 10. An entry that filled the budget has
                        // already broken out before this point.
                        int remainingMax = maxResults - pathList.size();
                        pathList.addAll(getFileList(childPathInfo, descendents, itemLevel, remainingMax, nameMatchPattern));
                        if (pathList.size() >= maxResults) {
                            // done - unwind call stack
                            break;
                        }
                    }
                }
                // The next-page URL is read only when the budget is not yet used up, so no extra
                // request is made after the limit.
                if (pathList.size() >= maxResults) {
                    // done
                    break;
                }
            }

            // prepare for next request
            requestUrl = JsonUtils.getStringOrNull(responseJson, "next");
        } while (requestUrl != null);

        // done
        return pathList;
    }

    public String getSource(String repositoryName, String repositoryOwner, String sourcePath, String revision, String requiredFile) throws CliClient.ClientException, CliClient.RemoteRestException {
        // find repository
        RemoteRepository repository = client.getRepositoryHelper().getRepositoryInternal(repositoryName, repositoryOwner, true);

        // find path
        RemotePath sourcePathInfo = getPath(repository, sourcePath, getRevision(repository, revision));
        // Content can be fetched only for a file, so a directory path is rejected.
        if (sourcePathInfo.isDirectory()) {
            throw new CliClient.ClientException(pathIsDirectoryErrorMessage());
        }

        // build resulting message
        getSourceData(sourcePathInfo);
        // The size in the message comes from the path metadata, not from the downloaded content.
        String message = "Source for " + CliUtils.quoteString(sourcePathInfo.getPath()) + " with " + sourcePathInfo.getSize() + " bytes";
        // Binary content is never printed: it must go to a file. Text goes through the client's
        // standard finish.
        if (sourcePathInfo.isBinary()) {
            if (StringUtils.isBlank(requiredFile)) {
                throw new CliClient.ClientException("Binary data requires file parameter to be specified.");
            }
            File resultFile = new File(requiredFile);
            FileUtilities.writeToFile(sourcePathInfo.getBytes(), resultFile, null, client.getString("encoding"));
            return message + " written to file: " + resultFile.getAbsolutePath() + ".";
        } else {
            return client.standardFinishNew(message, sourcePathInfo.getData());
        }
    }

    protected void getSourceData(RemotePath pathInfo) throws CliClient.ClientException, CliClient.RemoteRestException {
        // change mode for output
        RequestHelper requestHelper = client.getRequestHelper();
        // Before the request, binary files switch the shared request helper to byte mode, with the
        // expected size taken from the metadata.
        if (pathInfo.isBinary()) {
            requestHelper.setNeedBytes(true);
            requestHelper.setByteSize(pathInfo.getSize());
        }

        // perform request
        try {
            requestHelper.makeUrlRequest(pathInfo.getUrl());
        } catch (CliClient.RemoteResourceNotFoundException notFoundException) {
            throw new CliClient.ClientException("Source not found with path " + CliUtils.quoteString(pathInfo.getPath()) + " in repository " + pathInfo.getRepository().getSlug() + ".");
        }

        // process response
        if (pathInfo.isBinary()) {
            // The content is stored on the RemotePath itself, where getSource and publishSource
            // read it afterwards.
            pathInfo.setBytes(requestHelper.getResponseBytes());
        } else {
            pathInfo.setData(requestHelper.getResponseData());
        }
    }

    public String publishSource(String repositoryName, String repositoryOwner, String sourcePath, String revision, String space, String title, String parentTitle, boolean descendents, int maxResults, Pattern nameMatchPattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        // find repository
        RemoteRepository repository = client.getRepositoryHelper().getRepositoryInternal(repositoryName, repositoryOwner, true);

        // find path
        RemotePath sourcePathInfo = getPath(repository, sourcePath, getRevision(repository, revision));
        // Only the resolved root path is checked here; files found inside a directory are fetched
        // without this check.
        if (sourcePathInfo.isBinary()) {
            throw new CliClient.ClientException("Binary data cannot be published.");
        }

        // build confluence action parameters
        StringBuilder parameters = new StringBuilder();
        // Builds a Confluence command line: a storePage action with space, title, optional parent,
        // target login and verbosity flags.
        parameters.append("-a storePage");
        parameters.append(" --space ").append(CliUtils.doubleQuoteString(space));
        parameters.append(" --title ").append(CliUtils.doubleQuoteString(title));
        if (StringUtils.isNotBlank(parentTitle)) {
            parameters.append(" --parent ").append(CliUtils.doubleQuoteString(parentTitle));
        }
        appendTargetParameters(parameters);
        if (client.getVerbose()) {
            parameters.append(" -v");
            if (client.getDebug()) {
                parameters.append(" --debug");
            }
        }

        // get full list of files
        String wikiContentPostfix = "";
        List<RemotePath> sourceFileList = new ArrayList<RemotePath>();
        if (sourcePathInfo.isDirectory()) {
            // itemLevel 1 avoids commit lookups. Directory entries may appear in the list, and the
            // loop below skips them.
            sourceFileList = getFileList(sourcePathInfo, descendents, 1, maxResults, nameMatchPattern);
            // The section count counts every listed entry returned by the listing.
            wikiContentPostfix = " with " + sourceFileList.size() + " sections";
        } else {
            sourceFileList.add(sourcePathInfo);
        }

        // collate file data for wiki content
        File targetTextFile;
        try {
            // The temporary file holds the generated wiki text and is deleted when the JVM exits.
            targetTextFile = File.createTempFile(GENERATED_FILE_NAME_PREFIX, ".txt");
            targetTextFile.deleteOnExit();
            // The first write replaces the file's content and later ones append. Because the temp
            // file starts empty, it makes no difference when a directory entry comes first.
            boolean isAppending = false;
            for (RemotePath sourceFile : sourceFileList) {
                if (sourceFile.isFile()) {
                    getSourceData(sourceFile);
                    FileUtilities.writeToFile(getWikiContent(sourceFile), targetTextFile, "", isAppending);
                }
                isAppending = true;
            }
        } catch (IOException fileException) {
            throw new CliClient.ClientException("Unexpected error writing content to a temporary file. " + fileException.toString());
        }

        // publish and let confluence-cli do the hard work
        parameters.append(" --file ").append(CliUtils.doubleQuoteString(targetTextFile.getPath()));
        ConfluenceClient confluenceClient = client.getConfluenceClient();
        String parameterString = parameters.toString();
        if (client.getVerbose()) {
            // The non-greedy replaceFirst masks the first -p "..." value in verbose output, so -p
            // "x" prints as -p ***.
            client.getOut().println("\nConfluence action: " + parameterString.replaceFirst("-p \".+?\"", "-p ***"));
        }
        // Any exit code other than SUCCESS becomes a ClientException; the Confluence client has
        // already printed the details.
        CliClient.ExitCode exitCode = confluenceClient.doWork(parameterString);
        if (exitCode == CliClient.ExitCode.SUCCESS) {
            return CliUtils.quoteString(sourcePathInfo.getPath()) + " published" + wikiContentPostfix + ".";
        } else {
            throw new CliClient.ClientException("Publish request failed. See messages above for more information.");
        }
    }

    protected String getWikiContent(RemotePath pathInfo) {
        // generate wiki content
        StringBuilder wikiContent = new StringBuilder();
        // With h1 set, the page name becomes a level 1 heading; otherwise it becomes the code
        // macro's title.
        boolean isHeading1 = client.hasOption("h1");

        // add title as a level 1 heading
        String pageName = null;
        // The name option takes precedence over path. With neither set, no title or heading is
        // written.
        if (client.hasOption("name")) {
            pageName = pathInfo.getName();
        } else if (client.hasOption("path")) {
            pageName = pathInfo.getPath();
        }
        if (isHeading1 && (pageName != null)) {
            wikiContent.append("h1. " + pageName + "\n");
        }

        // define code section
        String language = client.getOptionValue("language");
        if (language == null) {
            // The extension is lowercased first, so "build.SH" maps to bash. A file without an
            // extension gives "" and falls through to "text".
            language = getDefaultLanguage(FilenameUtils.getExtension(pathInfo.getPath()).toLowerCase());
        }
        // Produces, for example, "{code:|language=java|title=Main.java|linenumbers=true}",
        // followed by the file data and a closing {code}.
        wikiContent.append("{code:|language=").append(language);
        if (!isHeading1 && (pageName != null)) {
            wikiContent.append("|title=").append(pageName);
        }
        if (client.hasOption("linenumbers")) {
            wikiContent.append("|linenumbers=true");
        }
        if (client.hasOption("collapse")) {
            wikiContent.append("|collapse=true");
        }
        String theme = client.getOptionValue("theme");
        if (StringUtils.isNotBlank(theme)) {
            wikiContent.append("|theme=").append(theme);
        }
        wikiContent.append("}\n");

        // add file data
        wikiContent.append(pathInfo.getData());

        // cap it
        wikiContent.append("\n{code}\n");

        // done
        return wikiContent.toString();
    }

    protected String getDefaultLanguage(String extension) {
        // map file extensions to confluence code macro language names
        switch (extension) {
            // understood without processing
            case "java":
            case "javascript":
            case "groovy":
            case "perl":
            case "sql":
            case "bash":
            case "css":
            case "xml":
            case "python":
            case "ruby":
            case "php":
            case "scala":
                return extension;

            case "html":
                return "xml";
            case "js":
                return "javascript";
            case "sh":
                return "bash";
            case "gy":
                return "groovy";
            case "bat":
                // Windows batch files are mapped to powershell highlighting.
                return "powershell";

            default:
                // text will get applied to non-supported extensions
                return "text";
        }
    }

    protected void appendTargetParameters(StringBuilder parameters) throws CliClient.ClientException {
        // The target server is required. User and password fall back to the source login when
        // their target options are blank.
        parameters.append(" -s ").append(client.getRequiredString("targetServer"));
        // allow different login from source bitbucket site
        String targetUser = client.getString("targetUser");
        if (StringUtils.isBlank(targetUser)) {
            targetUser = client.getUser();
        }
        String targetPassword = client.getString("targetPassword");
        if (StringUtils.isBlank(targetPassword)) {
            targetPassword = client.getPassword();
        }
        parameters.append(" -u ").append(CliUtils.doubleQuoteString(targetUser));
        // The password is embedded in the command line, which is why the verbose print in
        // publishSource masks it.
        parameters.append(" -p ").append(CliUtils.doubleQuoteString(targetPassword));
    }

    protected String pathIsDirectoryErrorMessage() {
        return "Path represents a directory and not a file.";
    }

    protected String pathIsFileErrorMessage() {
        return "Path represents a file and not a directory.";
    }
}
