/*
 * Runs the whole start path once and prints what happens. serveResources puts the version file
 * from the app's assets on the local server, with one .dp file for each entry it names. The
 * example then launches through DownloadHost and gives the positive answer to the first prompt,
 * the Wifi/3G choice and the second prompt. It polls until DownloadActivity finishes with the
 * unpacking status shown. DownloadActivity's result is handed back to LodActivity, which then gets
 * one surface, one frame and one touch on its game view.
 */
package com.evvorix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rnts.dslayers.R;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game as the launcher does, with a small resource set on the download
 * server's stand-in, answers the prompts as a first-time user would and prints what the app shows.
 * Run by the README's start command; kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * The last text printed, so that polling prints only changes.
	 */
	private String shown = "";

	@Test
	public void start() throws Exception {
		DownloadHost host = new DownloadHost();
		try {
			serveResources(host);
			host.connectWifi();
			System.out.println("launcher: starting LodActivity");
			DownloadActivity download = host.start();
			System.out.println("LodActivity asked for " + shadowOf(host.lod.get()).peekNextStartedActivity());
			answer(host, R.string.SYSTEM_MESSAGE_15, DialogInterface.BUTTON_POSITIVE);
			answer(host, R.string.SYSTEM_MESSAGE_19, DialogInterface.BUTTON_POSITIVE);
			answer(host, R.string.SYSTEM_MESSAGE_15, DialogInterface.BUTTON_POSITIVE);
			String unpacking = download.getString(R.string.SYSTEM_MESSAGE_13);
			// Both must hold: finishing alone could come before the status shows the unpacking
			// text.
			host.waitFor(() -> { show(host); return download.isFinishing() && host.status().equals(unpacking); });
			String[] files = host.obb.list();
			Arrays.sort(files);
			System.out.println("obb folder: " + Arrays.toString(files));
			int result = shadowOf(download).getResultCode();
			System.out.println("DownloadActivity result: " + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));

			// Returns DownloadActivity's own intent, result code and result intent to LodActivity,
			// as the system would.
			shadowOf(host.lod.get()).receiveResult(download.getIntent(), result, shadowOf(download).getResultIntent());
			LodGLSurfaceView view = (LodGLSurfaceView) shadowOf(host.lod.get()).getContentView();
			System.out.println("LodActivity shows " + view.getClass().getSimpleName());
			System.out.println("GL thread: surface created and changed at 1280x720");
			LodActivityTest.createSurface(view, 1280, 720);
			System.out.println("GL thread: a frame");
			view.onDrawFrame(null);
			System.out.println("screen: a touch down at 640,360");
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 360, 0));
		} finally {
			host.stop();
		}
	}

	private void answer(DownloadHost host, int message, int button) {
		AlertDialog dialog = host.waitForDialog(message);
		show(host);
		System.out.println("  answer: " + dialog.getButton(button).getText());
		host.click(dialog, button);
	}

	/** Prints the status, dialog and progress texts when they change. */
	private void show(DownloadHost host) {
		AlertDialog dialog = DownloadHost.dialog();
		// The title is printed only when it is not empty, and the progress line only when there is
		// progress text.
		String now = "status: " + host.status() + "\n"
				+ (dialog != null && dialog.isShowing() ? "dialog: " + (shadowOf(dialog).getTitle().length() > 0 ? shadowOf(dialog).getTitle() + ": " : "") + shadowOf(dialog).getMessage() + "\n" : "")
				+ (host.progress().isEmpty() ? "" : "progress: " + host.progress() + "\n");
		if (!now.equals(shown)) System.out.print(now);
		shown = now;
	}

	/** Serves resource_<versionCode>.ver and each .dp file that the app's assets/resource.ver names. */
	private static void serveResources(DownloadHost host) throws Exception {
		byte[] ver;
		try (InputStream in = host.context.getAssets().open("resource.ver")) {
			ver = in.readAllBytes();
		}
		DownloadHost.write(new File(host.served, host.versionFile()), ver);
		List<String> lines = Arrays.asList(new String(ver).split("\n"));
		// Walks the lines in name and number pairs; a last line without a partner is ignored.
		for (int i = 0; i + 1 < lines.size(); i += 2) {
			if (lines.get(i).equals("so_sound")) {
				DownloadHost.write(new File(host.served, "sound.dp"), DownloadHost.zip(DownloadHost.soundNames()));
			} else {
				// The first two letters of the name and the number padded to three digits:
				// wo_world and 1 give wo_001.dp.
				String name = String.format("%s_%03d.dp", lines.get(i).substring(0, 2), Integer.parseInt(lines.get(i + 1)));
				// Sizes differ by pair, so the first file is 300000 bytes and the next 300002.
				DownloadHost.write(new File(host.served, name), new byte[300000 + i]);
			}
		}
		System.out.println("server: " + Arrays.toString(host.served.list()));
	}
}
