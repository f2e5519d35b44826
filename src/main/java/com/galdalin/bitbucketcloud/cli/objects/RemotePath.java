/*
 * Represents one file or directory entry from a repository listing. It is parsed from JSON and can
 * later be given a full RemoteCommit, text data or raw bytes through the setters. The constructor
 * reads only the path, the commit hash and commit link, the type, the self link, the MIME type and
 * the size, so commit, data and bytes start null. The CSV and pretty-printed writers either print
 * just the revision or hand off to the attached commit. The columns they write therefore depend on
 * the revisionInfo argument and on whether setCommit was called.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.FileUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.AbstractEntity;

public class RemotePath extends AbstractEntity
{
    protected String          path;
    protected String          revision;
    protected String          type;
    protected String          url;
    protected String          commitUrl;
    protected String          mimeType;
    protected Integer         size;
    /**
     * data and bytes are never filled from the JSON; only the setters set them.
     */
    protected String          data;
    protected byte[]          bytes;
    protected RemoteRepository repository;
    protected RemoteCommit    commit;

    /**
     * isDirectory compares the type against this value exactly, with case mattering.
     */
    static final String TYPE_DIRECTORY = "commit_directory";
    /**
     * isBinary matches this MIME type ignoring case.
     */
    static final String MIME_TYPE_BINARY = "application/octet-stream";

    public RemotePath(final RemoteRepository repository, final JSONObject json)
    {
        this.repository = repository;
        this.path = JsonUtils.getString(json, "path");
        // The revision comes straight from commit.hash, while the commit link needs the nested
        // commit value re-parsed as its own JSON object; without a commit object commitUrl stays
        // null.
        this.revision = JsonUtils.getString(json, "commit", "hash");
        JSONObject commitJson = JsonUtils.getJson(JsonUtils.getString(json, "commit"));
        if (commitJson != null)
        {
            this.commitUrl = JsonUtils.getString(commitJson, "links", "self", "href");
        }
        this.type = JsonUtils.getString(json, "type");
        this.url = JsonUtils.getString(json, "links", "self", "href");
        this.mimeType = JsonUtils.getString(json, "mimetype");
        this.size = JsonUtils.getInteger(json, "size");
    }

    /**
     * Five fixed columns come first; with revisionInfo 1 the header ends with a single Revision
     * column, six in total, and any other value appends the six commit and author columns, eleven
     * in total.
     */
    public static void appendCsvHeader(final StringBuilder s, final int revisionInfo)
    {
        s.append("\"Repository\",\"Path\",\"Directory\",\"MIME Type\",\"Size\",");

        // 1 means only the revision, otherwise the commit details follow
        if (revisionInfo == 1)
        {
            s.append("\"Revision\"");
        }
        else
        {
            RemoteCommit.appendCsvHeaderBasic(s);
        }
    }

    /**
     * Must get the same revisionInfo as appendCsvHeader so the row lines up. With 1 only the hash
     * is written. Otherwise the attached commit writes its six columns, or six empty slots are
     * written when none was set, so a path with no commit still gives a full-width row.
     */
    public void appendCsv(final StringBuilder s, final int revisionInfo, final DateFormatHelper dateFormatter)
    {
        CliUtils.appendDoubleQuoteStringWithComma(s, getRepository().getSlug());
        CliUtils.appendDoubleQuoteStringWithComma(s, getPath());
        CliUtils.appendDoubleQuoteStringWithComma(s, isDirectory());
        CliUtils.appendDoubleQuoteStringWithComma(s, getMimeType());
        CliUtils.appendDoubleQuoteStringWithComma(s, getSize());

        if (revisionInfo == 1)
        {
            // Revision is the last column in this layout, so it is written without a trailing
            // comma.
            CliUtils.appendDoubleQuoteString(s, getRevision());
        }
        else if (commit == null)
        {
            RemoteCommit.appendCsvEmpty(s);
        }
        else
        {
            commit.appendCsvBasic(s, dateFormatter);
        }
    }

    public void appendCsv(final StringBuilder s)
    {
        // Defaults to the revision-only layout, so the new date helper is not used on that branch.
        appendCsv(s, 1, new DateFormatHelper());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder s, final DateFormatHelper dateFormatter)
    {
        PrettyUtils.appendLine(s, "Repository", getRepository().getSlug());
        PrettyUtils.appendLine(s, "Path", getPath());
        PrettyUtils.appendLine(s, "Is directory", isDirectory());
        PrettyUtils.appendLine(s, "Size", getSize());

        // With no commit attached only the hash is printed; otherwise the commit's own formatter
        // takes over with the same date helper.
        if (commit == null)
        {
            PrettyUtils.appendLine(s, "Revision", getRevision());
        }
        else
        {
            commit.appendFormattedOutput(s, dateFormatter);
        }
    }

    public void appendFormattedOutput(final StringBuilder s)
    {
        appendFormattedOutput(s, new DateFormatHelper());
    }

    public String getFormattedOutput()
    {
        StringBuilder s = new StringBuilder();
        appendFormattedOutput(s);
        return s.toString();
    }

    public boolean isFile()
    {
        return !isDirectory();
    }

    public boolean isDirectory()
    {
        // Any type other than the directory value makes this false and isFile true.
        return type.equals(RemotePath.TYPE_DIRECTORY);
    }

    public boolean isBinary()
    {
        return RemotePath.MIME_TYPE_BINARY.equalsIgnoreCase(mimeType);
    }

    public String getName()
    {
        // Worked out from getPath on each call rather than stored.
        return FileUtilities.getNameNoPath(getPath());
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public Integer getSize()
    {
        return size;
    }

    public void setSize(Integer size)
    {
        this.size = size;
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

    public String getCommitUrl()
    {
        return commitUrl;
    }

    public void setCommitUrl(String commitUrl)
    {
        this.commitUrl = commitUrl;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public RemoteRepository getRepository()
    {
        return repository;
    }

    public void setRepository(RemoteRepository repository)
    {
        this.repository = repository;
    }

    public RemoteCommit getCommit()
    {
        return commit;
    }

    public void setCommit(RemoteCommit commit)
    {
        this.commit = commit;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes;
    }
}
