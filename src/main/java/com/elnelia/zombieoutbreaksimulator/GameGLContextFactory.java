/*
 * Supplies the EGL contexts for a GLSurfaceView, plus a second context that shares objects with
 * the render context and is used on its own thread. createContext builds the render context. The
 * first time, it also builds the shared context and starts one background thread. That thread
 * binds the shared context to a 1x1 pbuffer and runs the listener's onBackgroundThreadRun.
 * destroyContext releases the render context and, if still set, the shared context, which the
 * thread also reads.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GameGLContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * Called once, on the background thread, after it has tried to make the shared context
     * current.
     */
    private IBackgroundContextListener _backgroundContextListener = null;
    /**
     * Stays set once started, so later createContext calls build no new shared context or thread.
     */
    private BackgroundThread _backgroundThread = null;
    /**
     * Read by the background thread in run(); set to null by destroyContext after destroying it.
     */
    private EGLContext _backgroundContext = null;

    public GameGLContextFactory(IBackgroundContextListener backgroundContextListener) {
        _backgroundContextListener = backgroundContextListener;
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        Log.i("GameGLContextFactory", "createContext");
        // Key-value pairs ended by EGL_NONE; both contexts get this same list, so they ask for the
        // same client version.
        int contextAttrs[] = { 0x3098, 2, EGL10.EGL_NONE}; // EGL_CONTEXT_CLIENT_VERSION, 2
        // EGL_NO_CONTEXT here means the render context shares with no earlier context.
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
        // Passing the render context as share context lets objects created on the background
        // thread be used when rendering. Only the one background thread uses it, so it is made
        // once, with that thread.
        if (_backgroundThread == null) {
            _backgroundContext = egl.eglCreateContext(display, config, context, contextAttrs);
        }
        // Runs after the shared context is made, because run() reads _backgroundContext to make it
        // current.
        startBackgroundThread(egl, display, config);
        return context;
    }

    public void destroyContext(EGL10 egl,
                               EGLDisplay display,
                               EGLContext context) {
        Log.i("GameGLContextFactory", "destroyContext");
        egl.eglDestroyContext(display, context);
        // EGL defers freeing the shared context while it is current on the background thread.
        if (_backgroundContext != null) {
            egl.eglDestroyContext(display, _backgroundContext);
            _backgroundContext = null;
        }
    }

    private void startBackgroundThread(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        // A later createContext, for example after the view builds a new render context, reuses
        // the running thread.
        if (this._backgroundThread != null) {
            Log.i("GameGLContextFactory", "Already have a background thread");
        } else {
            this._backgroundThread = new BackgroundThread(egl, eglDisplay, eglConfig);
            this._backgroundThread.start();
        }
    }

    private class BackgroundThread extends Thread {
        EGL10 _egl = null;
        EGLDisplay _eglDisplay = null;
        EGLConfig _eglConfig = null;

        public BackgroundThread(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
            _egl = egl;
            _eglDisplay = eglDisplay;
            _eglConfig = eglConfig;
        }

        public void run() {
            Log.i("GameGLContextFactory.BackgroundThread", "Background thread started");
            // A 1x1 pbuffer gives the context a surface to be current on without drawing to the
            // screen.
            int surfaceAttrs[] = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
            EGLSurface surface = _egl.eglCreatePbufferSurface(_eglDisplay, _eglConfig, surfaceAttrs);

            if (surface == null) {
                Log.i("GameGLContextFactory.BackgroundThread", "Failed to create pbuffer surface");
            }

            // Uses the pbuffer for both draw and read; a failure is only logged, and the listener
            // still runs.
            boolean result = _egl.eglMakeCurrent(_eglDisplay, surface, surface, _backgroundContext);
            if (!result) {
                Log.i("GameGLContextFactory.BackgroundThread", "Failed to make the pbuffer surface current");
            }

            // Blocks this thread until the listener returns; the cleanup below runs only after
            // that.
            _backgroundContextListener.onBackgroundThreadRun();

            // Unbinds the context before the pbuffer is destroyed; the pbuffer is skipped if its
            // creation returned null.
            _egl.eglMakeCurrent(_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (surface != null) {
                _egl.eglDestroySurface(_eglDisplay, surface);
            }
        }
    }

    /**
     * Implemented by the caller to do its work on the background thread with the shared context.
     */
    public interface IBackgroundContextListener {
        void onBackgroundThreadRun();
    }
}
