/*
 * Tests LodActivity and LodGLSurfaceView under Robolectric. Engine subclasses LodActivity and logs
 * each init, render and multitouchEvent before passing it on. startGame hands back the download's
 * RESULT_OK so that the activity installs the view. createSurface acts as the GL thread by calling
 * onSurfaceCreated and onSurfaceChanged directly, after giving the shadow a holder whose frame has
 * the wanted size. The tests check EGL config choice and context calls through a proxy EGL10, the
 * engine size and touch ratios per model and screen, frames skipped while paused, and the touch
 * packets built from MotionEvents.
 */
package com.evvorix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LodActivityTest {

	/** LodActivity, noting what it hands on to the engine. */
	public static class Engine extends LodActivity {
		/**
		 * One log per activity, in call order, so each startGame begins with an empty list.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		public void init(int width, int height) {
			calls.add("init " + width + "x" + height);
			super.init(width, height);
		}

		@Override
		public void render(float time, int width, int height, boolean pause) {
			calls.add("render");
			super.render(time, width, height, pause);
		}

		@Override
		public void multitouchEvent(int action, int count, float[] data, int stride, MotionEvent event) {
			// Logs only the count*stride floats the packet uses; for one pointer with stride 8,
			// that is eight floats.
			calls.add(action + " " + Arrays.toString(Arrays.copyOf(data, count * stride)));
			super.multitouchEvent(action, count, data, stride, event);
		}
	}

	private ActivityController<Engine> controller;

	/** Starts the game and hands it the download's RESULT_OK, as the host would. */
	private LodGLSurfaceView startGame() {
		controller = Robolectric.buildActivity(Engine.class).setup();
		Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// Delivers RESULT_OK to onActivityResult, which creates the view and sets it as content.
		shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, null);
		return (LodGLSurfaceView) shadowOf(controller.get()).getContentView();
	}

	/** Plays the GL thread for a new surface of that size (Robolectric's holder has no frame). */
	static void createSurface(LodGLSurfaceView view, int width, int height) {
		// Replaces the shadow's private holder, so the view reads this size from getSurfaceFrame.
		ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, width, height);
			}
		});
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, width, height);
	}

	@Test
	public void launcherStartsTheDownloadThenTheGameViewOnlyOnSuccess() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rnts.dslayers");
		// Each result gets a new activity: OK must show the game view, and canceled must finish
		// instead.
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			LodActivity game = Robolectric.buildActivity(LodActivity.class, launch).setup().get();
			Intent asked = shadowOf(game).getNextStartedActivityForResult().intent;
			assertEquals(DownloadActivity.class.getName(), asked.getComponent().getClassName());
			shadowOf(game).receiveResult(asked, result, null);
			assertEquals(result == Activity.RESULT_OK, shadowOf(game).getContentView() instanceof LodGLSurfaceView);
			assertEquals(result != Activity.RESULT_OK, game.isFinishing());
		}
	}

	@Test
	public void eglTakesTheLowestScoringConfigAndAnEs2Context() {
		LodGLSurfaceView view = startGame();
		EGLConfig[] configs = { new EGLConfig() {}, new EGLConfig() {}, new EGLConfig() {} };
		// Each config's colour and depth size and its caveat.
		int[][] attributes = { { 8, 24, EGL10.EGL_NONE }, { 5, 16, EGL10.EGL_NONE }, { 5, 16, EGL10.EGL_SLOW_CONFIG } };
		int[] matching = { 3 };
		List<String> calls = new ArrayList<>();
		// The proxy copies the first matching[0] configs and reports that count. It answers size
		// and caveat queries from the table, logs context creation and destruction, and returns
		// true for every other call.
		EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("eglChooseConfig")) {
				System.arraycopy(configs, 0, args[2], 0, matching[0]);
				((int[]) args[4])[0] = matching[0];
			} else if (method.getName().equals("eglGetConfigAttrib")) {
				int[] of = attributes[Arrays.asList(configs).indexOf(args[1])];
				int attribute = (Integer) args[2];
				((int[]) args[3])[0] = attribute == EGL10.EGL_CONFIG_CAVEAT ? of[2] : attribute == EGL10.EGL_DEPTH_SIZE ? of[1]
						: attribute == EGL10.EGL_RED_SIZE || attribute == EGL10.EGL_GREEN_SIZE || attribute == EGL10.EGL_BLUE_SIZE ? of[0] : 0;
			} else if (method.getName().equals("eglCreateContext")) {
				calls.add("create " + Arrays.toString((int[]) args[3]));
				return null;
			} else if (method.getName().equals("eglDestroyContext")) {
				calls.add("destroy");
			}
			return true;
		});
		// The lowest score wins: 5-bit colour with 16-bit depth beats 8 with 24, and the slow
		// caveat makes the third config lose to the otherwise equal second.
		assertSame(configs[1], view.chooseConfig(egl, null));
		matching[0] = 1;
		// A single match is taken whatever its score, and no match gives null.
		assertSame(configs[0], view.chooseConfig(egl, null));
		matching[0] = 0;
		assertNull(view.chooseConfig(egl, null));

		view.destroyContext(egl, null, view.createContext(egl, null, configs[2]));
		// The attribute list passed to eglCreateContext is logged as given, and destroyContext is
		// then called with the null context the proxy returned.
		assertEquals("[create [12440, 2, " + EGL10.EGL_NONE + "], destroy]", calls.toString());
	}

	@Test
	public void surfaceSizeFixedForListedModelsAndWideScreensElseTheSurfaces() {
		// For this model the engine is always 800x480, for both a 1280x720 and a 640x360 surface.
		ShadowBuild.setModel("SHW-M380W");
		LodGLSurfaceView view = startGame();
		createSurface(view, 1280, 720);
		createSurface(view, 640, 360);
		Engine game = controller.get();
		assertEquals("[init 800x480, init 800x480]", game.calls.toString());
		assertTrue(game.bCreatedNative);
		// The ratios keep the first surface's figures, 800/1280 = 0.625 and 480/720 = 0.667, even
		// after the 640x360 surface.
		assertEquals(800f / 1280, game.GetControlTouchRatioX(), 1e-6);
		assertEquals(480f / 720, game.GetControlTouchRatioY(), 1e-6);
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		ShadowBuild.setModel("robolectric");
		// On this wide landscape screen a 1920x1080 surface gives a 1280x720 engine and an X ratio
		// of 1280/1920 = 0.667.
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		createSurface(startGame(), 1920, 1080);
		assertEquals("[init 1280x720]", controller.get().calls.toString());
		assertEquals(1280f / 1920, controller.get().GetControlTouchRatioX(), 1e-6);

		// A plain portrait screen uses the surface size itself, so the ratio stays 1 and the
		// keep-screen-on flag is not set.
		RuntimeEnvironment.setQualifiers("w320dp-h470dp-port-mdpi");
		createSurface(startGame(), 320, 470);
		assertEquals("[init 320x470]", controller.get().calls.toString());
		assertEquals(1f, controller.get().GetControlTouchRatioX(), 0);
		assertFalse((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void framesRenderThroughTheActivityUnlessPaused() {
		LodGLSurfaceView view = startGame();
		// The frame drawn while paused is dropped, so three frames give two renders.
		view.onDrawFrame(null);
		controller.pause();
		view.onDrawFrame(null);
		controller.resume();
		view.onDrawFrame(null);
		assertEquals("[render, render]", controller.get().calls.toString());
	}

	@Test
	public void touchesBecomeScaledPacketsAndTheUpAfterADoubleTapPops() {
		LodGLSurfaceView view = startGame();
		Engine game = controller.get();
		// With ratios 0.5 and 2, the touch at x 100 and y 50 reaches the engine as 50 and 100. The
		// move also carries the previous scaled point.
		game.SetControlRatioX(0.5f);
		game.SetControlRatioY(2f);
		assertTrue(touch(view, 0, MotionEvent.ACTION_DOWN, 100, 50));
		touch(view, 20, MotionEvent.ACTION_MOVE, 120, 60);
		touch(view, 40, MotionEvent.ACTION_UP, 120, 60);
		// The tap at 400 ms comes too long after the 40 ms up to pair with it. The tap at 500 ms
		// pairs with it, so its up carries 2 where the others carry 1.
		for (int time = 400; time < 600; time += 100) {
			touch(view, time, MotionEvent.ACTION_DOWN, 120, 60);
			touch(view, time + 20, MotionEvent.ACTION_UP, 120, 60);
		}
		controller.pause();
		// While paused the view returns false and hands nothing to the engine.
		assertFalse(touch(view, 400, MotionEvent.ACTION_DOWN, 10, 10));
		assertEquals(Arrays.asList(
				"0 [50.0, 100.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]",
				"2 [60.0, 120.0, 0.0, 0.0, 0.0, 50.0, 100.0, 1.0]",
				"1 [60.0, 120.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]",
				"0 [60.0, 120.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]",
				"1 [60.0, 120.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]",
				"0 [60.0, 120.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]",
				"1 [60.0, 120.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.0]"), game.calls);
	}

	private static boolean touch(LodGLSurfaceView view, long time, int action, float x, float y) {
		// Every event has down time 0 and meta state 0; only the event time, action and point
		// vary.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}
}
