/*
 * Stand-in for the embedded market SDK's PopUtils (its pop-up window, ad and screen-capture
 * service), which no registry serves. It only lets the game's code run: every call does nothing.
 */
package com.muzhiwan.embed.sdk;

import android.app.Activity;

import javax.microedition.khronos.opengles.GL10;

public class PopUtils {
	public static void xiaozemaliya(Activity activity) {
	}

	public static void showWindow(Activity activity) {
	}

	public static void hideWindow(Activity activity) {
	}

	public static void capture(GL10 gl) {
	}
}
