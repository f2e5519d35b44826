// Stand-in for the command-line framework this client extends: written from the project's own calls.
package org.swift.common.cli;

/**
 * What the clients of one program share. main creates one and hands it to every client it makes.
 */
public class Base {
}
