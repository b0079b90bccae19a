/*
 * For the tests only: Robolectric never instruments javax.microedition.khronos, so loading EGL10's
 * constants loads the framework's EGLImpl and GLImpl outside the sandbox, where no GL library is.
 * These empty classes, first on the test class path, take their place there.
 */
package com.google.android.gles_jni;

/**
 * The body stays empty; LodActivityTest gives the view its own proxy EGL10 rather than using this
 * class.
 */
public class EGLImpl {
}

class GLImpl {
}
