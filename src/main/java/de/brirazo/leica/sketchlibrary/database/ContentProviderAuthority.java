/*
 * Holds the folder name and provider authority that DbTable reads by reflection when it
 * initializes.
 */
package de.brirazo.leica.sketchlibrary.database;

public class ContentProviderAuthority {
    public static final String FOLDER = "LeicaSketch";
    public static final String CONTENT_AUTHORITY = "de.brirazo.leica.sketch.provider";
}
