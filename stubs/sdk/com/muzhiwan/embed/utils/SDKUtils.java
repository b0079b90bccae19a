/*
 * Stand-in for the embedded market SDK's SDKUtils (its crash-report service), which no registry
 * serves. It only lets the game's code run: the call does nothing.
 */
package com.muzhiwan.embed.utils;

import android.app.Activity;

public class SDKUtils {
	public static void setUnCaughtHandler(Activity activity) {
	}
}
