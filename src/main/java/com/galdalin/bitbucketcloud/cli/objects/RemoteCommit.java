/*
 * Wraps one commit read from JSON, tied to the repository it came from, and writes it as CSV
 * fields or pretty-printed lines. The constructor copies the hash, type, self link, raw date and
 * message, and builds a RemoteUser only when the author's nested user value parses as JSON. CSV
 * output has two layers. The full row and header start with the repository slug. The basic forms
 * write the six commit and author columns, and RemotePath reuses them when it embeds commit
 * details.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.AbstractEntity;

public class RemoteCommit extends AbstractEntity
{
    protected String          revision;
    protected String          type;
    protected String          url;
    protected String          date;
    protected String          message;
    protected RemoteRepository repository;
    protected RemoteUser      author;

    /**
     * The repository is not read from the JSON; the caller supplies it, and appendCsv and
     * appendFormattedOutput both read its slug, so it must be set before they run.
     */
    public RemoteCommit(final RemoteRepository repository, final JSONObject json)
    {
        this.repository = repository;
        this.revision = JsonUtils.getString(json, "hash");
        this.type = JsonUtils.getString(json, "type");
        this.url = JsonUtils.getString(json, "links", "self", "href");
        this.date = JsonUtils.getString(json, "date");
        this.message = JsonUtils.getString(json, "message");

        // The nested author.user value is fetched as a string and parsed back into a JSON object;
        // when that yields null, author stays null and appendCsvBasic writes blank author columns
        // instead.
        JSONObject authorJson = JsonUtils.getJson(JsonUtils.getString(json, "author", "user"));

        if (authorJson != null)
        {
            this.author = new RemoteUser(authorJson);
        }
    }

    public static void appendCsvHeader(final StringBuilder s)
    {
        s.append("\"Repository\",");
        appendCsvHeaderBasic(s);
    }

    public static void appendCsvHeaderBasic(final StringBuilder s)
    {
        // Column order must match appendCsvBasic: revision, formatted date, message, then the
        // three author columns, six in all.
        s.append("\"Revision\",\"Commit Date\",\"Commit Message\",");
        RemoteUser.appendCsvHeaderBasic(s, "Author");
    }

    public void appendCsv(final StringBuilder s)
    {
        appendCsv(s, new DateFormatHelper());
    }

    public void appendCsv(final StringBuilder s, final DateFormatHelper dateFormatter)
    {
        CliUtils.appendDoubleQuoteStringWithComma(s, getRepository().getSlug());
        appendCsvBasic(s, dateFormatter);
    }

    public void appendCsvBasic(final StringBuilder s, final DateFormatHelper dateFormatter)
    {
        CliUtils.appendDoubleQuoteStringWithComma(s, getRevision());
        // The date goes through the formatter here, not as the raw JSON text that getDate()
        // returns.
        CliUtils.appendDoubleQuoteStringWithComma(s, getDate(dateFormatter));
        CliUtils.appendDoubleQuoteStringWithComma(s, getMessage());

        if (author == null)
        {
            RemoteUser.appendCsvBasicEmpty(s);
        }
        else
        {
            author.appendCsvBasic(s);
        }
    }

    public static void appendCsvEmpty(final StringBuilder s)
    {
        // Fills the same six slots as appendCsvBasic, three commit fields plus three author
        // fields, so a row without a commit stays aligned with appendCsvHeaderBasic.
        CliUtils.appendEmptyFields(s, 3);
        RemoteUser.appendCsvBasicEmpty(s);
    }

    public void appendFormattedOutput(final StringBuilder s)
    {
        PrettyUtils.appendLine(s, "Repository", getRepository().getSlug());
        PrettyUtils.appendLine(s, "Revision", getRevision());
    }

    public String getRevision()
    {
        return revision;
    }

    public void setRevision(String revision)
    {
        this.revision = revision;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Hands the stored JSON date text to the helper for conversion; the no-argument getDate
     * returns that text unchanged.
     */
    public String getDate(final DateFormatHelper dateFormatter)
    {
        return dateFormatter.getJsonDateAsString(date, true);
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public RemoteUser getAuthor()
    {
        return author;
    }

    public void setAuthor(RemoteUser author)
    {
        this.author = author;
    }

    public RemoteRepository getRepository()
    {
        return repository;
    }

    public void setRepository(RemoteRepository repository)
    {
        this.repository = repository;
    }
}
