// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli.objects;

/**
 * Help for one action: its name, what it does, its required and optional parameters, and notes.
 */
public class ActionHelp {
    protected String name;
    protected String description;
    protected String required;
    protected String optional;
    protected String notes;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String notes) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.notes = notes;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name).append(" - ").append(description).append('\n');
        s.append("\t Required parameters: ").append(required).append('\n');
        s.append("\t Optional parameters: ").append(optional).append('\n');
        if (notes != null && !notes.isEmpty()) {
            s.append("\t Notes: ").append(notes).append('\n');
        }
        return s.toString();
    }
}
