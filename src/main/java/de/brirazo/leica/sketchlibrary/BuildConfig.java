package de.brirazo.leica.sketchlibrary;

public final class BuildConfig {
}
