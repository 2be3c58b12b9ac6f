// Stand-in for Firebase Crash Reporting (no registry serves it): logs the report instead of sending it.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", throwable);
    }
}
