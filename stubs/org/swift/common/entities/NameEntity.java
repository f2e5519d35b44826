// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.entities;

/**
 * An entity known by its name.
 */
public abstract class NameEntity extends AbstractEntity {
    protected String name;

    public NameEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
