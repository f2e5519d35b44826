// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * The run actions: lines of actions from a script, a list, a CSV file or a database query, each run
 * on a new client of the same kind.
 */
public class RunHelper {
    /** What runFromSql needs to connect and query. */
    public record DatabaseParameters(String url, String user, String password, String sql) {
    }

    protected CliClient client;

    public RunHelper(CliClient client) {
        this.client = client;
    }

    public String run(boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts counts = new TrackingCounts();
        runLines(client.getRunFromLineList(), counts, executeAll, quiet, simulate);
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    public String runIf(String value, Pattern pattern, boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        if (pattern == null) {
            client.getRequiredString("regex");
        }
        if (!pattern.matcher(value).matches()) {
            return "Value " + CliUtils.quoteString(value) + " does not match regex " + CliUtils.quoteString(pattern.pattern()) + ". No actions run.";
        }
        return run(executeAll, quiet, simulate);
    }

    public String runFromList(boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts counts = new TrackingCounts();
        List<String> lines = client.getRunFromLineList();
        for (String entry : StringUtils.split(client.getRequiredString("list"), ',')) {
            client.getReplaceMap().put("entry", entry.trim());
            runLines(lines, counts, executeAll, quiet, simulate);
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    public String runFromCsv(boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        File file = new File(client.getRequiredString("file"));
        try {
            return runRows(CliClient.getCsvRows(Files.readString(file.toPath(), Charset.forName(StringUtils.defaultIfBlank(client.getString("encoding"), "UTF-8")))), executeAll, quiet, simulate);
        } catch (IOException | IllegalArgumentException exception) {
            throw new CliClient.ClientException("Unable to read CSV file " + file.getAbsolutePath() + ". " + exception);
        }
    }

    /** The user's SQL runs as given; each row is one action, its column labels name the parameters. */
    public String runFromSql(DatabaseParameters database, boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try (Connection connection = DriverManager.getConnection(database.url(), database.user(), database.password());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(database.sql())) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getString(i));
                }
                rows.add(row);
            }
        } catch (SQLException exception) {
            throw new CliClient.ClientException("Database error: " + exception.getMessage());
        }
        return runRows(rows, executeAll, quiet, simulate);
    }

    /** Each row becomes one line: --name "value" for each value, a switch given by true. */
    protected String runRows(List<Map<String, String>> rows, boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<String> lines = new ArrayList<String>();
        for (Map<String, String> row : rows) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, String> entry : row.entrySet()) {
                String name = entry.getKey().trim();
                if (StringUtils.isBlank(entry.getValue())) {
                    continue;
                } else if (client.isSwitch(name)) {
                    line.append(Boolean.parseBoolean(entry.getValue().trim()) ? " --" + name : "");
                } else {
                    line.append(" --").append(name).append(' ').append(CliUtils.doubleQuoteString(entry.getValue()));
                }
            }
            lines.add(line.toString().trim());
        }
        TrackingCounts counts = new TrackingCounts();
        runLines(lines, counts, executeAll, quiet, simulate);
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /** Runs the action lines; without executeAll, none after the first failure. */
    protected void runLines(List<String> lines, TrackingCounts counts, boolean executeAll, boolean quiet, boolean simulate) throws CliClient.ClientException, CliClient.RemoteRestException {
        for (String line : lines) {
            line = client.findReplace(line);
            if (client.isActionLine(line, quiet) && (counts.noBad() || executeAll)) {
                if (client.doSingleRunLine(client.findReplace(client.updateLineWithCommon(line)), quiet, simulate)) {
                    counts.addGood();
                } else {
                    counts.addBad();
                }
            }
        }
    }

    private static final String RUN_OPTIONAL = "common, continue, quiet, simulate, encoding";

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the action lines of --file, or of standard input.", "", "file, " + RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunIf() {
        return new ActionHelp("runIf", "Run the action lines when --value matches --regex.", "value, regex", "file, " + RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run one action for each row the SQL query returns; column labels name the parameters.", "url, sql", "dbUser, dbPassword, " + RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run one action for each row of the CSV file; the header names the parameters.", "file", RUN_OPTIONAL);
    }

    public ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the action lines once for each entry of --list, with @entry@ replaced.", "list", "file, " + RUN_OPTIONAL);
    }
}
