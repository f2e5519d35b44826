/*
 * Holds a user parsed from JSON, taking the display name as the inherited name, the account id as
 * key and the nickname as userId. The CSV row and both headers use the same fixed order: userId,
 * key, name. RemoteCommit can therefore embed them as author columns, or as three blanks when it
 * has no author.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.NameEntity;

public class RemoteUser extends NameEntity
{
    protected String key;
    protected String userId;

    public RemoteUser(final JSONObject json)
    {
        super(JsonUtils.getString(json, "display_name"));
        setKey(JsonUtils.getString(json, "account_id"));
        setUserId(JsonUtils.getString(json, "nickname"));
    }

    public void appendFormattedOutput(final StringBuilder s)
    {
        // No label and level 0, so the three lines print at the top level with no heading.
        appendFormattedOutput(s, null, 0);
    }

    /**
     * When a label is given it is printed first with an empty value and the following lines move
     * one level deeper; level is a local copy, so the caller's value is unchanged.
     */
    public void appendFormattedOutput(final StringBuilder s, final String label, int level)
    {
        if (label != null)
        {
            PrettyUtils.appendLine(s, label, "", level);
            ++level;
        }

        PrettyUtils.appendLine(s, "User (nickname)", getUserId(), level);
        PrettyUtils.appendLine(s, "User key", getKey(), level);
        PrettyUtils.appendLine(s, "Name", getName(), level);
    }

    public static void appendCsvHeaderBasic(final StringBuilder s)
    {
        s.append("\"User\",\"User Key\",\"Name\"");
    }

    public static void appendCsvHeaderBasic(final StringBuilder s, final String prefix)
    {
        // The prefix names every column, so Author gives "Author","Author Key","Author Name"; like
        // the unprefixed form it ends without a comma.
        s.append("\"").append(prefix).append("\",");
        s.append("\"").append(prefix).append(" Key\",");
        s.append("\"").append(prefix).append(" Name\"");
    }

    public static void appendCsvHeader(final StringBuilder s)
    {
        appendCsvHeaderBasic(s);
    }

    public void appendCsv(final StringBuilder s)
    {
        appendCsvBasic(s);
    }

    public void appendCsvBasic(final StringBuilder s)
    {
        // The last field uses the no-comma append, so a caller that adds columns after the user
        // must write its own separator.
        CliUtils.appendDoubleQuoteStringWithComma(s, getUserId());
        CliUtils.appendDoubleQuoteStringWithComma(s, getKey());
        CliUtils.appendDoubleQuoteString(s, getName());
    }

    public static void appendCsvBasicEmpty(final StringBuilder s)
    {
        // Three empty slots, one for each column that appendCsvBasic writes.
        CliUtils.appendEmptyFields(s, 3);
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
