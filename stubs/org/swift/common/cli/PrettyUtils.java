// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

/**
 * Labelled output lines, indented by level.
 */
public class PrettyUtils {
    public static void appendLine(StringBuilder s, String label, Object value) {
        appendLine(s, label, value, 0);
    }

    public static void appendLine(StringBuilder s, String label, Object value, int level) {
        s.append("    ".repeat(Math.max(level, 0))).append(label).append(" . . . : ").append(value == null ? "" : value).append('\n');
    }
}
