// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Formats the ISO dates of REST responses for output.
 */
public class DateFormatHelper {
    protected DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    protected DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * @param date ISO date from JSON; text that does not parse is returned as it is
     * @param withTime date and time, or the date alone
     */
    public String getJsonDateAsString(String date, boolean withTime) {
        if (date == null) {
            return "";
        }
        try {
            return OffsetDateTime.parse(date).format(withTime ? dateTimeFormat : dateFormat);
        } catch (DateTimeParseException notIso) {
            return date;
        }
    }
}
