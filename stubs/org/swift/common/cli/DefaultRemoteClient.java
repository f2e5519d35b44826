// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.requesthelpers.DefaultRequestHelper;

/**
 * A client of a remote server: server, user and password, REST requests and the run actions.
 */
public abstract class DefaultRemoteClient extends CliClient {
    protected RunHelper runHelper;

    public DefaultRemoteClient(Base base) {
        super(base);
    }

    @Override
    protected void addParameters() {
        super.addParameters();
        addParameterForServer();
        addOption("user", 'u', "User name for remote access.");
        addOption("password", 'p', "User password for remote access.");
    }

    protected void addParameterForServer() {
        addOption("server", 's', "Server URL.");
    }

    public String getServer() {
        return getString("server");
    }

    public String getUser() {
        return getString("user");
    }

    public String getPassword() {
        return getString("password");
    }

    public void verifyRequiredPassword() throws ClientException {
        if (StringUtils.isBlank(getPassword())) {
            throw new ClientException("Parameter password is required for this action.");
        }
    }

    public String getDefaultServiceExtension() {
        return "";
    }

    public DefaultRequestHelper getRequestHelper() {
        return new DefaultRequestHelper(this, getDefaultServiceExtension());
    }

    /** " --user ..." for a line that names no user, from the client's user. */
    public String lineAugmentsForUser(String line, DefaultRemoteClient client) {
        return lineAugment(line, "u", "user", client.getUser());
    }

    /** " --password ..." for a line that names no password, from the client's password. */
    public String lineAugmentsForPassword(String line, DefaultRemoteClient client) {
        return lineAugment(line, "p", "password", client.getPassword());
    }

    private static String lineAugment(String line, String shortFlag, String name, String value) {
        if (StringUtils.isBlank(value) || Pattern.compile("(^|\\s)(-" + shortFlag + "|--" + name + ")(\\s|$)").matcher(line).find()) {
            return "";
        }
        return " --" + name + " " + CliUtils.doubleQuoteString(value);
    }

    public RunHelper getRunHelper() {
        if (runHelper == null) {
            runHelper = new RunHelper(this);
        }
        return runHelper;
    }

    public RunHelper.DatabaseParameters getDatabaseParameters() throws ClientException {
        return new RunHelper.DatabaseParameters(getRequiredString("url"), getString("dbUser"), getString("dbPassword"), getRequiredString("sql"));
    }
}
