/*
 * Drives DownloadActivity end to end under Robolectric. Each test starts LodActivity as the
 * launcher does, takes the DownloadActivity it asks for, and answers its dialogs, which it finds
 * by their message string. It then checks the status and progress texts, the obb folder, Wifi and
 * the result code. @Before builds a fresh DownloadHost that serves the version file and three .dp
 * files over a local HTTP server reached through the proxy properties, and @After clears them. A
 * test that needs other answers stops host.server and points http.proxyPort at its own server.
 */
package com.evvorix.game;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.rnts.dslayers.R;
import com.sun.net.httpserver.HttpExchange;

import download.DownloadServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	/**
	 * A new host per test, so each test gets its own temp folders, server port and storage
	 * figures.
	 */
	private DownloadHost host;

	@Before
	public void serve() throws Exception {
		host = new DownloadHost();
		host.serveSet();
	}

	@After
	public void stop() {
		host.stop();
	}

	private File obb(String name) {
		return new File(host.obb, name);
	}

	/** Puts wo_000.dp, wo_001.dp and that sound.dp in the obb folder: no resource is left to fetch. */
	private void nothingToFetch(byte[] soundArchive) throws Exception {
		// One byte is enough: versionCheckWithNothingMissingEndsOk shows that these files being
		// present, whatever they hold, leaves nothing to download.
		DownloadHost.write(obb("wo_000.dp"), new byte[1]);
		DownloadHost.write(obb("wo_001.dp"), new byte[1]);
		DownloadHost.write(obb("sound.dp"), soundArchive);
	}

	/** Starts the download and answers Yes on the first prompt. */
	private void answerYes() {
		host.start();
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_15), BUTTON_POSITIVE);
	}

	/** Answers Yes on the first prompt and waits for the Wifi/3G choice. */
	private AlertDialog toChoice() {
		answerYes();
		return host.waitForDialog(R.string.SYSTEM_MESSAGE_19);
	}

	private WifiManager wifi() {
		return (WifiManager) host.context.getSystemService(Context.WIFI_SERVICE);
	}

	@Test
	public void versionCheckWithNothingMissingEndsOk() throws Exception {
		nothingToFetch(new byte[1]);
		// With every sound file already in obb, the one-byte sound.dp, which is no zip, does no
		// harm; without them, unpackOfABrokenSoundArchiveFails ends CANCELED.
		for (String name : DownloadHost.soundNames()) DownloadHost.write(obb(name), new byte[1]);
		host.start();
		assertEquals(Activity.RESULT_OK, host.waitForResult());
		// Once all is in place, the server's version file is kept in obb under the same name and
		// with the same bytes.
		assertArrayEquals("wo_world\n1\n".getBytes(), Files.readAllBytes(obb(host.versionFile()).toPath()));
		assertFalse(obb("td_002.dp.tmp").exists());
	}

	@Test
	public void versionFileMissingOnTheServerEndsCanceled() throws Exception {
		// The server answers 404 for the missing file, which leads to the SYSTEM_MESSAGE_12 dialog
		// and a canceled result.
		new File(host.served, host.versionFile()).delete();
		host.start();
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_12), BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, host.waitForResult());
	}

	@Test
	public void firstPromptNoAsksToConfirmTheExit() {
		host.start();
		// Each No on the first prompt leads to the exit confirmation. No there brings the prompt
		// back, and Yes ends with RESULT_CANCELED.
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_15), BUTTON_NEGATIVE);
		assertEquals(host.context.getString(R.string.SYSTEM_MESSAGE_11), host.status());
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_18), BUTTON_NEGATIVE);
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_15), BUTTON_NEGATIVE);
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_18), BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, host.waitForResult());
	}

	@Test
	public void storageCheckCountsTheTmpPartsAndFailsWithTooLittleRoom() throws Exception {
		// 3 free blocks of 4096 bytes give 12288 bytes. That is too few for two 6000-byte files
		// plus sound.dp, so the activity stops at SYSTEM_MESSAGE_14.
		host.room(3);
		answerYes();
		host.waitForDialog(R.string.SYSTEM_MESSAGE_14);

		// With 6000 bytes already in wo_001.dp's .tmp part, a fresh start needs that much less
		// room and reaches the choice.
		DownloadHost.write(obb("wo_001.dp.tmp"), new byte[6000]);
		toChoice();
	}

	@Test
	public void networkChoiceTurnsWifiOnOrOffAndWaitsForIt() {
		wifi().setWifiEnabled(false);
		// connectWifi only makes ConnectivityManager report a connection; the WifiManager flag is
		// what the choice itself turns on or off.
		host.connectWifi();
		host.click(toChoice(), BUTTON_POSITIVE);
		AlertDialog prompt = host.waitForDialog(R.string.SYSTEM_MESSAGE_15);
		assertEquals(host.context.getString(R.string.SYSTEM_MESSAGE_04), shadowOf(prompt).getTitle());
		assertTrue(wifi().isWifiEnabled());

		// toChoice starts a fresh activity, so the neutral answer is tested from the same starting
		// point.
		host.click(toChoice(), BUTTON_NEUTRAL);
		prompt = host.waitForDialog(R.string.SYSTEM_MESSAGE_15);
		assertEquals(host.context.getString(R.string.SYSTEM_MESSAGE_28), shadowOf(prompt).getTitle());
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void noNetworkInTimeBringsTheChoiceBackWhoseCancelAsksToExit() {
		// No connectWifi here, so no network appears before the activity's wait runs out on the
		// advancing clock.
		host.click(toChoice(), BUTTON_POSITIVE);
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_22), BUTTON_POSITIVE);
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_19), BUTTON_NEGATIVE);
		host.waitForDialog(R.string.SYSTEM_MESSAGE_18);
	}

	@Test
	public void downloadFetchesResumesAndEndsOk() throws Exception {
		wifi().setWifiEnabled(false);
		host.connectWifi();
		DownloadHost.write(obb("old_000.dp"), new byte[1]);
		// 2500 of the 6000 bytes are already in the .tmp part, so the server's Range answer must
		// supply the other 3500 bytes in order for the final file to match.
		DownloadHost.write(obb("wo_001.dp.tmp"), Arrays.copyOf(DownloadHost.data(6000), 2500));
		host.click(toChoice(), BUTTON_POSITIVE);
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_15), BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, host.waitForResult());
		// td_002.dp is the third of three files and its 6000 bytes are shown as 6Kb/6Kb(100%).
		host.waitFor(() -> host.progress().equals("td_002.dp(3/3), 6Kb/6Kb(100%)"));
		for (String name : new String[] { "wo_001.dp", "sound.dp", "td_002.dp" }) {
			assertArrayEquals(name, Files.readAllBytes(new File(host.served, name).toPath()), Files.readAllBytes(obb(name).toPath()));
			assertFalse(obb(name + ".tmp").exists());
		}
		// old_000.dp is not in the served set and is removed.
		assertFalse(obb("old_000.dp").exists());
		// Wifi was off before the choice turned it on, and it is off again at the end.
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void shortDownloadDeletesItsTmpAndFails() throws Exception {
		host.server.stop();
		DownloadServer cut = new DownloadServer(host.served.getParentFile()) {
			@Override
			protected void serve(HttpExchange exchange, File file) throws java.io.IOException {
				if (!file.getName().equals("td_002.dp")) {
					super.serve(exchange, file);
					return;
				}
				// The server announces 6000 bytes, sends 100 and closes, so the download comes up
				// short.
				exchange.sendResponseHeaders(206, 6000);
				exchange.getResponseBody().write(new byte[100]);
				exchange.close();
			}
		};
		// The host's server is stopped, so the proxy port is pointed at this one instead.
		System.setProperty("http.proxyPort", Integer.toString(cut.getPort()));
		host.connectWifi();
		host.click(toChoice(), BUTTON_POSITIVE);
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_15), BUTTON_POSITIVE);
		host.waitForDialog(R.string.SYSTEM_MESSAGE_14);
		assertFalse(obb("td_002.dp.tmp").exists());
		// The failure leaves the activity open on its SYSTEM_MESSAGE_14 dialog rather than
		// finishing it.
		assertFalse(host.activity.isFinishing());
		cut.stop();
	}

	@Test
	public void unpackSkipsEntriesLeavingTheFolderAndFilesAlreadyThere() throws Exception {
		String[] names = Arrays.copyOf(DownloadHost.soundNames(), DownloadHost.soundNames().length + 1);
		// An entry that climbs out of the obb folder must not be written next to it.
		names[names.length - 1] = "../outside.mp";
		nothingToFetch(DownloadHost.zip(names));
		// epilogue.mp already exists with other bytes and must be left as it is; the zip's entries
		// hold their own names.
		DownloadHost.write(obb("epilogue.mp"), "kept".getBytes());
		host.start();
		assertEquals(Activity.RESULT_OK, host.waitForResult());
		for (String name : DownloadHost.soundNames()) assertTrue(name, obb(name).isFile());
		assertEquals("kept", new String(Files.readAllBytes(obb("epilogue.mp").toPath())));
		assertFalse(new File(host.obb.getParentFile(), "outside.mp").exists());
	}

	@Test
	public void unpackOfABrokenSoundArchiveFails() throws Exception {
		nothingToFetch(new byte[1]);
		host.start();
		host.click(host.waitForDialog(R.string.SYSTEM_MESSAGE_14), BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, host.waitForResult());
	}

	@Test
	public void backKeyWhilePromptWaitsAsksToExit() {
		host.start();
		host.waitForDialog(R.string.SYSTEM_MESSAGE_15);
		// Waits for the activity's own mCheckingVersion flag, so the back key lands while the
		// prompt is really waiting.
		host.waitFor(() -> ReflectionHelpers.getField(host.activity, "mCheckingVersion"));
		host.activity.onBackPressed();
		host.waitForDialog(R.string.SYSTEM_MESSAGE_18);
	}

	@Test
	public void commonsNetCopyProgressFeedsTheProgressText() throws Exception {
		host.start();
		host.waitForDialog(R.string.SYSTEM_MESSAGE_15);
		CopyStreamAdapter copy = new CopyStreamAdapter();
		copy.addCopyStreamListener(host.activity.new CopyStreamListener());
		// Copying 3000 bytes in 1000-byte chunks against a stated size of 6000 leaves the listener
		// at 3000 of 6000. The runnable shows this as 3Kb/6Kb(50%), with an empty name before
		// (1/3) because no file has started.
		Util.copyStream(new ByteArrayInputStream(new byte[3000]), new ByteArrayOutputStream(), 1000, 6000, copy);
		host.activity.mDownloadTextRunable.run();
		assertEquals(" (1/3), 3Kb/6Kb(50%)", host.progress());
	}
}
