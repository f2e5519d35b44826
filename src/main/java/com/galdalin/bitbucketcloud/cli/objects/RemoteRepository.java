/*
 * Models a repository parsed from JSON. It adds slug, owner, project key and name, SCM type,
 * state, visibility, forkability and website to the id, name and description held by the parent
 * entity. The same fields feed the pretty-printed block and a ten-column CSV row whose order
 * matches getCsvHeader. Static helpers find a repository in a list by name or slug. Other helpers
 * build request paths by appending /repos and the slug to the project request path from
 * RemoteProject.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameDescriptionEntity;

public class RemoteRepository extends IdNameDescriptionEntity
{
    protected String  slug;
    protected String  owner;
    protected String  project;
    protected String  projectName;
    protected String  scm;
    protected String  state;
    protected boolean isPublic;
    protected boolean isForkable;
    protected String  website;

    /**
     * Builds an entry with a null id from a name and description only; every other field keeps its
     * default, so slug, owner and project are null and both flags are false.
     */
    public RemoteRepository(final String fullName, final String description)
    {
        super(null, fullName, description);
    }

    public RemoteRepository(final JSONObject json)
    {
        super(json);

        setSlug(JsonUtils.getString(json, "slug"));

        // owner may be a JSON object or a plain string
        String ownerString = JsonUtils.getString(json, "owner");
        // A null here means the owner text was not a JSON object, so the raw string becomes the
        // owner; for an object only its username is kept.
        JSONObject ownerJson = JsonUtils.getJsonOrNull(ownerString);
        setOwner(ownerJson != null ? JsonUtils.getString(ownerJson, "username") : ownerString);

        // Project key and name stay null when the JSON has no project object.
        JSONObject projectJson = JsonUtils.getJsonOrNull(JsonUtils.getString(json, "project"));
        if (projectJson != null)
        {
            setProject(JsonUtils.getString(projectJson, "key"));
            setProjectName(JsonUtils.getString(projectJson, "name"));
        }

        setScm(JsonUtils.getString(json, "scm"));
        setState(JsonUtils.getString(json, "state"));
        // The JSON carries negative flags, so is_private true gives public false and no_forks true
        // gives forkable false.
        setPublic(!JsonUtils.getBoolean(json, "is_private"));
        setForkable(!JsonUtils.getBoolean(json, "no_forks"));
        setWebsite(JsonUtils.getString(json, "website"));
    }

    public void appendFormattedOutput(final StringBuilder s)
    {
        PrettyUtils.appendLine(s, "Project", getProject());
        PrettyUtils.appendLine(s, "Project name", getProjectName());
        PrettyUtils.appendLine(s, "Slug", slug);
        PrettyUtils.appendLine(s, "Name", name);
        PrettyUtils.appendLine(s, "Description", description);
        PrettyUtils.appendLine(s, "Owner", owner);
        PrettyUtils.appendLine(s, "SCM type", scm);
        PrettyUtils.appendLine(s, "Public", CliUtils.getYesNo(isPublic));
        PrettyUtils.appendLine(s, "Forkable", CliUtils.getYesNo(isForkable));
        PrettyUtils.appendLine(s, "Website", website);
    }

    public String getFormattedOutput()
    {
        StringBuilder s = new StringBuilder();
        appendFormattedOutput(s);
        return s.toString();
    }

    public static String getCsvHeader()
    {
        // Ten quoted columns in the same order as appendCsv, with no trailing comma, matching
        // appendCsv ending on appendDoubleQuoteString.
        return "\"Project\",\"Project Name\",\"Slug\",\"Name\",\"Description\",\"Owner\",\"SCM\",\"Public\",\"Forkable\",\"Website\"";
    }

    public void appendCsv(final StringBuilder s)
    {
        CliUtils.appendDoubleQuoteStringWithComma(s, getProject());
        CliUtils.appendDoubleQuoteStringWithComma(s, getProjectName());
        CliUtils.appendDoubleQuoteStringWithComma(s, slug);
        CliUtils.appendDoubleQuoteStringWithComma(s, name);
        CliUtils.appendDoubleQuoteStringWithComma(s, description);
        CliUtils.appendDoubleQuoteStringWithComma(s, owner);
        CliUtils.appendDoubleQuoteStringWithComma(s, scm);
        CliUtils.appendDoubleQuoteStringWithComma(s, CliUtils.getYesNo(isPublic));
        CliUtils.appendDoubleQuoteStringWithComma(s, CliUtils.getYesNo(isForkable));
        CliUtils.appendDoubleQuoteString(s, website);
    }

    /**
     * Searches in two full passes, so a name match anywhere beats an earlier slug match. For
     * entries A (name x, slug foo) and B (name foo), searching foo returns B. Both comparisons
     * ignore case, and a null list, a blank name or no match returns null.
     */
    public static RemoteRepository findRepository(final String name, final List<? extends RemoteRepository> repositories)
    {
        if ((repositories != null) && StringUtils.isNotBlank(name))
        {
            for (RemoteRepository entry : repositories)
            {
                if (name.equalsIgnoreCase(entry.getName()))
                {
                    return entry;
                }
            }

            for (RemoteRepository entry : repositories)
            {
                if (name.equalsIgnoreCase(entry.getSlug()))
                {
                    return entry;
                }
            }
        }

        return null;
    }

    public boolean isGit()
    {
        // Both SCM checks ignore case, and a null scm makes each false.
        return "git".equalsIgnoreCase(getScm());
    }

    public boolean isMercurial()
    {
        return "hg".equalsIgnoreCase(getScm());
    }

    public String getSlug()
    {
        return slug;
    }

    public void setSlug(String slug)
    {
        this.slug = slug;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getProject()
    {
        return project;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public String getProjectName()
    {
        return projectName;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    public String getScm()
    {
        return scm;
    }

    public void setScm(String scm)
    {
        this.scm = scm;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public boolean isPublic()
    {
        return isPublic;
    }

    public void setPublic(boolean aPublic)
    {
        isPublic = aPublic;
    }

    public boolean isForkable()
    {
        return isForkable;
    }

    public void setForkable(boolean forkable)
    {
        isForkable = forkable;
    }

    public String getWebsite()
    {
        return website;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public String getRequest()
    {
        // Uses the stored project key and the slug as they are; for project PRJ and slug repo the
        // result is RemoteProject.getRequest("PRJ") followed by /repos/repo.
        return getRequestBase(project) + '/' + slug;
    }

    public static String getRequestBase(final RemoteProject project)
    {
        // The project is dereferenced for its key, so it must not be null.
        return getRequestBase(project.getKey());
    }

    public static String getRequestBase(final String project)
    {
        return RemoteProject.getRequest(project) + "/repos";
    }

    public static String getRequest(final String project, final String repoSlug)
    {
        // Unlike getRequest(), this passes the slug through CliUtils.encode before appending it.
        return getRequestBase(project) + '/' + CliUtils.encode(repoSlug);
    }
}
