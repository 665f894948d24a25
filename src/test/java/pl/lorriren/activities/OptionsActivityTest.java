/*
 * Exercises OptionsActivity's preferences by calling their click and change listeners directly
 * while the server from ShopTesting runs. It reads the effects through the synchro manager
 * singleton, toasts and dialogs. Two tests then build the splash or StartActivity after changing a
 * ListPreference, to see that the start-screen and skin choices are read from the shared
 * preferences. tearDown waits for app threads before releasing singletons and stopping the server.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorriren.activities.LibraryActivityTest.idle;
import static pl.lorriren.activities.LibraryActivityTest.waitFor;

import pl.lorriren.ShopTesting;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.sapi.ServerAPI;
import standin.StandInServer;

/**
 * The options screen, and the start screen and skin choices that the splash and the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	private StandInServer server;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = ShopTesting.startServer();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		ShopTesting.waitForAppThreads();
		SingleTonReleaser.ReleaseAll();
		ShopTesting.stopServer(server);
	}

	private static ServerAPI.SerwerSynchro synchro() {
		return ServerAPI.getInstance().getSynchroManager();
	}

	@SuppressWarnings("deprecation")
	private static Preference click(OptionsActivity o, String key) {
		Preference p = o.findPreference(key);
		// Calls the listener as a tap would, then idles so any toast or dialog it posts is visible
		// to the test.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
		return p;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void logsInRemembersAndLogsOut() throws Exception {
		OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		idle();
		// Remembering stays disabled until someone is logged in.
		assertFalse(o.findPreference("rememberPreference").isEnabled());
		click(o, "logPreference");
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.InputLoginLogin)).setText("test@example.com");
		((EditText) login.findViewById(R.id.InputLoginHaslo)).setText("haslo123");
		((CheckBox) login.findViewById(R.id.Save)).setChecked(true);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Preference log = o.findPreference("logPreference");
		// Both changes arrive only after the background login, so the test polls for them
		// together.
		waitFor(() -> log.getTitle().toString().equals(o.getString(R.string.msg_act_wylogj))
				&& o.findPreference("rememberPreference").isEnabled());
		assertTrue(log.getSummary().toString().contains("test@example.com"));

		click(o, "logPreference");
		// A second click on the same preference logs out; the synchronised list is kept.
		waitFor(() -> log.getTitle().toString().equals(o.getString(R.string.msg_act_zaloguj)));
		assertFalse(synchro().isLoged());
		assertTrue(synchro().isSynchronized());

		Preference remember = o.findPreference("rememberPreference");
		// Turning remembering off stores an empty password, checked against the default "x" that
		// an absent key would give, and drops the synchronised state.
		remember.getOnPreferenceChangeListener().onPreferenceChange(remember, false);
		assertEquals("", prefs.getString("hasloPreference", "x"));
		assertFalse(synchro().isSynchronized());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void clearingTheCacheDropsTheSynchronisedList() throws Exception {
		assertEquals(0, synchro().TryLogIn("test@example.com", "haslo123").getKodStatusu());
		waitFor(() -> synchro().isSynchronized());
		OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		click(o, "cachePreference");
		assertEquals(o.getString(R.string.msg_cache_cleared), ShadowToast.getTextOfLatestToast());
		// Clearing the cache also drops the synchronised list.
		assertFalse(synchro().isSynchronized());

		click(o, "chPasPreference");
		assertEquals(o.getString(R.string.msg_pass_change),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(o, "stopPreference");
		// With nothing queued, the stop preference only reports the empty queue.
		assertEquals("Kolejka jest pusta", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void goingOnlineLogsInWithTheRememberedAccount() throws Exception {
		synchro().SaveLogPass("druga@example.com", "haslo456");
		OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		Preference online = o.findPreference("onlinePreference");
		// Going offline logs out; going online again logs in with the saved second account.
		online.getOnPreferenceChangeListener().onPreferenceChange(online, false);
		assertFalse(synchro().isLoged());
		online.getOnPreferenceChangeListener().onPreferenceChange(online, true);
		waitFor(() -> synchro().isLoged());
		assertEquals("druga@example.com", synchro().getLastLogin());
	}

	@Test
	public void changingPasswordNeedsALogIn() {
		OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		click(o, "chPasPreference");
		// Without a login the password dialog is replaced by this toast.
		assertEquals(o.getString(R.string.msg_have_to_be_loged), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void startScreenChoiceRoutesTheSplash() throws Exception {
		OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		((ListPreference) o.findPreference("listPreference")).setValue("1");
		LuncherActivity splash = Robolectric.buildActivity(LuncherActivity.class).setup().get();
		waitFor(() -> splash.isFinishing());
		assertEquals(ShopActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void skinChoiceIsReadByTheScreensOnResume() {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		ImageView icon = start.get().findViewById(R.id.start_lib).findViewById(R.id.IcoImage);
		assertEquals(R.drawable.start_lib, shadowOf(icon.getDrawable()).getCreatedFromResId());
		start.pause();
		OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		((ListPreference) o.findPreference("skinSelect")).setValue("2");
		// The same ImageView is read again after resume, so the screen swaps the icon in place
		// when it reads the new skin value "2".
		start.resume();
		assertEquals(R.drawable.start_lib_wp, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
