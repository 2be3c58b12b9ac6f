/*
 * Declares an empty public class in the database package, with no fields or methods.
 */
package de.brirazo.leica.sketchlibrary.database;

public class DataFilter {
}
