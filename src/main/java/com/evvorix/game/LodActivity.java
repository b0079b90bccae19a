/*
 * Starts DownloadActivity for a result as soon as it is created, and only when that activity
 * returns RESULT_OK builds the LodGLSurfaceView, wires it to a gesture detector and makes it the
 * content; any other result finishes this activity. Until then mGLView and mGestureDetector are
 * null, which is why onPause and onResume check the view first. The pause flag and the two control
 * ratios are plain fields that are set and read from outside through the public methods. Touch
 * packets come in through multitouchEvent and reach the native touchEvent before the gesture
 * detector sees the event.
 */
package com.evvorix.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The launcher: fetches the resources through DownloadActivity, then shows the game view and hands
 * its frames and touches to the native engine.
 */
public class LodActivity extends Activity {

	static {
		// Runs once when the class is initialised, so the native methods below are bound before
		// any instance can call them.
		System.loadLibrary("lodengine");
	}

	boolean bCreatedNative = false;

	private LodGLSurfaceView mGLView;
	private GestureDetector mGestureDetector;
	private boolean mPause = false;
	/**
	 * A ratio of 1 passes touch coordinates through unscaled; LodActivityTest shows a fixed
	 * 800x480 engine on a 1280x720 surface setting X to 800/1280 = 0.625.
	 */
	private float mControlRatioX = 1.0f;
	private float mControlRatioY = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(this, DownloadActivity.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		mGLView = new LodGLSurfaceView(this);
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
		// The detector's own listener ignores single gestures, so only double-tap callbacks reach
		// the view.
		mGestureDetector.setOnDoubleTapListener(mGLView);
		setContentView(mGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPause = true;
		if (mGLView != null) mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPause = false;
		if (mGLView != null) mGLView.onResume();
	}

	public boolean IsGamePause() {
		return mPause;
	}

	public String getDeviceInfoString() {
		return Build.MODEL;
	}

	public void SetControlRatioX(float ratio) {
		mControlRatioX = ratio;
	}

	public void SetControlRatioY(float ratio) {
		mControlRatioY = ratio;
	}

	public float GetControlTouchRatioX() {
		return mControlRatioX;
	}

	public float GetControlTouchRatioY() {
		return mControlRatioY;
	}

	/**
	 * Hands the view's touch packets to the engine, then lets the gesture detector see the event,
	 * so that a double tap marks the up that follows it.
	 */
	public void multitouchEvent(int action, int count, float[] data, int stride, MotionEvent event) {
		touchEvent(action, count, data, stride);
		mGestureDetector.onTouchEvent(event);
	}

	public native void init(int width, int height);

	public native void render(float time, int width, int height, boolean pause);

	private native void touchEvent(int action, int count, float[] data, int stride);
}
