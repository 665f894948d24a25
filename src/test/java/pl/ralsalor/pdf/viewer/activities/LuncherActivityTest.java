/*
 * Robolectric tests of LuncherActivity start-up. setUp clears the folder above the user folder and
 * leaves only a stale file at the sample book's path; tearDown releases singletons and deletes
 * that folder again. splash builds the activity and runs the looper until the activity finishes or
 * shows its try button. prefs writes string preferences before that, so each test picks a route by
 * preference values: none gives the buttons, listPreference "1" the shop, "3" the last book in
 * FBReader, and a remembered log-in the library.
 */
package pl.ralsalor.pdf.viewer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.geometerplus.android.fbreader.FBReader;

import pl.lorriren.SingleTonReleaser;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.ShopActivity;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.structs.CompilationOwner;
import pl.ralsalor.pdf.viewer.R;

/** Start-up and the splash's routing by the start-screen preference (listPreference). */
@RunWith(RobolectricTestRunner.class)
public class LuncherActivityTest {

	/**
	 * Set in setUp and used again in tearDown to find the folder to delete.
	 */
	private File book;

	/** The app's folders outlive a test (and an app data wipe): start from a stale copy of the book alone. */
	@Before
	public void setUp() throws Exception {
		book = new File(CompilationOwner.getUserFolder(), "Mężczyźni, którzy nienawidzą kobiet .epub");
		// Deletes the book's grandparent, that is the user folder's parent, then recreates only
		// the user folder, so the stale book is its sole content.
		deleteTree(book.getParentFile().getParentFile());
		book.getParentFile().mkdirs();
		// The stale bytes differ from the raw resource, so the first test's byte comparison shows
		// that start-up overwrote the file.
		Files.write(book.toPath(), "stale copy from an earlier install".getBytes());
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a directory that is
	 * not empty; listFiles gives null for a plain or missing file, which ends the recursion.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		f.delete();
	}

	@After
	public void tearDown() {
		SingleTonReleaser.ReleaseAll();
		deleteTree(book.getParentFile().getParentFile());
	}

	/** Starts the splash and waits out its 3 s worker sleep until it routes or shows its buttons. */
	private static LuncherActivity splash() throws InterruptedException {
		LuncherActivity a = Robolectric.buildActivity(LuncherActivity.class).setup().get();
		View tryButton = a.findViewById(R.id.luncher_try);
		// Up to 120 rounds, each with 50 ms of real sleep and 50 ms of looper clock advance, about
		// 6 s in all. idleFor also runs delayed posts whose time has come.
		for (int i = 0; i < 120 && !a.isFinishing() && tryButton.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return a;
	}

	private static void prefs(String... keyValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Takes key/value pairs; an odd count throws on the missing value. Only strings are
		// written, so the boolean rememberPreference is set separately.
		for (int i = 0; i < keyValues.length; i += 2)
			e.putString(keyValues[i], keyValues[i + 1]);
		e.commit();
	}

	@Test
	public void firstStartMakesFoldersUnpacksTheSampleBookAndOffersLogInOrTry() throws Exception {
		LuncherActivity a = splash();

		assertTrue(new File(CompilationOwner.getEBookFolder()).isDirectory());
		assertTrue(new File(CompilationOwner.getAudioBookFolder()).isDirectory());
		try (InputStream raw = a.getResources().openRawResource(R.raw.epubmezczyzniktorzynienawidzakobiet)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(book.toPath()));
		}
		// The list thumbnail is stored under the MD5 of the book's file name and must not be
		// empty.
		assertTrue(new File(CompilationOwner.getUserFolder() + "/.thumb/list/"
				+ DownloadManager.MD5(book.getName())).length() > 0);

		// no automatic log-in: the splash stays and shows its two buttons
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(View.VISIBLE, a.findViewById(R.id.luncher_log_reg).getVisibility());
		// The log-in/register button opens the library at the not-downloaded list and finishes the
		// splash.
		a.findViewById(R.id.luncher_log_reg).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("GoToUndownloaded", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void startScreenShopOpensTheShop() throws Exception {
		prefs("listPreference", "1");
		LuncherActivity a = splash();
		assertEquals(ShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void startScreenLastBookOpensTheSampleBookInTheReader() throws Exception {
		prefs("listPreference", "3");
		LuncherActivity a = splash();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), next.getComponent().getClassName());
		assertEquals(book.getAbsolutePath(), next.getStringExtra("BookPath"));
		// normalMode false makes FBReader's Back key go to the library.
		assertFalse(next.getBooleanExtra("normalMode", true));
		assertTrue(a.isFinishing());
	}

	@Test
	public void startScreenLibraryWithRememberedLogInOpensTheLibrary() throws Exception {
		// Only the log-in, password and remember preferences are set; this route, unlike the
		// button, sends no GoToUndownloaded extra.
		prefs("loginPreference", "jan@example.com", "hasloPreference", "tajne");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("rememberPreference", true).commit();
		LuncherActivity a = splash();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("GoToUndownloaded"));
		assertTrue(a.isFinishing());
	}
}
