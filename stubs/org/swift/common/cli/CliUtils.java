// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Quoting, encoding and CSV field helpers.
 */
public class CliUtils {
    public static boolean isNumeric(String text) {
        return StringUtils.isNotEmpty(text) && StringUtils.isNumeric(text);
    }

    /** Text in single quotes, for messages. */
    public static String quoteString(String text) {
        return "'" + text + "'";
    }

    /** Text in double quotes for a command line, an inner backslash or double quote escaped with a backslash. */
    public static String doubleQuoteString(String text) {
        return "\"" + StringUtils.defaultString(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** URL encoding of a path segment or parameter value. */
    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String getYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /** One CSV field: a null value gives an empty field, an inner double quote is doubled. */
    public static void appendDoubleQuoteString(StringBuilder s, Object value) {
        s.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder s, Object value) {
        appendDoubleQuoteString(s, value);
        s.append(',');
    }

    /**
     * Count empty fields, with no comma after the last. A separator comes first when the row does not
     * already end in one, so that runs of empty fields can follow each other.
     */
    public static void appendEmptyFields(StringBuilder s, int count) {
        char last = s.length() == 0 ? '\n' : s.charAt(s.length() - 1);
        if (last != ',' && last != '\n') {
            s.append(',');
        }
        for (int i = 0; i < count; i++) {
            s.append(i == 0 ? "\"\"" : ",\"\"");
        }
    }
}
