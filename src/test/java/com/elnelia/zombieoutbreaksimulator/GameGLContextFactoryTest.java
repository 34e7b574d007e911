/*
 * Checks the GL context factory used by the activity's Cocos surface view. A proxy EGL10 plays the
 * driver and records each context it creates together with its share context, each make-current
 * target and each destroyed context. The test asks the factory for two view contexts and then
 * destroys the first. The first request must also create a background context that shares with it,
 * make that context current on a pbuffer for one run of the game's background thread, and release
 * it. The second request must start no further thread, and destroying the first view context must
 * destroy the background one too.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameGLContextFactoryTest {

	/** The GPU driver: records the calls it gets and makes plain contexts and surfaces. */
	private static final class Driver {
		/**
		 * One entry per eglCreateContext call: the new context, then the share context it was
		 * created with.
		 */
		final List<Object[]> createdContexts = new ArrayList<Object[]>();
		/**
		 * Holds a pair of draw surface and context for each eglMakeCurrent call.
		 */
		final List<Object> madeCurrent = new ArrayList<Object>();
		final List<Object> destroyed = new ArrayList<Object>();
		/**
		 * Every pbuffer request gets this one surface, so checks can compare it by identity.
		 */
		final EGLSurface pbuffer = new EGLSurface() {};

		final EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
				(proxy, method, args) -> {
					// Any EGL call not handled below throws, so an unexpected call from the
					// factory fails the test.
					switch (method.getName()) {
					case "eglCreateContext":
						EGLContext context = new EGLContext() {
							@Override
							public GL getGL() {
								return null;
							}
						};
						createdContexts.add(new Object[] { context, args[2] });
						return context;
					case "eglCreatePbufferSurface":
						return pbuffer;
					case "eglMakeCurrent":
						// Argument 1 is the draw surface and argument 3 the context; the read
						// surface is not recorded.
						madeCurrent.add(args[1]);
						madeCurrent.add(args[3]);
						return true;
					case "eglDestroyContext":
						destroyed.add(args[1]);
						return true;
					case "eglDestroySurface":
						return true;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void glViewContextsShareAndOneBackgroundThreadRunsGame() throws Exception {
		GameHost.installPlayServices();
		GameHost.registerBilling();
		MainActivity activity = GameHost.launch().get();
		GameGLContextFactory factory = ReflectionHelpers.getField(
				ReflectionHelpers.getField(activity, "_cocosSurfaceView"), "mEGLContextFactory");
		Driver driver = new Driver();
		EGLDisplay display = new EGLDisplay() {};
		EGLConfig config = new EGLConfig() {};

		EGLContext render = factory.createContext(driver.egl, display, config);
		Thread backgroundThread = ReflectionHelpers.getField(factory, "_backgroundThread");
		// Waits up to five seconds for the background thread to end, so its make-current calls are
		// recorded before they are checked.
		backgroundThread.join(5000);
		factory.createContext(driver.egl, display, config);

		assertSame(backgroundThread, ReflectionHelpers.getField(factory, "_backgroundThread"));
		assertEquals(1, GameHost.game(activity).getBackgroundThreadRuns());
		// Three contexts: the first view context, the background one sharing it, and the second
		// view context.
		assertEquals(3, driver.createdContexts.size());
		assertSame(render, driver.createdContexts.get(0)[0]);
		assertSame(EGL10.EGL_NO_CONTEXT, driver.createdContexts.get(0)[1]);
		assertSame(render, driver.createdContexts.get(1)[1]);
		EGLContext background = (EGLContext) driver.createdContexts.get(1)[0];
		// The background context was made current on the pbuffer, then released with no surface
		// and no context.
		assertEquals(Arrays.asList(driver.pbuffer, background, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT),
				driver.madeCurrent);

		factory.destroyContext(driver.egl, display, render);
		// Destroying the first view context also destroys the background one, in that order.
		assertEquals(Arrays.asList(render, background), driver.destroyed);
	}
}
