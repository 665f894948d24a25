/*
 * Drives StartActivity and WhatsNewActivity under Robolectric to check what every screen shares:
 * the what's-new page once per version code, the rate prompt counted through the OpenTimes
 * preference, and the back-key close confirmation, which depends on the task's top activity. The
 * last test checks that UninstallReciver is registered for package removal. setUp copies the
 * package name and version code into LuncherActivity's static fields before any screen is built.
 * tearDown releases the app's singletons so each test starts fresh. The dialog and looper helpers
 * come from LibraryActivityTest.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorriren.activities.LibraryActivityTest.idle;
import static pl.lorriren.activities.LibraryActivityTest.message;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.reciver.UninstallReciver;

/**
 * What every screen does: what's new once per version, the rate-me prompt, the exit confirmation;
 * and the package-removed receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// as the splash does at each start
		LuncherActivity.PACKAGE_NAME = app.getPackageName();
		// Must be set before StartActivity is built, because the rate test below stores this same
		// value as savedCodeVersion.
		LuncherActivity.VERSION_CODE = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
	}

	@After
	public void tearDown() {
		// Drops the app's singleton instances so the next test does not see state built by this
		// one.
		SingleTonReleaser.ReleaseAll();
	}

	@Test
	public void whatsNewIsShownOncePerVersionFromTheAssets() throws Exception {
		// On a first start with no saved version, the next started intent must target
		// WhatsNewActivity.
		StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent news = shadowOf(first).getNextStartedActivity();
		assertEquals(WhatsNewActivity.class.getName(), news.getComponent().getClassName());
		WhatsNewActivity shown = Robolectric.buildActivity(WhatsNewActivity.class, news).setup().get();
		assertEquals("file:///android_asset/whatsnew.html",
				shadowOf((WebView) shown.findViewById(R.id.CoNowego)).getLastLoadedUrl());
		// read() returns -1 on an empty stream, so a positive first byte shows that the asset
		// exists and has content.
		assertTrue(app.getAssets().open("whatsnew.html").read() > 0);
		shown.findViewById(R.id.WhatsNewExit).performClick();
		assertTrue(shown.isFinishing());

		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The version is now recorded as seen, so a second start launches nothing.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void rateMeIsAskedOnTheThirdOpenOnly() {
		// Storing the current version code keeps what's-new from opening in place of the prompt.
		// After this start and the positive click, the counter reads 4.
		prefs.edit().putLong("OpenTimes", 3).putInt("savedCodeVersion", LuncherActivity.VERSION_CODE).commit();
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
		assertEquals(app.getString(R.string.msg_rate_me), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(s).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), market.getData());
		assertEquals(4, prefs.getLong("OpenTimes", 0));
		// Cleared so that the null check below refers only to the dialog of the following start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(StartActivity.class).setup();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Fakes the running task list as one task holding one activity whose top is the given class.
	 * The back tests show the confirmation only when this top is the screen itself.
	 */
	private void task(Class<?> top) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.numActivities = 1;
		info.topActivity = new ComponentName(app, top);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(info));
	}

	@Test
	public void backOnTheLastScreenAsksBeforeClosing() {
		task(StartActivity.class);
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The back key is consumed and the screen keeps running until the dialog's positive button
		// is pressed.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(app.getString(R.string.msg_confirm_closing), message());
		assertFalse(s.isFinishing());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(s.isFinishing());

		// With another activity on top, back shows no confirmation.
		task(AudioActivity.class);
		ShadowAlertDialog.reset();
		StartActivity other = Robolectric.buildActivity(StartActivity.class).setup().get();
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void packageRemovedBroadcastReachesTheReceiver() {
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:pl.example.other"));
		// Robolectric answers this query from the app manifest, so the first match proves the
		// receiver is registered for this action and scheme.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(removed, 0);
		assertEquals(UninstallReciver.class.getName(), receivers.get(0).activityInfo.name);
		// The query only checks registration, so the receiver is called directly to see its toast.
		new UninstallReciver().onReceive(app, removed);
		assertEquals("Uninstall", ShadowToast.getTextOfLatestToast());
	}
}
