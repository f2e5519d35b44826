// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * Base of every client: parses the command line, runs one action and prints its result, and runs
 * lines of actions for the run actions.
 */
public abstract class CliClient {
    public enum ExitCode {
        SUCCESS(0), CLIENT_ERROR(1), REMOTE_ERROR(2), PARAMETER_ERROR(3);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    public static class RemoteResourceNotFoundException extends RemoteRestException {
        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    protected Base base;
    protected JSAP jsap;
    protected JSAPResult jsapResult;
    protected PrintStream out = System.out;
    protected PrintStream err = System.err;
    protected Map<String, String> replaceMap = new HashMap<String, String>();

    public CliClient(Base base) {
        this.base = base;
    }

    public static String getActionNotFoundMessage(String action) {
        return "Action " + quoteOrNothing(action) + " is not valid. Use --help to list the actions.";
    }

    private static String quoteOrNothing(String action) {
        return StringUtils.isBlank(action) ? "(none given)" : CliUtils.quoteString(action);
    }

    // * * * * * the program's own part

    public abstract boolean isValidAction(String action);

    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    public abstract String getClientName();

    public abstract CliClient getNewClient();

    protected abstract void addActionHelp(List<ActionHelp> actionHelpList);

    public String augmentLine(String line, CliClient fromClient) throws ClientException, RemoteRestException {
        return line;
    }

    // * * * * * running

    public ExitCode doWork(String line) {
        return doWork(splitLine(line));
    }

    public ExitCode doWork(String[] args) {
        jsap = new JSAP();
        addParameters();
        jsapResult = jsap.parse(args);
        if (!jsapResult.success()) {
            for (Iterator<?> messages = jsapResult.getErrorMessageIterator(); messages.hasNext(); ) {
                err.println(messages.next());
            }
            return ExitCode.PARAMETER_ERROR;
        }
        if (jsapResult.userSpecified("help")) {
            out.println(getHelp());
            return ExitCode.SUCCESS;
        }
        try {
            String action = getString("action");
            if (!isValidAction(action)) {
                throw new InvalidActionClientException(getActionNotFoundMessage(action));
            }
            String result = handleRequest(action);
            if (StringUtils.isNotEmpty(result)) {
                out.println(result);
            }
            return ExitCode.SUCCESS;
        } catch (ClientException exception) {
            err.println(exception.getMessage());
            return ExitCode.CLIENT_ERROR;
        } catch (RemoteRestException exception) {
            err.println("Remote error: " + exception.getMessage());
            return ExitCode.REMOTE_ERROR;
        }
    }

    /** Splits a line at white space as a shell would; double quotes group, inside them \" is a quote and \\ a backslash. */
    protected static String[] splitLine(String line) {
        List<String> args = new ArrayList<String>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '\\' && i + 1 < line.length() && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\\')) {
                arg.append(line.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                arg = arg == null ? new StringBuilder() : arg;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (arg != null) {
                    args.add(arg.toString());
                }
                arg = null;
            } else {
                arg = arg == null ? new StringBuilder() : arg;
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args.toArray(new String[0]);
    }

    protected String getHelp() {
        StringBuilder help = new StringBuilder(getClientInfo()).append("\n\nOptions:\n");
        help.append(jsap.getHelp()).append("\nActions:\n");
        List<ActionHelp> actionHelpList = new ArrayList<ActionHelp>();
        addActionHelp(actionHelpList);
        for (ActionHelp actionHelp : actionHelpList) {
            if (actionHelp != null) {
                help.append(actionHelp).append('\n');
            }
        }
        return help.toString();
    }

    // * * * * * parameters

    protected void addParameters() {
        addOption("action", 'a', "Requested operation to perform.");
        addOption("file", "Path to a file: the output of an action, the script of a run, the content to store.");
        addOption("encoding", "Character encoding of files. Default UTF-8.");
        addSwitch("append", "Append to an existing --file instead of replacing it.");
        addOption("columns", "Output columns to keep: header names or 1-based numbers, comma separated.");
        addOption("limit", "Maximum number of entries in a list.");
        addOption("regex", "Regular expression: the whole value must match.");
        addOption("outputFormat", "Output format for lists: 1 - basic, 999 - all.");
        addOption("options", "Comma separated list of name or name=value options for an action.");
        addOption("value", "Value tested by runIf.");
        addOption("list", "Comma separated entries for runFromList: each replaces @entry@.");
        addOption("common", "Parameters added to every action line of a run.");
        addSwitch("continue", "Continue a run after a failed action.");
        addSwitch("quiet", "Hide the output of each action of a run.");
        addSwitch("simulate", "Show the action lines of a run without running them.");
        addOption("url", "Database JDBC URL for runFromSql.");
        addOption("dbUser", "Database user for runFromSql.");
        addOption("dbPassword", "Database password for runFromSql.");
        addOption("sql", "SQL query for runFromSql: each row is one action.");
        addSwitch("verbose", 'v', "Verbose output.");
        addSwitch("debug", "Debug output.");
        addSwitch("help", "Show this help.");
    }

    protected void addOption(String name, String help) {
        addOption(name, JSAP.NO_SHORTFLAG, help);
    }

    protected void addOption(String name, char shortFlag, String help) {
        register(new FlaggedOption(name).setShortFlag(shortFlag).setLongFlag(name).setStringParser(JSAP.STRING_PARSER).setHelp(help));
    }

    protected void addSwitch(String name, String help) {
        addSwitch(name, JSAP.NO_SHORTFLAG, help);
    }

    protected void addSwitch(String name, char shortFlag, String help) {
        register(new Switch(name).setShortFlag(shortFlag).setLongFlag(name).setHelp(help));
    }

    private void register(Parameter parameter) {
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    boolean isSwitch(String name) {
        return jsap.getByID(name) instanceof Switch;
    }

    /** The option's value, or "" when not given or not registered. */
    public String getString(String name) {
        if (jsap == null || jsap.getByID(name) == null) {
            return "";
        }
        return StringUtils.defaultString(jsapResult.getString(name));
    }

    public String getStringOrNull(String name) {
        return StringUtils.defaultIfBlank(getString(name), null);
    }

    public String getRequiredString(String name) throws ClientException {
        String value = getString(name);
        if (StringUtils.isBlank(value)) {
            throw new ClientException("Missing required parameter: " + name + ".");
        }
        return value;
    }

    public int getInteger(String name) throws ClientException {
        String value = getString(name);
        if (StringUtils.isBlank(value)) {
            return "limit".equals(name) ? Integer.MAX_VALUE : "outputFormat".equals(name) ? 1 : 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            throw new ClientException("Parameter " + name + " must be a number: " + value + ".");
        }
    }

    public Pattern getRegexPattern() throws ClientException {
        String regex = getStringOrNull("regex");
        try {
            return regex == null ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            throw new ClientException("Invalid regex: " + exception.getMessage());
        }
    }

    /** Options from --options: name or name=value, comma separated. */
    protected Map<String, String> getOptions() {
        Map<String, String> options = new HashMap<String, String>();
        for (String option : StringUtils.split(getString("options"), ',')) {
            options.put(StringUtils.substringBefore(option, "=").trim(), StringUtils.substringAfter(option, "=").trim());
        }
        return options;
    }

    public boolean hasOption(String name) {
        return getOptions().containsKey(name);
    }

    /** The option's value; null when not given or given without a value. */
    public String getOptionValue(String name) {
        return StringUtils.defaultIfBlank(getOptions().get(name), null);
    }

    // * * * * * output

    public PrintStream getOut() {
        return out;
    }

    public boolean getVerbose() {
        return jsapResult != null && jsapResult.userSpecified("verbose");
    }

    public boolean getDebug() {
        return jsapResult != null && jsapResult.userSpecified("debug");
    }

    public DateFormatHelper getDateFormatHelper() {
        return new DateFormatHelper();
    }

    public boolean isExistingFileWithAppend() {
        return jsapResult.userSpecified("append") && StringUtils.isNotBlank(getString("file")) && new File(getString("file")).exists();
    }

    /** The message and the data, or the data written to --file and the message saying where. */
    public String standardFinishNew(String message, String data) throws ClientException {
        String fileName = getString("file");
        if (StringUtils.isBlank(fileName)) {
            return message + "\n" + data;
        }
        File file = new File(fileName);
        FileUtilities.writeToFile(data, file, getString("encoding"), jsapResult.userSpecified("append"));
        return message + " written to file: " + file.getAbsolutePath() + ".";
    }

    /** CSV output: --columns keeps the listed columns; without rows and --file, the message alone. */
    public String standardFinishNew(String message, boolean hasData, StringBuilder csv) throws ClientException {
        String data = selectColumns(csv.toString());
        if (!hasData && StringUtils.isBlank(getString("file"))) {
            return message;
        }
        return standardFinishNew(message, data);
    }

    protected String selectColumns(String csv) throws ClientException {
        String[] columns = StringUtils.split(getString("columns"), ',');
        if (columns.length == 0) {
            return csv;
        }
        try (CSVParser parser = CSVParser.parse(csv, CSVFormat.DEFAULT)) {
            List<CSVRecord> records = parser.getRecords();
            List<Integer> indexes = new ArrayList<Integer>();
            for (String column : columns) {
                column = column.trim();
                int index = CliUtils.isNumeric(column) ? Integer.parseInt(column) - 1 : -1;
                for (int i = 0; index < 0 && !isExistingFileWithAppend() && !records.isEmpty() && i < records.get(0).size(); i++) {
                    index = records.get(0).get(i).equalsIgnoreCase(column) ? i : -1;
                }
                if (index < 0) {
                    throw new ClientException("Column not found: " + column + ".");
                }
                indexes.add(index);
            }
            StringBuilder result = new StringBuilder();
            for (CSVRecord record : records) {
                for (int i = 0; i < indexes.size(); i++) {
                    CliUtils.appendDoubleQuoteString(result, indexes.get(i) < record.size() ? record.get(indexes.get(i)) : "");
                    result.append(i + 1 < indexes.size() ? "," : "\n");
                }
            }
            return result.toString();
        } catch (IOException exception) {
            throw new ClientException("Unable to select columns. " + exception);
        }
    }

    // * * * * * client information

    public String getClientInfo() {
        String version = "unknown";
        try (InputStream stream = getClass().getResourceAsStream("/" + getClientName() + ".properties")) {
            if (stream != null) {
                Properties properties = new Properties();
                properties.load(stream);
                version = properties.getProperty("version", version);
            }
        } catch (IOException ignore) {
            // version stays unknown
        }
        return getClientName() + " client, version " + version;
    }

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get the client's name and version.", "", "");
    }

    public Base getBase() {
        return base;
    }

    /** The delegated client prints where this one does. */
    public void setInfoForDelegatedClient(CliClient client) {
        client.out = out;
        client.err = err;
    }

    /** This client takes over the run's output and its replace map. */
    public void cloneClient(CliClient from) {
        from.setInfoForDelegatedClient(this);
        replaceMap = from.replaceMap;
    }

    // * * * * * replacement and runs

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    /** Each @name@ of the replace map becomes its value. */
    public String findReplace(String line) {
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            line = line.replace("@" + entry.getKey() + "@", StringUtils.defaultString(entry.getValue()));
        }
        return line;
    }

    /** A run's script must exist when --file names one. */
    public void runFromSetUp() throws ClientException {
        String fileName = getString("file");
        if (StringUtils.isNotBlank(fileName) && !new File(fileName).isFile()) {
            throw new ClientException("Run file not found: " + fileName + ".");
        }
    }

    /** The lines of the script in --file, or of standard input. */
    public List<String> getRunFromLineList() throws ClientException {
        String fileName = getString("file");
        try {
            Charset charset = StringUtils.isBlank(getString("encoding")) ? StandardCharsets.UTF_8 : Charset.forName(getString("encoding"));
            if (StringUtils.isNotBlank(fileName)) {
                return Files.readAllLines(new File(fileName).toPath(), charset);
            }
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, charset));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            return lines;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ClientException("Unable to read the run lines. " + exception);
        }
    }

    /** Not blank and not a # comment. */
    public boolean isActionLine(String line, boolean quiet) {
        return StringUtils.isNotBlank(line) && !line.trim().startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        String common = getString("common");
        return StringUtils.isBlank(common) ? line : line + " " + common;
    }

    /** Runs the line on a new client; true when it succeeded. */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) throws ClientException, RemoteRestException {
        if (simulate) {
            out.println("Simulate: " + line);
            return true;
        }
        if (!quiet) {
            out.println("Run: " + line);
        }
        CliClient client = getNewClient();
        if (quiet) {
            client.out = new PrintStream(OutputStream.nullOutputStream());
        }
        return client.doWork(client.augmentLine(line, this)) == ExitCode.SUCCESS;
    }

    /** The run's counts; a run with a failed action is an error, so its exit status is non-zero. */
    public String getRunActionCompletionMessage(TrackingCounts trackingCounts, boolean quiet) throws ClientException {
        String message = "Run completed: " + trackingCounts.getGood() + " actions successful, " + trackingCounts.getBad() + " failed.";
        if (!trackingCounts.noBad()) {
            throw new ClientException(message);
        }
        return message;
    }

    /** The rows of a CSV text as name to value maps, named by its header row. */
    protected static List<Map<String, String>> getCsvRows(String csv) throws ClientException {
        try (CSVParser parser = CSVParser.parse(new StringReader(csv), CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build())) {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (CSVRecord record : parser) {
                rows.add(record.toMap());
            }
            return rows;
        } catch (IOException | IllegalArgumentException exception) {
            throw new ClientException("Unable to read CSV. " + exception.getMessage());
        }
    }
}
