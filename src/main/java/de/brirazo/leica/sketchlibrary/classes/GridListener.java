/*
 * Empty interface with no members.
 */
package de.brirazo.leica.sketchlibrary.classes;

public interface GridListener {
}
