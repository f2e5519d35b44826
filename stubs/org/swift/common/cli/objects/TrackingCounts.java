// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli.objects;

/**
 * Counts the successful and failed actions of a run.
 */
public class TrackingCounts {
    protected int good = 0;
    protected int bad = 0;

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    public boolean noBad() {
        return bad == 0;
    }

    public int getGood() {
        return good;
    }

    public int getBad() {
        return bad;
    }
}
