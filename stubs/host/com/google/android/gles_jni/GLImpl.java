// Host stand-in (test class path only): Android's GLImpl is native GL, which Robolectric has not.
package com.google.android.gles_jni;

public class GLImpl {
}
