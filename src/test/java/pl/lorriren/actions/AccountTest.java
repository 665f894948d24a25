/*
 * Exercises the account flows (log in, log out, registering, changing the password and the
 * remembered log-in at start-up) by clicking OptionsActivity's preferences and filling the dialogs
 * they open, against one StandInServer started for the whole class. Each test reaches the log-in
 * state through the ServerAPI singleton's synchro manager. It drives the dialogs with the
 * ShopTesting helpers and then waits on the toast, alert or preference value that each step leaves
 * behind. Results are read back through isLoged and the default SharedPreferences keys
 * loginPreference and rememberPreference. tearDown releases the singletons so that one test's
 * log-in never carries into the next.
 */
package pl.lorriren.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorriren.ShopTesting.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.ShopTesting;
import pl.lorriren.activities.LibraryActivity;
import pl.lorriren.activities.OptionsActivity;
import pl.lorriren.activities.TermsOfUseActivity;
import pl.lorriren.sapi.ServerAPI;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Shared by every test in the class. startServer puts its port into the shop.server system
	 * property, which is where the app looks for the server, and down clears it again.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void up() throws Exception {
		server = startServer();
	}

	@AfterClass
	public static void down() {
		stopServer(server);
	}

	@Before
	public void setUp() {
		// as the splash does at start-up
		ServerAPI.getInstance().setAutoToastHandler(true);
	}

	/**
	 * release first waits for the library and synchronisation threads and idles the looper, and
	 * only then drops the singletons. A log-in still finishing from one test could otherwise mark
	 * the next test's fresh instance as logged in.
	 */
	@After
	public void tearDown() {
		ShopTesting.release();
	}

	/**
	 * Looked up on each call rather than cached, so that after release every test works on the
	 * instance it created itself.
	 */
	private static ServerAPI.SerwerSynchro synchro() {
		return ServerAPI.getInstance().getSynchroManager();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * setup() runs create, start and resume, so the preferences and their click listeners exist
	 * before clickPreference looks them up.
	 */
	private static OptionsActivity options() {
		return Robolectric.buildActivity(OptionsActivity.class).setup().get();
	}

	/**
	 * Calls the preference's listener directly instead of clicking a list row. The idle afterwards
	 * runs the posted work, so whatever dialog the listener shows is already the latest one when
	 * dialog() is read.
	 */
	@SuppressWarnings("deprecation")
	private static void clickPreference(OptionsActivity o, String key) {
		Preference p = o.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
	}

	/**
	 * Fills the latest dialog pairwise: values[i] goes into the EditText with id ids[i]. values
	 * needs at least as many entries as ids; surplus values are ignored. For example, fill(LOGIN,
	 * "a", "b") sets the login to "a" and the password to "b".
	 */
	private static AlertDialog fill(int[] ids, String... values) {
		AlertDialog d = (AlertDialog) dialog();
		for (int i = 0; i < ids.length; i++)
			((EditText) d.findViewById(ids[i])).setText(values[i]);
		return d;
	}

	private static final int[] LOGIN = { R.id.InputLoginLogin, R.id.InputLoginHaslo };
	private static final int[] REGISTER = { R.id.InputRegisterLogin, R.id.InputRegisterHaslo, R.id.InputRegisterHaslo2 };
	/**
	 * The change-password dialog uses the register layout's first two inputs: the tests type the
	 * new password and its repeat into them.
	 */
	private static final int[] PASSWORDS = { R.id.InputRegisterLogin, R.id.InputRegisterHaslo };

	/**
	 * Checking Save is what makes the log-in store rememberPreference. The log-in finishes off the
	 * main thread, so the test waits on that preference. Once it is set, the preference's title
	 * has switched to the log-out text.
	 */
	@Test
	public void logInFromTheDialogRemembersTheUser() {
		OptionsActivity o = options();
		clickPreference(o, "logPreference");
		AlertDialog d = fill(LOGIN, "test@example.com", "haslo123");
		((CheckBox) d.findViewById(R.id.Save)).setChecked(true);
		click(d, OK);
		waitFor(() -> prefs().getBoolean("rememberPreference", false));
		assertTrue(synchro().isLoged());
		assertEquals("test@example.com", prefs().getString("loginPreference", ""));
		assertEquals(o.getString(R.string.msg_act_wylogj), o.findPreference("logPreference").getTitle().toString());
	}

	/**
	 * An empty password is refused with a toast straight away, which is why toast() is read
	 * without waiting. A wrong password comes back from the server as an alert, and OK on that
	 * alert reopens the log-in form instead of leaving the user with nothing.
	 */
	@Test
	public void logInTellsOfAnEmptyFieldAndAWrongPassword() {
		OptionsActivity o = options();
		clickPreference(o, "logPreference");
		click(fill(LOGIN, "test@example.com", ""), OK);
		assertEquals(o.getString(R.string.msg_empty_field_error), toast());

		clickPreference(o, "logPreference");
		click(fill(LOGIN, "test@example.com", "zle"), OK);
		click(waitAlert(R.string.dialog_bad_login), OK);
		// the form comes back to be corrected
		assertTrue(dialog().findViewById(R.id.InputLoginLogin) != null && dialog().isShowing());
		assertFalse(synchro().isLoged());
		assertFalse(prefs().getBoolean("rememberPreference", false));
	}

	/**
	 * SaveLogPass only stores the credentials. The launcher then finishes and starts
	 * LibraryActivity, and the log-in happens from the stored pair. After LogOut, ServerAPI.Test()
	 * logs in again from the same stored pair.
	 */
	@Test
	public void remembersUserIsLoggedInAtStartUpAndByTheTestLoop() {
		synchro().SaveLogPass("test@example.com", "haslo123");
		Activity splash = Robolectric.buildActivity(LuncherActivity.class).setup().get();
		waitFor(() -> splash.isFinishing());
		Intent i = shadowOf(splash).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), i.getComponent().getClassName());
		Robolectric.buildActivity(LibraryActivity.class, i).setup();
		waitFor(() -> synchro().isLoged());

		synchro().LogOut();
		ServerAPI.getInstance().Test();
		waitFor(() -> synchro().isLoged());
	}

	/**
	 * When the user is already logged in, the same preference logs out at once without a dialog,
	 * so isLoged is false before any idling beyond clickPreference's.
	 */
	@Test
	public void logOutFromTheOptions() {
		synchro().TryLogIn("test@example.com", "haslo123");
		OptionsActivity o = options();
		clickPreference(o, "logPreference");
		assertFalse(synchro().isLoged());
		waitToast(R.string.sapi_log_out);
		assertEquals(o.getString(R.string.msg_act_zaloguj), o.findPreference("logPreference").getTitle().toString());
	}

	/**
	 * NEUTRAL on the log-in dialog switches to the register form, and its terms link opens
	 * TermsOfUseActivity. Each later error alert's OK reopens the form: mismatched passwords, then
	 * unaccepted terms, then an empty mail. The next fill therefore always writes into a fresh
	 * dialog. A successful registration also logs the new user in and stores the mail.
	 */
	@Test
	public void registerChecksTheFormThenLogsTheNewUserIn() {
		OptionsActivity o = options();
		clickPreference(o, "logPreference");
		click(dialog(), NEUTRAL);
		dialog().findViewById(R.id.InputRegisterReg).performClick();
		assertEquals(TermsOfUseActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());

		click(fill(REGISTER, "nowy@example.com", "abc12", "abc13"), OK);
		click(waitAlert(R.string.msg_pass1_not_eq_pass2), OK);
		// reopened with the mail kept
		assertEquals("nowy@example.com", ((EditText) dialog().findViewById(R.id.InputRegisterLogin)).getText().toString());
		click(fill(REGISTER, "nowy@example.com", "abc12", "abc12"), OK);
		click(waitAlert(R.string.msg_have_to_accept), OK);
		click(fill(REGISTER, "", "abc12", "abc12"), OK);
		click(waitAlert(R.string.msg_empty_field_error), OK);

		// This mail already belongs to an account on the server, so with the terms accepted the
		// only error left is mail-exists.
		AlertDialog d = fill(REGISTER, "test@example.com", "abc12", "abc12");
		((CheckBox) d.findViewById(R.id.InputRegisterAcept)).setChecked(true);
		click(d, OK);
		click(waitAlert(R.string.msg_mail_exist), OK);

		d = fill(REGISTER, "nowy@example.com", "abc12", "abc12");
		((CheckBox) d.findViewById(R.id.InputRegisterAcept)).setChecked(true);
		click(d, OK);
		waitToast(R.string.msg_register_ok);
		assertTrue(synchro().isLoged());
		assertEquals("nowy@example.com", prefs().getString("loginPreference", ""));
	}

	/**
	 * Changing the password needs a log-in first. After that, mismatched inputs give a toast
	 * locally, and matching ones go to the server.
	 */
	@Test
	public void changePasswordWithoutRememberMe() {
		OptionsActivity o = options();
		clickPreference(o, "chPasPreference");
		assertEquals(o.getString(R.string.msg_have_to_be_loged), toast());

		synchro().TryLogIn("druga@example.com", "haslo456");
		clickPreference(o, "chPasPreference");
		click(fill(PASSWORDS, "nowe1", "nowe2"), OK);
		assertEquals(o.getString(R.string.msg_pass_not_equal), toast());

		clickPreference(o, "chPasPreference");
		click(fill(PASSWORDS, "nowe1", "nowe1"), OK);
		waitToast(R.string.msg_pass_changed);
		// waitToast checks whether the toast was ever shown, so without the reset the second
		// change would pass on the first change's toast.
		ShadowToast.reset();
		clickPreference(o, "chPasPreference");
		click(fill(PASSWORDS, "nowe2", "nowe2"), OK);
		waitToast(R.string.msg_pass_changed);

		synchro().LogOut();
		// Logging in with the last password, from nowe1 to nowe2, shows that the server took both
		// changes. Here a status code of 0 is the expected answer.
		assertEquals(0, synchro().TryLogIn("druga@example.com", "nowe2").getKodStatusu());
	}
}
