/*
 * Declares an empty permission holder class with no permission constants.
 */
package de.brirazo.leica.sketchlibrary;

public final class Manifest {
  public static final class permission {
  }
}
