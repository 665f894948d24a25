/*
 * Drives LibraryActivity, and the splash that leads to it, against the server that ShopTesting
 * starts for each test. That server holds an account with owned books, one of them a series. The
 * class also supplies the static helpers the other screen tests import: clearBooks, idle, waitFor,
 * waitForNames, message and names. Most tests log in through the synchro manager, a saved account
 * or the login dialog. They then open the library with an intent extra that chooses its mode and
 * poll the grid, read as a '|'-joined string of titles, until the background sync fills it.
 * tearDown waits for app threads, releases singletons and stops the server, in that order.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.ShopTesting;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.prod.Product;
import pl.lorriren.sapi.ServerAPI;
import pl.lorriren.structs.CompilationOwner;
import standin.StandInServer;

/**
 * The library screen against the stand-in server: the books on the device, the books owned on
 * the server and not downloaded, series, vouchers, sync, sorting and the view modes.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = ShopTesting.startServer();
		app = RuntimeEnvironment.getApplication();
		clearBooks();
	}

	/** The card folder is set once a run, so books of earlier tests are removed. */
	static void clearBooks() throws IOException {
		// The parent of the user folder holds every book folder, so the whole tree under it is
		// removed.
		File books = new File(CompilationOwner.getUserFolder()).getParentFile();
		if (books.exists())
			try (Stream<Path> all = Files.walk(books.toPath())) {
				// In reverse order a directory's children come before the directory itself, so
				// each folder is already empty when File.delete reaches it. Failed deletes are
				// ignored.
				all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}

	@After
	public void tearDown() {
		ShopTesting.waitForAppThreads();
		SingleTonReleaser.ReleaseAll();
		ShopTesting.stopServer(server);
	}

	static void idle() {
		// Runs the tasks currently queued on the main looper, which is how posted UI updates and
		// dialog callbacks take effect in these tests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling each round so results
	 * posted from background threads reach the views. The final assert fails the test if the
	 * condition never became true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Same polling as waitFor, but it ends with assertEquals so a failure shows the expected and
	 * actual title strings.
	 */
	static void waitForNames(AdapterView<?> list, String expected) throws InterruptedException {
		for (int i = 0; i < 200 && !names(list).equals(expected); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(expected, names(list));
	}

	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no dialog exists, so callers can use equals or startsWith
		// without a null check.
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Uses the group name for a product with children, such as a series, and the plain name
	 * otherwise, each followed by '|'. Returns an empty string while the view has no adapter yet.
	 */
	static String names(AdapterView<?> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Product p = (Product) list.getAdapter().getItem(i);
			s.append(p.hasChildrens() ? p.getGroupName() : p.getName()).append('|');
		}
		return s.toString();
	}

	private LibraryActivity open(String extra) {
		Intent intent = new Intent(app, LibraryActivity.class);
		if (extra != null)
			intent.putExtra("GoToUndownloaded", true).putExtra(extra, true);
		return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
	}

	private void logIn() throws Exception {
		// Status code 0 is the success the tests rely on; the sync that follows runs in the
		// background, hence the wait.
		assertEquals(0, ServerAPI.getInstance().getSynchroManager().TryLogIn("test@example.com", "haslo123").getKodStatusu());
		waitFor(() -> ServerAPI.getInstance().getSynchroManager().isSynchronized());
	}

	/**
	 * The owned list in the server's order; the entry at index 2 is the series.
	 */
	private static final String OWNED = "Głos w ciemności|Szyfr w bibliotece|Saga nadmorska|Ogród nad rzeką|";

	@Test
	public void splashTryButtonShowsTheSampleBook() throws Exception {
		LuncherActivity splash = Robolectric.buildActivity(LuncherActivity.class).setup().get();
		View tryButton = splash.findViewById(R.id.luncher_try);
		// The try button appears only after the splash's startup work, so the test polls for it.
		waitFor(() -> tryButton.getVisibility() == View.VISIBLE);
		tryButton.performClick();
		LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		waitFor(() -> grid.getVisibility() == View.VISIBLE);
		// The sample book is listed under its file name, extension included.
		assertEquals("Mężczyźni, którzy nienawidzą kobiet .epub|", names(grid));
		assertTrue(lib.isInLibraryMode());
		assertEquals(app.getString(R.string.tab_name_biblioteka),
				((TextView) lib.findViewById(R.id.HeaderText)).getText().toString());
	}

	@Test
	public void logInFromThePanelListsOwnedBooksAndASeriesOpensToItsParts() throws Exception {
		LibraryActivity lib = open(null);
		lib.ShowUndownloaded(false);
		View panel = lib.findViewById(R.id.LogLay);
		// With nobody logged in, the undownloaded view shows the login panel LogLay.
		assertEquals(View.VISIBLE, panel.getVisibility());
		lib.findViewById(R.id.WhatToDoHeaderLogin).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.InputLoginLogin)).setText("test@example.com");
		((EditText) login.findViewById(R.id.InputLoginHaslo)).setText("haslo123");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		waitForNames(grid, OWNED);
		assertEquals(View.GONE, panel.getVisibility());

		// Position 2 is the series in OWNED; opening it replaces the grid with its parts and shows
		// its name in the bottom bar.
		lib.onItemClick(grid, null, 2, 2);
		assertEquals("Wiatr od morza, tom 2|Wiatr od morza|", names(grid));
		assertEquals("Saga nadmorska", ((TextView) lib.findViewById(R.id.NavigationBottomHeader)).getText().toString());
		assertEquals(View.VISIBLE, lib.findViewById(R.id.NavigationBottom).getVisibility());
		// Back inside a series returns to the owned list instead of finishing the screen.
		lib.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		waitForNames(grid, OWNED);
		assertFalse(lib.isFinishing());
	}

	@Test
	public void aSeriesOpensWithoutAPartTheDeviceHoldsNoDataFor() throws Exception {
		logIn();
		LibraryActivity lib = open("GoToUndownloaded");
		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		waitForNames(grid, OWNED);
		((Product) grid.getAdapter().getItem(2)).addChild(999);
		lib.onItemClick(grid, null, 2, 2);
		assertEquals("Wiatr od morza, tom 2|Wiatr od morza|", names(grid));
	}

	@Test
	public void aRememberedAccountLogsInByItself() throws Exception {
		// Stores the credentials so that opening the library logs in without the dialog.
		ServerAPI.getInstance().getSynchroManager().SaveLogPass("test@example.com", "haslo123");
		LibraryActivity lib = open("GoToUndownloaded");
		waitForNames((AdapterView<?>) lib.findViewById(R.id.GridViewList), OWNED);
		assertEquals(View.GONE, lib.findViewById(R.id.LogLay).getVisibility());
	}

	@Test
	public void failedLogInKeepsThePanel() throws Exception {
		LibraryActivity lib = open("enterCode");
		// The voucher mode is set, but without a login no code input is built and the login panel
		// is shown instead.
		assertTrue(lib.isInVoucher() && lib.isInUndownloadedMode());
		assertNull(lib.findViewById(R.id.VoucherInput));
		lib.findViewById(R.id.WhatToDoHeaderLogin).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.InputLoginLogin)).setText("test@example.com");
		((EditText) login.findViewById(R.id.InputLoginHaslo)).setText("zle");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> message().equals(app.getString(R.string.dialog_bad_login)));
		// The register link is still present, so the panel stays after a bad password.
		assertNotNull(lib.findViewById(R.id.WhatToDoHeaderRegister));
	}

	@Test
	public void voucherCodeAddsTheBookToTheUndownloadedList() throws Exception {
		logIn();
		LibraryActivity lib = open("enterCode");
		((EditText) lib.findViewById(R.id.VoucherInput)).setText("NIE-MA-TAKIEGO");
		lib.findViewById(R.id.VoucherOKButton).performClick();
		// An unknown code shows the bad-voucher dialog and the screen stays in voucher mode.
		waitFor(() -> message().equals(app.getString(R.string.dialog_voucher_bad)));
		assertTrue(lib.isInVoucher());

		((EditText) lib.findViewById(R.id.VoucherInput)).setText("KSIAZKA-105");
		lib.findViewById(R.id.VoucherOKButton).performClick();
		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		// A valid code adds its book to the undownloaded list and leaves voucher mode.
		waitFor(() -> names(grid).contains("Zielnik miejski"));
		assertFalse(lib.isInVoucher());
		assertTrue(lib.isInUndownloadedMode());
	}

	@Test
	public void syncButtonAnimatesUntilTheListIsBack() throws Exception {
		logIn();
		LibraryActivity lib = open("GoToUndownloaded");
		View sync = lib.findViewById(R.id.ButtonSync);
		assertEquals(View.VISIBLE, sync.getVisibility());
		sync.performClick();
		// The animation starts on the click itself and is cleared only once the reloaded list is
		// shown.
		assertNotNull(sync.getAnimation());
		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		waitForNames(grid, OWNED);
		waitFor(() -> sync.getAnimation() == null);
	}

	@Test
	public void emptyLibraryShowsTheTipUntilHidden() throws Exception {
		open(null);
		waitFor(() -> message().equals(app.getString(R.string.msg_lib_empty)));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) tip.findViewById(R.id.DontAsk)).setChecked(true);
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hideLibTip", false));

		// Released and reset so the second open starts with fresh singletons and the null check
		// sees only its dialogs.
		SingleTonReleaser.ReleaseAll();
		ShadowAlertDialog.reset();
		LibraryActivity lib = open(null);
		waitFor(() -> lib.findViewById(R.id.GridViewList).getVisibility() == View.VISIBLE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuSortsAndSwitchesToTheListView() throws Exception {
		logIn();
		LibraryActivity lib = open("GoToUndownloaded");
		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		waitForNames(grid, OWNED);
		shadowOf(lib).clickMenuItem(R.id.LibMenuOrder);
		AlertDialog order = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(order).clickOnItem(1);
		// Order option 1 sorts the single books alphabetically and keeps the series last: Saga
		// would come before Szyfr by name alone.
		assertEquals("Głos w ciemności|Ogród nad rzeką|Szyfr w bibliotece|Saga nadmorska|", names(grid));

		shadowOf(lib).clickMenuItem(R.id.LibMenuViewMode);
		AdapterView<?> list = lib.findViewById(R.id.ListViewList);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// The list view shows the same four entries as the grid.
		assertEquals(4, list.getAdapter().getCount());

		shadowOf(lib).clickMenuItem(R.id.LibMenuNiepobrane);
		// From the undownloaded mode this item switches the screen back to library mode.
		assertTrue(lib.isInLibraryMode());
	}
}
