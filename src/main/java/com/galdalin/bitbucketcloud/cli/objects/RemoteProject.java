/*
 * Wraps one project JSON object from the REST API and prints it either as labelled lines for a
 * single project or as a CSV row that lines up with getCsvHeader. The constructor fills the key,
 * the public flag and the self link; id, name and description are the inherited fields. getRequest
 * builds the project's relative resource path from its key.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

/**
 * Project read from JSON: key, numeric id, name, description, public flag and its link.
 */
public class RemoteProject extends IdNameDescriptionEntity
{
    protected String  key;
    protected boolean isPublic;
    protected String  url;

    public RemoteProject(final JSONObject json)
    {
        super(json);

        setKey(JsonUtils.getString(json, "key"));
        setPublic(JsonUtils.getBoolean(json, "public"));
        // The link is read from the nested path links, then self, then href of the project JSON.
        setUrl(JsonUtils.getString(json, "links", "self", "href"));
    }

    public void appendFormattedOutput(final StringBuilder s)
    {
        PrettyUtils.appendLine(s, "Key", key);
        PrettyUtils.appendLine(s, "Id", id);
        PrettyUtils.appendLine(s, "Name", name);
        PrettyUtils.appendLine(s, "Description", description);
        // The flag is printed as the same Yes/No text the CSV row uses, for example No for a
        // private project.
        PrettyUtils.appendLine(s, "Public", CliUtils.getYesNo(isPublic));
        PrettyUtils.appendLine(s, "URL", url);
    }

    public String getFormattedOutput()
    {
        StringBuilder s = new StringBuilder();
        appendFormattedOutput(s);
        return s.toString();
    }

    public static String getCsvHeader()
    {
        // Six columns; appendCsv writes them in this same order, ending on the URL with no
        // trailing comma.
        return "\"Key\",\"Id\",\"Name\",\"Description\",\"Public\",\"URL\"";
    }

    public void appendCsv(final StringBuilder s)
    {
        CliUtils.appendDoubleQuoteStringWithComma(s, key);
        CliUtils.appendDoubleQuoteStringWithComma(s, id);
        CliUtils.appendDoubleQuoteStringWithComma(s, name);
        CliUtils.appendDoubleQuoteStringWithComma(s, description);
        CliUtils.appendDoubleQuoteStringWithComma(s, CliUtils.getYesNo(isPublic));
        // No line break is added here, so callers that print several rows must separate them.
        CliUtils.appendDoubleQuoteString(s, url);
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public boolean isPublic()
    {
        return isPublic;
    }

    public void setPublic(boolean aPublic)
    {
        isPublic = aPublic;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getRequest()
    {
        return getRequest(key);
    }

    public static String getRequestBase()
    {
        return "/projects";
    }

    public static String getRequest(final String key)
    {
        // For example, key DOCS gives "/projects/DOCS". The key is joined as it stands, with no
        // URL encoding.
        return getRequestBase() + '/' + key;
    }
}
