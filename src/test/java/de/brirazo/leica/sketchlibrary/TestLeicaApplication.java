package de.brirazo.leica.sketchlibrary;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import de.brirazo.leica.sketchlibrary.classes.MesswertHistory;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;

import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LeicaApplication as the tests run it: Fresco's native loader goes into test mode first, since
 * Robolectric has no Android native libraries; once the app has set Fresco up, it is set up again
 * to keep encoded images on the Java heap, with its native code off. When a test ends (Robolectric
 * terminates the application), the screens it left open are closed as Android closes them, so that
 * their loaders drop results that their threads deliver after the test, and the process-wide
 * Bluetooth service and measurement history start anew, as in a new process.
 */
public class TestLeicaApplication extends LeicaApplication {
    /** Each open screen and whether it is resumed (2), started (1) or only created (0). */
    private final Map<Activity, Integer> open = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { open.put(activity, 0); }
            public void onActivityStarted(Activity activity) { open.put(activity, 1); }
            public void onActivityResumed(Activity activity) { open.put(activity, 2); }
            public void onActivityPaused(Activity activity) { open.put(activity, 1); }
            public void onActivityStopped(Activity activity) { open.put(activity, 0); }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { open.remove(activity); }
        });
    }

    @Override
    public void onTerminate() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        for (Map.Entry<Activity, Integer> screen : new ArrayList<>(open.entrySet())) {
            if (screen.getValue() == 2) {
                instrumentation.callActivityOnPause(screen.getKey());
            }
            if (screen.getValue() >= 1) {
                instrumentation.callActivityOnStop(screen.getKey());
            }
            instrumentation.callActivityOnDestroy(screen.getKey());
        }
        ReflectionHelpers.setStaticField(DistoBluetoothService.class, "instance", null);
        MesswertHistory.getMeasures().clear();
        MesswertHistory.setOnHistoryChanged(null);
        super.onTerminate();
    }
}
