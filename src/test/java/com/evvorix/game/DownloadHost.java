/*
 * Builds the world around DownloadActivity for the tests and StartExample. The constructor makes a
 * temp root whose download subfolder a local DownloadServer serves. It creates the app's obb
 * folder on mounted external storage, points the http proxy properties at the server and reports
 * plenty of free storage; stop() must follow to clear the properties and stop the server. start()
 * launches LodActivity and builds DownloadActivity from the intent LodActivity started for a
 * result. The app's worker threads run on real time, while the main looper and Robolectric's clock
 * move only in waitFor, so every check polls through it.
 */
package com.evvorix.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.rnts.dslayers.R;

import download.DownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host around DownloadActivity: the download server (the stand-in, reached through the
 * proxy setting), the device's storage and network, and the main looper while the app's threads run.
 */
class DownloadHost {
	final Context context = RuntimeEnvironment.getApplication();
	final File served;
	/**
	 * The folder the activity downloads into and the tests inspect; the constructor creates it.
	 */
	final File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
	final DownloadServer server;
	ActivityController<LodActivity> lod;
	DownloadActivity activity;

	DownloadHost() throws IOException {
		File root = Files.createTempDirectory("served").toFile();
		served = new File(root, "download");
		served.mkdirs();
		obb.mkdirs();
		server = new DownloadServer(root);
		// Every http request goes through this proxy to 127.0.0.1. The server maps the request
		// path under root, so /download/NAME is served from served/NAME.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks of 4096 bytes, about 409 MB, is far more than any test set needs.
		room(100000);
	}

	void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/** Free blocks of 4096 bytes on the external storage. */
	void room(int blocks) {
		// The total block count stays at 100000; only the free and available counts change.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
	}

	void connectWifi() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	String versionFile() throws Exception {
		// For example, versionCode 3 gives resource_3.ver.
		return "resource_" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ".ver";
	}

	/** The server's set: the version file, wo_001.dp, sound.dp (a zip of the sound files) and td_002.dp. */
	void serveSet() throws Exception {
		// The file holds name and number lines in pairs; read as StartExample reads them, wo_world
		// and 1 name wo_001.dp.
		write(new File(served, versionFile()), "wo_world\n1\n".getBytes());
		write(new File(served, "wo_001.dp"), data(6000));
		write(new File(served, "sound.dp"), zip(soundNames()));
		write(new File(served, "td_002.dp"), data(6000));
	}

	static String[] soundNames() {
		// Read from a fresh, unattached DownloadActivity, so the test's sound names always follow
		// the app's own list.
		return ReflectionHelpers.getField(new DownloadActivity(), "lstSoundDownloadName");
	}

	static byte[] data(int length) {
		byte[] data = new byte[length];
		// The cast wraps, so byte i is i mod 256, and a shifted or cut copy does not compare equal
		// to the served file.
		for (int i = 0; i < length; i++) data[i] = (byte) i;
		return data;
	}

	static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name as content, so an unpacked file can be told apart
				// from one a test wrote.
				zip.write(name.getBytes());
			}
		}
		return bytes.toByteArray();
	}

	static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** Starts LodActivity as the launcher does, then the DownloadActivity that it asks for. */
	DownloadActivity start() {
		// Clears earlier dialogs, so that dialog() sees only those from this start, even when a
		// test starts twice.
		ShadowAlertDialog.reset();
		lod = Robolectric.buildActivity(LodActivity.class).setup();
		// Takes the next started intent off the shadow's queue; start() relies on LodActivity
		// having started DownloadActivity during setup.
		Intent asked = shadowOf(lod.get()).getNextStartedActivityForResult().intent;
		activity = Robolectric.buildActivity(DownloadActivity.class, asked).setup().get();
		return activity;
	}

	/** Runs the main looper, with the clock going on, until the condition holds. */
	void waitFor(BooleanSupplier condition) {
		// The loop is bounded by 30 s of real time. Each pass runs one main-looper task and moves
		// the Robolectric clock 50 ms, so the activity's timeouts can expire, then sleeps 1 ms to
		// let the worker threads progress.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			if (condition.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The failure message names the status text and the latest dialog's message, to show where
		// the flow stopped.
		fail("waited in vain; status " + status() + ", dialog " + (dialog() == null ? null : shadowOf(dialog()).getMessage()));
	}

	AlertDialog waitForDialog(int message) {
		String text = context.getString(message);
		// Only a showing dialog with exactly this message counts, so a dismissed earlier dialog
		// with the same text does not end the wait.
		waitFor(() -> dialog() != null && dialog().isShowing() && text.equals(shadowOf(dialog()).getMessage()));
		return dialog();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted before returning.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	String status() {
		return ((TextView) activity.findViewById(R.id.networkconnect)).getText().toString();
	}

	String progress() {
		return ((TextView) activity.findViewById(R.id.PrograssText)).getText().toString();
	}

	int waitForResult() {
		// Waits until the activity has called finish, then reads the result code it set.
		waitFor(activity::isFinishing);
		return shadowOf(activity).getResultCode();
	}
}
