package de.brirazo.leica.sketchlibrary;

import com.facebook.soloader.SoLoader;

/**
 * LeicaApplication as the tests run it: Fresco's native loader goes into test mode first, since
 * Robolectric has no Android native libraries.
 */
public class TestLeicaApplication extends LeicaApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
