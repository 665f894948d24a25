/*
 * Robolectric tests of the start screen's tiles, the side menu's items and a single menu row, each
 * checked by clicking a view and reading the intent it starts. The start helper builds a screen
 * and empties its queue of started activities. After that, the click helper returns only what one
 * click started. After each test, tearDown waits for the app's threads and then releases its
 * singletons, because they would otherwise carry into the next test.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import pl.lorriren.ShopTesting;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.geometerplus.android.fbreader.FBReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.structs.CompilationOwner;
import pl.lorriren.views.LeftMenu;
import pl.lorriren.views.MenuItem;

/**
 * The start screen's six tiles and the side menu's items.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@After
	public void tearDown() {
		// The threads are waited for first, so singletons are released only once background work
		// begun by a test has ended.
		ShopTesting.waitForAppThreads();
		SingleTonReleaser.ReleaseAll();
	}

	/**
	 * Returns a fully set-up activity whose queue of started activities is empty. Without this, a
	 * screen started during setup would be taken for the result of the first click.
	 */
	private static <T extends Activity> T start(Class<T> screen) {
		T a = Robolectric.buildActivity(screen).setup().get();
		while (shadowOf(a).getNextStartedActivity() != null)
			; // what's new, on the first screen of a version
		return a;
	}

	/**
	 * Returns the intent the click started, or null when it started none. Idling the main looper
	 * for 400 ms first lets click handlers that post delayed work run before the queue is read.
	 */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * A null extra means the intent must carry no extras bundle at all. For example, the library
	 * tile passes null and so fails if any extra is set. Otherwise only the one named extra is
	 * compared, and any others go unchecked.
	 */
	private static void assertOpens(Intent intent, Class<?> screen, String extra, Object value) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		if (extra != null)
			assertEquals(value, intent.getExtras().get(extra));
		else
			assertNull(intent.getExtras());
	}

	@Test
	public void sixTilesOpenTheirScreens() {
		StartActivity s = start(StartActivity.class);
		// The voucher tile's label sits in its inner IcoText view, and it must show the
		// start_voucher string.
		assertEquals(s.getString(R.string.start_voucher),
				((TextView) s.findViewById(R.id.start_voucher).findViewById(R.id.IcoText)).getText().toString());
		assertOpens(click(s, R.id.start_lib), LibraryActivity.class, null, null);
		assertOpens(click(s, R.id.start_undownloaded), LibraryActivity.class, "GoToUndownloaded", true);
		Intent voucher = click(s, R.id.start_voucher);
		// The voucher tile carries two extras, but assertOpens checks only enterCode, so
		// GoToUndownloaded is checked on the next line.
		assertOpens(voucher, LibraryActivity.class, "enterCode", true);
		assertTrue(voucher.getBooleanExtra("GoToUndownloaded", false));
		assertOpens(click(s, R.id.start_shop), ShopActivity.class, null, null);
		assertOpens(click(s, R.id.start_import), FileImportActivity.class, null, null);
		assertOpens(click(s, R.id.start_setings), OptionsActivity.class, null, null);
	}

	@Test
	public void sideMenuItemsOpenTheirScreens() throws Exception {
		// With the books cleared there is no last-read book, which is why MenuItemLastReaded
		// starts nothing further down.
		LibraryActivityTest.clearBooks();
		StartActivity s = start(StartActivity.class);
		assertOpens(click(s, R.id.MenuItemLibrary), LibraryActivity.class, null, null);
		assertOpens(click(s, R.id.MenuItemUndownloaded), LibraryActivity.class, "GoToUndownloaded", true);
		assertOpens(click(s, R.id.MenuItemEnterCode), LibraryActivity.class, "enterCode", true);
		assertOpens(click(s, R.id.MenuItemSettings), OptionsActivity.class, null, null);
		assertOpens(click(s, R.id.MenuItemRecommended), ShopActivity.class, null, null);
		assertOpens(click(s, R.id.MenuItemEbook), ShopActivity.class, "ShopGoTo", 1);
		assertOpens(click(s, R.id.MenuItemAudio), ShopActivity.class, "ShopGoTo", 2);
		assertOpens(click(s, R.id.MenuItemPress), ShopActivity.class, "ShopGoTo", 3);
		assertOpens(click(s, R.id.MenuItemImport), FileImportActivity.class, null, null);
		assertNull(click(s, R.id.MenuItemLastReaded));
		// Copying an epub into the user folder gives the last-read item a book, so the same click
		// now opens FBReader.
		File user = new File(CompilationOwner.getUserFolder());
		user.mkdirs();
		Files.copy(new File("stubs/standin/data/wiatr1.epub").toPath(), new File(user, "Wiatr.epub").toPath());
		assertEquals(FBReader.class.getName(), click(s, R.id.MenuItemLastReaded).getComponent().getClassName());
		// Search starts no screen. Instead it must make the search field visible on the same
		// activity.
		click(s, R.id.MenuItemSearch);
		assertEquals(View.VISIBLE, s.findViewById(R.id.SearchEditText).getVisibility());
	}

	/**
	 * Inside LibraryActivity the menu items switch its mode in place, so every click must start
	 * nothing and instead change the mode and the selected item.
	 */
	@Test
	public void sideMenuSwitchesTheLibraryInPlace() {
		LibraryActivity lib = start(LibraryActivity.class);
		assertNull(click(lib, R.id.MenuItemUndownloaded));
		assertTrue(lib.isInUndownloadedMode() && !lib.isInVoucher());
		assertTrue(lib.findViewById(R.id.MenuItemUndownloaded).isSelected());
		assertNull(click(lib, R.id.MenuItemEnterCode));
		assertTrue(lib.isInVoucher());
		assertTrue(lib.findViewById(R.id.MenuItemEnterCode).isSelected());
		assertNull(click(lib, R.id.MenuItemLibrary));
		assertTrue(lib.isInLibraryMode());
		// Going back to library mode must also clear the selection of the voucher item.
		assertFalse(lib.findViewById(R.id.MenuItemEnterCode).isSelected());
	}

	/**
	 * The xhdpi qualifier gives a density above 1, so a label size left in dp units would differ
	 * from the pixel dimension that is compared.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void sideMenuRowTakesItsClickableAndLabelSizeAsDeclared() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MenuItem row = new MenuItem(a, Robolectric.buildAttributeSet().addAttribute(R.attr.clickable, "true").build());
		assertTrue(row.isClickable());
		row = new MenuItem(a, Robolectric.buildAttributeSet().addAttribute(R.attr.clickable, "false").build());
		assertFalse(row.isClickable());
		// The label is the row's second child. The 0.5 px tolerance allows for rounding of the
		// text size.
		assertEquals(a.getResources().getDimension(R.dimen.menu_text_size_sub), ((TextView) row.getChildAt(1)).getTextSize(), 0.5f);
	}
}
