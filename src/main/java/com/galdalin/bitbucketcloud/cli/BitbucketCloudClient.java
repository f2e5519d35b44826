/*
 * Command-line client for the Bitbucket Cloud REST API, fixed to one API host and the /2.0 service
 * path, built on DefaultRemoteClient. main turns an empty argument list into --help and exits with
 * the code that doWork returns. handleRequest maps a case-insensitive action name to the Action
 * enum and answers getClientInfo before any password check. For every other action it verifies the
 * password, then passes the parsed options to the run helper or to the repository and source
 * helpers. Those helpers and a delegated ConfluenceClient are created lazily, cached on this
 * instance, and given this client so they share its settings.
 */
package com.galdalin.bitbucketcloud.cli;

import com.galdalin.bitbucketcloud.cli.helpers.CommitHelper;
import com.galdalin.bitbucketcloud.cli.helpers.ProjectHelper;
import com.galdalin.bitbucketcloud.cli.helpers.RepositoryHelper;
import com.galdalin.bitbucketcloud.cli.helpers.SourceHelper;
import com.galdalin.bitbucketcloud.cli.requesthelpers.RequestHelper;

import java.util.List;

import org.swift.common.cli.Base;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.confluence.cli.ConfluenceClient;

public class BitbucketCloudClient extends DefaultRemoteClient {
    /**
     * Service path returned by getDefaultServiceExtension and passed to every RequestHelper this
     * client creates.
     */
    static final String DEFAULT_SERVICE = "/2.0";

    /**
     * Each helper field stays null until its getter first runs, and is then reused for the life of
     * this client.
     */
    protected ProjectHelper projectHelper;
    protected RepositoryHelper repositoryHelper;
    protected SourceHelper sourceHelper;
    protected CommitHelper commitHelper;

    /**
     * Set on the first getConfluenceClient call and reused after that.
     */
    protected ConfluenceClient confluenceClient;

    // * * * * *
    // Over-riding methods in base classes

    @Override
    public RequestHelper getRequestHelper() {
        // Returns a new RequestHelper on every call, so request type and post data set by one
        // caller do not carry into the next request.
        return new RequestHelper(this, DEFAULT_SERVICE);
    }

    public BitbucketCloudClient(Base base) {
        super(base);
    }

    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    /**
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // A null or empty argument array is replaced by --help, so a bare launch runs as if --help
        // had been given.
        if (args == null || args.length == 0) {
            args = new String[] { "--help" };
        }
        CliClient.ExitCode result = new BitbucketCloudClient(new Base()).doWork(args);
        // The process exit status is the numeric value of the ExitCode returned by doWork.
        System.exit(result.value());
    }

    /**
     * @return an instance of ConfluenceClient
     * @throws ClientException if the client cannot be configured including some parameter issues
     * @throws RemoteRestException if there is a remote communications failure of some kind
     */
    public ConfluenceClient getConfluenceClient() throws ClientException, RemoteRestException {
        // The first call creates the client and configures it through setInfoForDelegatedClient.
        // Later calls return the same instance without configuring it again.
        if (confluenceClient == null) {
            confluenceClient = new ConfluenceClient(getBase());
            setInfoForDelegatedClient(confluenceClient);
        }
        return confluenceClient;
    }

    public String getServer() {
        return "https://api.bitbucket.org";
    }

    public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
        // Only a DefaultRemoteClient source gets user and password fragments added. Lines from any
        // other client are returned unchanged.
        if (fromClient instanceof DefaultRemoteClient) {
            // The user fragment and then the password fragment are appended after the original
            // line, in that order.
            return line
                    + lineAugmentsForUser(line, (DefaultRemoteClient) fromClient)
                    + lineAugmentsForPassword(line, (DefaultRemoteClient) fromClient);
        } else {
            return line;
        }
    }

    /**
     * @return helpers
     */
    public ProjectHelper getProjectHelper() {
        // With the helper cached, repeated actions within one run share a single ProjectHelper.
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    public RepositoryHelper getRepositoryHelper() {
        if (repositoryHelper == null) {
            repositoryHelper = new RepositoryHelper(this);
        }
        return repositoryHelper;
    }

    public SourceHelper getSourceHelper() {
        if (sourceHelper == null) {
            sourceHelper = new SourceHelper(this);
        }
        return sourceHelper;
    }

    public CommitHelper getCommitHelper() {
        if (commitHelper == null) {
            commitHelper = new CommitHelper(this);
        }
        return commitHelper;
    }

    public CliClient getNewClient() {
        // The copy shares this client's Base and then takes this client's state through
        // cloneClient.
        BitbucketCloudClient client = new BitbucketCloudClient(getBase());
        client.cloneClient(this);
        return client;
    }

    public String getClientName() {
        return "bitbucketcloud";
    }

    // * * * * *
    // Actions

    protected enum Action {
        /**
         * Each constant's name, compared case-insensitively, is an accepted action name; for
         * example getFileList resolves to GETFILELIST.
         */
        GETCLIENTINFO,
        RENDERREQUEST,
        RUN,
        RUNIF,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        GETREPOSITORYLIST,
        GETREPOSITORY,
        GETFILELIST,
        GETSOURCE,
        PUBLISHSOURCE;

        /**
         * Returns null for an unknown name and also for a null one, because the
         * NullPointerException from toUpperCase is caught as well.
         */
        private static Action toAction(String string) {
            try {
                return valueOf(string.toUpperCase());
            } catch (Exception ignore) {
                return null;
            }
        }

        /**
         * Performs the same case-insensitive lookup, but an unknown or null name becomes an
         * InvalidActionClientException carrying the standard action-not-found message.
         */
        private static Action getActionWithException(String string) throws InvalidActionClientException {
            try {
                return valueOf(string.toUpperCase());
            } catch (Exception ignore) {
                throw new InvalidActionClientException(CliClient.getActionNotFoundMessage(string));
            }
        }
    }

    protected void addActionHelp(List<ActionHelp> actionHelpList) {
        // Each constant's own name is passed back through getActionHelp(String), so the lookup
        // inside always resolves.
        for (Action action : Action.values()) {
            actionHelpList.add(getActionHelp(action.toString()));
        }
    }

    /**
     * @param action string representing an action
     * @return full help for the action specified by the string
     */
    protected ActionHelp getActionHelp(String action) {
        Action requestedAction = Action.toAction(action);
        // An unrecognized name yields null rather than an exception.
        return requestedAction == null ? null : getActionHelp(requestedAction);
    }

    public boolean isValidAction(String action) {
        // Null is rejected before the lookup. Any other name is valid when the case-insensitive
        // lookup finds a constant.
        return action != null && Action.toAction(action) != null;
    }

    /**
     * @param action one of the handled actions
     * @return the result
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String handleRequest(String action) throws ClientException, RemoteRestException {
        // Unknown names throw here, so the code below only ever sees enum constants.
        Action requestedAction = Action.getActionWithException(action);
        // Client info is returned before verifyRequiredPassword runs, so it works without a
        // password.
        if (requestedAction.equals(Action.GETCLIENTINFO)) {
            return getClientInfo();
        }
        // Every remaining action needs the password checked first.
        verifyRequiredPassword();
        switch (requestedAction) {
            case RUN:
                // Each run variant calls runFromSetUp first, then hands the continue, quiet and
                // simulate switches to the run helper.
                runFromSetUp();
                return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNIF:
                runFromSetUp();
                return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                runFromSetUp();
                return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                runFromSetUp();
                return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                runFromSetUp();
                return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case GETREPOSITORYLIST:
                // Owner and query are read with getStringOrNull, so an absent value arrives as
                // null rather than as a default string.
                return getRepositoryHelper().getRepositoryList(
                        getString("project"),
                        getStringOrNull("owner"),
                        getStringOrNull("query"),
                        getInteger("limit"),
                        getRegexPattern()
                );
            case GETREPOSITORY:
                return getRepositoryHelper().getRepository(
                        getRequiredString("repository"),
                        getStringOrNull("owner")
                );
            case GETFILELIST:
                // Repository is required. Descendents is a switch that is true only when given,
                // and outputFormat picks the level noted in the help: 1 for basic, 999 for all.
                return getSourceHelper().getFileList(
                        getRequiredString("repository"),
                        getStringOrNull("owner"),
                        getString("path"),
                        getString("revision"),
                        jsapResult.userSpecified("descendents"),
                        getInteger("outputFormat"),
                        getInteger("limit"),
                        getRegexPattern()
                );
            case GETSOURCE:
                return getSourceHelper().getSource(
                        getRequiredString("repository"),
                        getStringOrNull("owner"),
                        getRequiredString("path"),
                        getString("revision"),
                        getString("file")
                );
            case PUBLISHSOURCE:
                // The Confluence space and title are required. The same path, revision,
                // descendents, limit and regex inputs used by getFileList are also passed.
                return getSourceHelper().publishSource(
                        getRequiredString("repository"),
                        getStringOrNull("owner"),
                        getRequiredString("path"),
                        getString("revision"),
                        getRequiredString("space"),
                        getRequiredString("title"),
                        getString("parent"),
                        jsapResult.userSpecified("descendents"),
                        getInteger("limit"),
                        getRegexPattern()
                );
            default:
                return "";
        }
    }

    protected ActionHelp getActionHelp(Action action) {
        switch (action) {
            case RUN:
                return getRunHelper().actionHelpForRun();
            case RUNIF:
                return getRunHelper().actionHelpForRunIf();
            case RUNFROMSQL:
                return getRunHelper().actionHelpForRunFromSql();
            case RUNFROMCSV:
                return getRunHelper().actionHelpForRunFromCsv();
            case RUNFROMLIST:
                return getRunHelper().actionHelpForRunFromList();
            case GETREPOSITORYLIST:
                // Judging by the entries around it, the third string lists required parameters and
                // the fourth lists optional ones. Here both the required list and the trailing
                // note are empty.
                return new ActionHelp(
                        "getRepositoryList",
                        "Get a list of repositories matching the selection criteria. Note you can use @self for owner when logged in by user name.",
                        "",
                        "owner, regex, limit, columns, file, encoding, append",
                        ""
                );
            case GETREPOSITORY:
                return new ActionHelp(
                        "getRepository",
                        "Get repository information.",
                        "repository",
                        "owner, file, encoding, append"
                );
            case GETFILELIST:
                // The trailing string documents the outputFormat values that getFileList accepts.
                return new ActionHelp(
                        "getFileList",
                        "Get file and directory list with regex filtering on path.",
                        "repository, path",
                        "owner, revision, descendents, outputFormat, regex, limit, columns, file, encoding, append",
                        "1 - basic, 999 - all"
                );
            case GETSOURCE:
                return new ActionHelp(
                        "getSource",
                        "Get source.",
                        "repository, path",
                        "owner, revision, file, encoding, append"
                );
            case PUBLISHSOURCE:
                return new ActionHelp(
                        "publishSource",
                        "Publish source to Confluence. When the path represents a directory, all files included in the same file list filtering conditions as getFileList will be published to the page.",
                        "repository, path, space, title, targetServer",
                        "owner, revision, parent, descendents, limit, regex, targetUser, targetPassword"
                );
            case GETCLIENTINFO:
                return actionHelpForGetClientInfo();
            default:
                return null;
        }
    }

    protected String getDefaultDbTableKeys(String action) throws InvalidActionClientException {
        // Gives the key columns for an action's listed rows; for example, GETREPOSITORYLIST rows
        // are keyed by owner and slug. Unknown names throw, and any other action gets an empty
        // string.
        Action requestedAction = Action.getActionWithException(action);
        switch (requestedAction) {
            case GETREPOSITORYLIST:
                return "owner,slug";
            case GETFILELIST:
                return "repository,path";
            case GETCLIENTINFO:
                return "client,version,name";
            default:
                return "";
        }
    }

    @Override
    protected void addParameters() {
        // The base parameters are registered first, then the Bitbucket and Confluence options
        // below.
        super.addParameters();

        addOption("name", "Name.");
        addOption("description", "Description.");
        addOption("repository", "Repository name.");
        addOption("owner", "Repository owner name.");
        addOption("revision", "Repository revision id like a commit id, branch, tag, or special value like HEAD (for Git) and tip for Mercurial.");
        addOption("path", "Source path.");
        addOption("query", "Query to filter list by.");

        // These options are used to reach Confluence. Their help text says targetUser and
        // targetPassword default to user and password.
        addOption("targetServer", "Confluence server URL for publish requests.");
        addOption("targetUser", "Confluence user. Defaults to user.");
        addOption("targetPassword", "Confluence user password. Defaults to password.");
        addOption("space", "Confluence space key. For some actions, a space name may also work.");
        addOption("title", "Confluence page title.");
        addOption("parent", "Conflueunce page title for a parent page.");

        // This is a switch rather than an option, so it carries no value; handleRequest tests it
        // with userSpecified.
        addSwitch("descendents", "All descendent files for a directory.");
    }

    protected void addParameterForServer() {
        // No server parameter: the server is fixed by getServer.
    }
}
