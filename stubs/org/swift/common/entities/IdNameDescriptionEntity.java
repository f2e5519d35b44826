// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.entities;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;

/**
 * An entity with a numeric id (null when the JSON has none), a name and a description.
 */
public abstract class IdNameDescriptionEntity extends NameEntity {
    protected Long id;
    protected String description;

    public IdNameDescriptionEntity(Long id, String name, String description) {
        super(name);
        this.id = id;
        this.description = description;
    }

    public IdNameDescriptionEntity(JSONObject json) {
        this(null, JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
        String idString = JsonUtils.getString(json, "id");
        if (CliUtils.isNumeric(idString)) {
            id = Long.valueOf(idString);
        }
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
