/*
 * Stand-in for the device's native GL glue, for tests only (see EGLImpl): the GL that EGL10's
 * EGL_NO_CONTEXT holds.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * GL is likewise an empty marker interface, so no members are needed.
 */
public class GLImpl implements GL {
}
