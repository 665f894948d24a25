/*
 * Checks FileImportActivity's folder browser on a folder under the card root. setUp clears earlier
 * books, then fills the folder with a PDF, an upper-case .EPUB and a .txt taken from the
 * repository's data folder. Tests tap rows by path through onItemClick, press back through
 * onKeyDown, and confirm the import with ButtonBack, then poll for the dialog the background copy
 * shows. One test also passes the import result back to LibraryActivity to see the books in its
 * grid. Another forces a read error partway through a copy, and the last covers toggling a
 * selection and refusing files from the user folder.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.lorriren.activities.LibraryActivityTest.clearBooks;
import static pl.lorriren.activities.LibraryActivityTest.idle;
import static pl.lorriren.activities.LibraryActivityTest.message;
import static pl.lorriren.activities.LibraryActivityTest.names;
import static pl.lorriren.activities.LibraryActivityTest.waitFor;

import pl.lorriren.ShopTesting;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.structs.CompilationOwner;

/**
 * Importing the user's own PDF and EPUB files from a folder into the library.
 */
@RunWith(RobolectricTestRunner.class)
public class FileImportActivityTest {
	private File folder;

	@Before
	public void setUp() throws Exception {
		clearBooks();
		folder = new File(CompilationOwner.SD_ROOT, "Moje");
		folder.mkdirs();
		Files.copy(new File("stubs/standin/data/ogrod.pdf").toPath(), new File(folder, "Ogrod.pdf").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The upper-case extension is still listed and imported below, so the match on .epub does
		// not depend on case.
		Files.copy(new File("stubs/standin/data/wiatr1.epub").toPath(), new File(folder, "Wiatr.EPUB").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// A one-byte text file that must not appear in the list; the test checks this with row
		// returning -1.
		Files.write(new File(folder, "notatki.txt").toPath(), new byte[] { 1 });
	}

	@After
	public void tearDown() {
		// Lets background work started by the test end before the singletons it uses are released.
		ShopTesting.waitForAppThreads();
		SingleTonReleaser.ReleaseAll();
	}

	/**
	 * Linear search of the adapter for an item equal to the path string; returns -1 when the file
	 * is not listed.
	 */
	private static int row(ListView list, String path) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(path))
				return i;
		return -1;
	}

	private static void tap(FileImportActivity imp, File f) {
		ListView list = imp.findViewById(R.id.FileList);
		// The view is null and the id is 0 because the handler is only given the list and the
		// position here.
		imp.onItemClick(list, null, row(list, f.getPath()), 0);
	}

	private static void back(FileImportActivity imp) {
		imp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void importsTwoFilesFromAFolderAndTheLibraryShowsThem() throws Exception {
		LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		lib.findViewById(R.id.ButtonAdd).performClick();
		// The Add button starts the import for a result, with BACK_CODE as the request code.
		ShadowActivity.IntentForResult request = shadowOf(lib).getNextStartedActivityForResult();
		assertEquals(FileImportActivity.BACK_CODE, request.requestCode);
		FileImportActivity imp = Robolectric.buildActivity(FileImportActivity.class, request.intent).setup().get();

		tap(imp, folder);
		ListView list = imp.findViewById(R.id.FileList);
		assertEquals(4, list.getAdapter().getCount()); // back to the card, up, and the two books
		assertEquals(-1, row(list, new File(folder, "notatki.txt").getPath()));
		tap(imp, new File(folder, "Ogrod.pdf"));
		tap(imp, new File(folder, "Wiatr.EPUB"));
		// The header count follows the two taps above.
		assertEquals("Zaznaczono (2)", ((TextView) imp.findViewById(R.id.NavigationBottomHeader)).getText().toString());
		imp.findViewById(R.id.ButtonBack).performClick();
		// The copy runs off the main thread, so the test polls for the result dialog.
		waitFor(() -> message().equals("Zaimportowano pliki"));
		// Files land in the user folder under their own names, with the case kept.
		assertTrue(new File(CompilationOwner.getUserFolder(), "Wiatr.EPUB").exists());

		back(imp);
		back(imp);
		// Two back presses bring the screen to finishing. The result code it sets equals the
		// request code BACK_CODE.
		assertTrue(imp.isFinishing());
		Intent result = shadowOf(imp).getResultIntent();
		assertEquals(FileImportActivity.BACK_CODE, shadowOf(imp).getResultCode());
		// Hands the result to the library as the framework would, which makes it reload its grid.
		shadowOf(lib).receiveResult(request.intent, FileImportActivity.BACK_CODE, result);
		AdapterView<?> grid = lib.findViewById(R.id.GridViewList);
		waitFor(() -> names(grid).contains("Ogrod.pdf|") && names(grid).contains("Wiatr.EPUB|"));
	}

	@Test
	public void aCopyThatFailsPartwayLeavesNoFileAndIsNotReportedAsImported() throws Exception {
		// a book whose reading fails with an input/output error, as on a failing card
		File broken = new File(folder, "Zepsuty.pdf");
		Files.deleteIfExists(broken.toPath());
		// Reading through this link fails on Linux, so the copy breaks after it has started.
		Files.createSymbolicLink(broken.toPath(), new File("/proc/self/mem").toPath());
		try {
			FileImportActivity imp = Robolectric.buildActivity(FileImportActivity.class).setup().get();
			tap(imp, folder);
			tap(imp, broken);
			imp.findViewById(R.id.ButtonBack).performClick();
			// Waits for either outcome, so a wrong message fails the assertion below instead of
			// timing out.
			waitFor(() -> message().startsWith("Zaimportowano") || message().startsWith("Nie udało"));
			assertEquals("Nie udało się zaimportować niektórych plików", message());
			// No partial copy may be left behind in the user folder.
			assertFalse(new File(CompilationOwner.getUserFolder(), "Zepsuty.pdf").exists());
		} finally {
			// Removed in finally so the link never stays in the folder, even when an assertion
			// fails.
			Files.delete(broken.toPath());
		}
	}

	@Test
	public void aTapTogglesTheSelectionAndTheUserFolderCannotBeImported() throws Exception {
		FileImportActivity imp = Robolectric.buildActivity(FileImportActivity.class).setup().get();
		tap(imp, folder);
		tap(imp, new File(folder, "Ogrod.pdf"));
		// The bottom bar shows while at least one file is selected; a second tap on the same file
		// clears it and hides the bar.
		assertEquals(View.VISIBLE, imp.findViewById(R.id.NavigationBottom).getVisibility());
		tap(imp, new File(folder, "Ogrod.pdf"));
		assertEquals(View.GONE, imp.findViewById(R.id.NavigationBottom).getVisibility());

		File user = new File(CompilationOwner.getUserFolder());
		user.mkdirs();
		Files.copy(new File(folder, "Ogrod.pdf").toPath(), new File(user, "Ogrod.pdf").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// After this back, the rows for the user folder's parent and for the user folder must be
		// listed, or row returns -1.
		back(imp);
		tap(imp, user.getParentFile());
		tap(imp, user);
		tap(imp, new File(user, "Ogrod.pdf"));
		idle();
		assertEquals(imp.getString(R.string.msg_import_wron_folder), ShadowToast.getTextOfLatestToast());
		// The refused file is not selected, so the bottom bar stays hidden.
		assertFalse(imp.findViewById(R.id.NavigationBottom).getVisibility() == View.VISIBLE);
	}
}
