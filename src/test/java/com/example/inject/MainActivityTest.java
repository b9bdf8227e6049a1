/*
 * Robolectric tests that drive MainActivity through start-up, its three buttons and its menu, then
 * check the files written under external storage and the intents it starts. Two fixed paths, zip
 * and apk, are the shared state: a test seeds them with put before start() because start-up looks
 * at them to decide between showing a release dialog and going straight to the installer. When the
 * dialog appears, confirmRelease clicks it, waits for the worker thread it spawns and drains the
 * main looper, so file contents and later UI effects are settled before any assertion runs.
 */
package com.example.inject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Package name that installEmulator registers and that the start-game intent is expected to
	 * target.
	 */
	private static final String EMULATOR = "com.dsemu.drasticcnqvs";

	/**
	 * Where MainActivity is expected to place the released ROM archive; tests pre-create it to
	 * simulate data that is already present.
	 */
	private final File zip = new File(Environment.getExternalStorageDirectory(), "qvgame/rom/qiqimxd.zip");
	private final File apk = new File(Environment.getExternalStorageDirectory(), "qvgame/soft/dcn.apk");

	/**
	 * setup() runs create, start and resume, so the start-up check has already shown the dialog or
	 * started the installer before this returns.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Parent directories are made first because Files.write does not create them; the text is
	 * encoded with the default charset.
	 */
	private static void put(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	/**
	 * Registers a bare PackageInfo carrying only the package name, which is enough for the shadow
	 * package manager to report the package as installed.
	 */
	private static void installEmulator() {
		PackageInfo info = new PackageInfo();
		info.packageName = EMULATOR;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Confirms the release dialog and waits for the worker thread it starts. */
	private static void confirmRelease() throws Exception {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Snapshot of the live threads taken before the click; any thread that appears afterwards
		// is treated as the release worker and joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				// The join is capped at ten seconds, so a stuck worker leads to failed assertions
				// rather than a hung test run.
				thread.join(10000);
			}
		}
		// Runs the callbacks the worker posted to the main thread, such as dismissing the progress
		// dialog and starting the installer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] asset(MainActivity activity, String name) throws Exception {
		try (InputStream in = activity.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Expects a view intent that opens the released APK by file URI with the package-archive MIME
	 * type.
	 */
	private static void assertInstaller(Intent intent, File apk) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(apk), intent.getData());
	}

	@Test
	public void startsWithButtonsAndMenu() {
		MainActivity activity = start();
		assertNotNull(activity.findViewById(R.id.btn_game_setting));
		assertNotNull(activity.findViewById(R.id.btn_start_game));
		assertNotNull(activity.findViewById(R.id.btn_more_game));
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}

	@Test
	public void firstStartReleasesDataAndInstallsEmulator() throws Exception {
		MainActivity activity = start();
		confirmRelease();
		// Both targets must match their bundled assets byte for byte, the APK being copied from
		// the asset data/dcn.bat.
		assertArrayEquals(asset(activity, "data/qiqimxd.zip"), Files.readAllBytes(zip.toPath()));
		assertArrayEquals(asset(activity, "data/dcn.bat"), Files.readAllBytes(apk.toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertInstaller(shadowOf(activity).getNextStartedActivity(), apk);
	}

	@Test
	public void releaseKeepsTargetThatHoldsData() throws Exception {
		// Only the APK exists beforehand, so the dialog still shows; release must leave that
		// file's contents alone, and no installer is started afterwards.
		put(apk, "old");
		MainActivity activity = start();
		confirmRelease();
		assertArrayEquals(asset(activity, "data/qiqimxd.zip"), Files.readAllBytes(zip.toPath()));
		assertEquals("old", new String(Files.readAllBytes(apk.toPath())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedReleaseLeavesNoFileBehind() throws Exception {
		start();
		zip.getParentFile().mkdirs();
		apk.getParentFile().mkdirs();
		// Writes to /dev/full fail as on a full storage
		Files.createSymbolicLink(zip.toPath(), new File("/dev/full").toPath());
		Files.createSymbolicLink(apk.toPath(), new File("/dev/full").toPath());
		confirmRelease();
		// exists() follows the symbolic link, so these checks pass only if the links themselves
		// were deleted after the failed writes.
		assertFalse(zip.exists());
		assertFalse(apk.exists());
	}

	@Test
	public void startWithDataInstallsEmulatorWithoutDialog() throws Exception {
		put(zip, "rom");
		put(apk, "apk");
		MainActivity activity = start();
		// With both files present, start-up skips the dialog and starts the installer at once,
		// because the emulator package is not installed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertInstaller(shadowOf(activity).getNextStartedActivity(), apk);
	}

	@Test
	public void startGameLaunchesEmulatorOrInstallsIt() throws Exception {
		installEmulator();
		put(zip, "rom");
		put(apk, "apk");
		MainActivity activity = start();
		activity.findViewById(R.id.btn_start_game).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(EMULATOR, intent.getComponent().getPackageName());
		assertEquals("com.dsemu.drasticcn.DraSticActivity", intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(zip.getAbsolutePath(), intent.getStringExtra("GAMEPATH"));

		// Removing the package turns the same button click into an installer request instead of a
		// launch.
		shadowOf(activity.getPackageManager()).removePackage(EMULATOR);
		activity.findViewById(R.id.btn_start_game).performClick();
		assertInstaller(shadowOf(activity).getNextStartedActivity(), apk);
	}

	@Test
	public void startGameWithoutRomStartsNothing() {
		installEmulator();
		MainActivity activity = start();
		activity.findViewById(R.id.btn_start_game).performClick();
		// Even with the emulator installed, a missing ROM archive means the click starts no
		// activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void moreGamesOpensBrowser() {
		MainActivity activity = start();
		activity.findViewById(R.id.btn_more_game).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.more_game_url)), intent.getData());
	}

	@Test
	public void gameSettingsShowsHelpPage() {
		MainActivity activity = start();
		activity.findViewById(R.id.btn_game_setting).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The help activity is built from the captured intent, so it receives the same url extra
		// that MainActivity put there.
		WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		ViewGroup content = help.findViewById(android.R.id.content);
		// The first child of the content frame is the WebView that WebViewActivity passed to
		// setContentView.
		assertEquals("file:///android_asset/help1.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
	}
}
