// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.entities;

import org.swift.common.cli.DateFormatHelper;

/**
 * An entity that can print itself as labelled lines.
 */
public abstract class AbstractEntity {
    public abstract void appendFormattedOutput(StringBuilder s);

    public void appendFormattedOutput(StringBuilder s, DateFormatHelper dateFormatter) {
        appendFormattedOutput(s);
    }
}
