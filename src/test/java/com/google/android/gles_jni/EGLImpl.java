/*
 * Stand-in for the device's native EGL glue, for tests only: the JVM loads the javax.microedition EGL
 * classes outside Robolectric's sandbox, where the real class's native initializer cannot run. With
 * this, EGL10's constants load and a test's own EGL10 plays the GPU driver.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

/**
 * EGL is an empty marker interface, so a class with no members is all that has to load.
 */
public class EGLImpl implements EGL {
}
