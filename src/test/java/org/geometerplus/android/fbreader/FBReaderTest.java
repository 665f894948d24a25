/*
 * Drives the reader activity under Robolectric. Books are written as small EPUB archives, either
 * plain, XOR-protected or unpacked from bundled resources. They are opened through OpenBookAction
 * or a notification's intent and checked by the title and text the reader shows. show runs the
 * main looper until the title view is filled, and root, text and texts find those views by
 * position. The text-options tests open the user's own book, press panel buttons and check the
 * font size option, the background and the window brightness.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.reader.Book;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.actions.OpenBookAction;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.downloadmgr.DownloadNotification;
import pl.lorriren.prod.Product;
import pl.lorriren.protection.xor.XorFileOutputStream;
import pl.lorriren.pubgen.Publication;
import pl.lorriren.pubgen.PublicationGenerator;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.structs.CompilationOwner;

@RunWith(RobolectricTestRunner.class)
public class FBReaderTest {
	/**
	 * The sample's name ends in a space; its file is SAMPLE + ".epub", while the shown title has
	 * no trailing space.
	 */
	static final String SAMPLE = "Mężczyźni, którzy nienawidzą kobiet ";

	/** The book folders outlive the test (their root is fixed at first use), so the books written here go. */
	@After
	public void tearDown() {
		SingleTonReleaser.ReleaseAll();
		for (String folder : new String[] { CompilationOwner.getUserFolder(), CompilationOwner.getEBookFolder() }) {
			delete(new File(folder));
		}
	}

	/**
	 * Depth first, because File.delete removes only empty directories; listFiles returns null for
	 * plain files and missing paths, which ends the recursion.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Writes a one-chapter EPUB, its package file in a folder as most books have it. */
	static void epub(OutputStream out, String title, String text) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(out);
		// The spine puts the chapter before the cover, and its href encodes the space of "ch
		// 1.xhtml" as %20; texts expects the chapter text, which depends on both.
		String[][] entries = {
				{ "mimetype", "application/epub+zip" },
				{ "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>" },
				{ "OPS/book.opf", "<package><metadata><dc:title>" + title + "</dc:title></metadata><manifest>"
						+ "<item href=\"cover.xhtml\" id=\"cover\"/><item id=\"c1\" href=\"text/ch%201.xhtml\"/></manifest>"
						+ "<spine><itemref idref=\"c1\"/><itemref idref=\"cover\"/></spine></package>" },
				{ "OPS/cover.xhtml", "<html><body><p>Okładka</p></body></html>" },
				{ "OPS/text/ch 1.xhtml", "<html><head><title>x</title></head><body><p>" + text + "</p></body></html>" } };
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes("UTF-8"));
		}
		zip.close();
	}

	/** A product of the library with file status 2 (on the device). */
	static Product product(int id, int drmId, String name, boolean userFile) {
		Product p = new Product(id, drmId, "", 0, 0, 3, 0f, 0, "", "", "", 0, "", name, "", "", "", "", 0, 0, 0, 0);
		p.setUserFile(userFile);
		p.setFileStatus(2);
		return p;
	}

	/** Opens the product as the library does. */
	static FBReader open(Product p) throws Exception {
		// A plain activity that has been set up launches the action, and the intent the action
		// starts is taken back from its shadow.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new OpenBookAction(p, true, false, true).run(library);
		return show(shadowOf(library).getNextStartedActivity());
	}

	/** Starts the reader and returns it once it shows the book or its error. */
	static FBReader show(Intent intent) throws Exception {
		assertEquals(FBReader.class.getName(), intent.getComponent().getClassName());
		FBReader reader = Robolectric.buildActivity(FBReader.class, intent).setup().get();
		// Polls every 20 ms for up to 10 seconds and idles the main looper so posted work runs,
		// stopping once texts is non-empty.
		for (long end = System.currentTimeMillis() + 10000; texts(reader).isEmpty(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reader;
	}

	/** The reader's root: its page (title, then the text in a scroll view), then the panel once shown. */
	static ViewGroup root(FBReader reader) {
		return (ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
	}

	static TextView text(FBReader reader) {
		// The page is child 0 of the root, its child 1 is the scroll view, and that view's child 0
		// is the text.
		return (TextView) ((ViewGroup) ((ViewGroup) root(reader).getChildAt(0)).getChildAt(1)).getChildAt(0);
	}

	/** The title and the text joined by "|", or "" while the book is being read. */
	static String texts(FBReader reader) {
		String title = ((TextView) ((ViewGroup) root(reader).getChildAt(0)).getChildAt(0)).getText().toString();
		// An empty title means the book is still loading, so the text is not read yet.
		return title.isEmpty() ? "" : title + "|" + text(reader).getText();
	}

	static FBReader openOwnBook() throws Exception {
		File file = new File(CompilationOwner.getUserFolder(), "moja.epub");
		file.getParentFile().mkdirs();
		epub(new FileOutputStream(file), "Moja", "Tekst.");
		// User-file products are looked up by generateLoclID of the file name, so this name must
		// match the file written above.
		return open(product(LocalLIBManager.generateLoclID("moja.epub"), -1, "moja.epub", true));
	}

	/** Picks the item of the reader's options menu. */
	static void showTextOptions(FBReader reader) {
		Menu menu = new RoboMenu(reader);
		reader.onCreateOptionsMenu(menu);
		// Item 0 of the options menu opens the text-options panel that the tests check.
		reader.onOptionsItemSelected(menu.getItem(0));
	}

	/** A book of an XOR group as the download manager leaves it: the file written with the key, its record beside. */
	static Product downloadedXorBook() throws Exception {
		// The path has two MD5 levels: MD5(41) names the directory and MD5 of the string "410"
		// (the id followed by 0) names the file.
		File file = new File(CompilationOwner.getEBookFolder() + "/" + DownloadManager.MD5(41) + "/"
				+ DownloadManager.MD5(41 + "" + 0));
		file.getParentFile().mkdirs();
		// The title holds &amp;, which the reader shows as "&".
		epub(new XorFileOutputStream(file, Product.getXorKey(41)), "Pobrana &amp; chroniona", "Pierwszy rozdział.");
		// The download manager records the book with its file path and id 41 beside the file.
		DownloadManager.getInastnce().SerializeElement(new Book("Pobrana", file.getPath(), 41, 3, false, true));
		return product(41, -1, "Pobrana", false);
	}

	@Test
	public void downloadedXorBookShowsTitleAndFirstChapter() throws Exception {
		assertEquals("Pobrana & chroniona|Pierwszy rozdział.", texts(open(downloadedXorBook())));
	}

	@Test
	public void downloadedXorBookOpensFromTheDownloadedNotification() throws Exception {
		DownloadNotification.getInstance().showNotification(downloadedXorBook(), true, 100);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under id 41 holds a pending intent, and its saved intent is what
		// a tap would start.
		Intent intent = shadowOf(shadowOf(nm).getNotification(41).contentIntent).getSavedIntent();
		assertEquals("Pobrana & chroniona|Pierwszy rozdział.", texts(show(intent)));
	}

	@Test
	public void bundledSampleBookOpensFromUserFolder() throws Exception {
		new File(CompilationOwner.getUserFolder()).mkdirs();
		PublicationGenerator.getMe(RuntimeEnvironment.getApplication()).UnPack(new Publication(
				R.raw.epubmezczyzniktorzynienawidzakobiet, R.raw.epubimgmezczyzniktorzynienawidzakobiet, SAMPLE), false);
		String shown = texts(open(product(LocalLIBManager.generateLoclID(SAMPLE + ".epub"), -1, SAMPLE + ".epub", true)));
		assertTrue(shown, shown.startsWith("Mężczyźni, którzy nienawidzą kobiet|Rozdział 1"));
	}

	@Test
	public void bundledSampleBookIsUnpackedAgainAfterAFailedCopy() throws Exception {
		// With the user folder missing, the first UnPack returns false; once the folder exists a
		// second call must succeed and copy the file.
		delete(new File(CompilationOwner.getUserFolder()));
		Publication sample = new Publication(R.raw.epubmezczyzniktorzynienawidzakobiet,
				R.raw.epubimgmezczyzniktorzynienawidzakobiet, SAMPLE);
		PublicationGenerator generator = PublicationGenerator.getMe(RuntimeEnvironment.getApplication());
		assertFalse(generator.UnPack(sample, false));
		new File(CompilationOwner.getUserFolder()).mkdirs();
		assertTrue(generator.UnPack(sample, false));
		assertTrue(new File(CompilationOwner.getUserFolder(), SAMPLE + ".epub").exists());
	}

	@Test
	public void textOptionsSetFontSizeNightModeAndBrightness() throws Exception {
		// Starts from 18 so that btn_zoom5 below can be checked to set 22.
		ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(18);
		FBReader reader = openOwnBook();
		showTextOptions(reader);
		View panel = root(reader).getChildAt(1);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Jasność: 50%", ((TextView) panel.findViewById(R.id.screen_brith_text)).getText().toString());

		panel.findViewById(R.id.btn_zoom5).performClick();
		assertEquals(22, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
		// The text view reports pixels, so 22 sp is compared after scaling by scaledDensity.
		assertEquals(22 * reader.getResources().getDisplayMetrics().scaledDensity, text(reader).getTextSize(), 0.01);

		panel.findViewById(R.id.btn_mode_night).performClick();
		assertEquals(Color.BLACK, ((ColorDrawable) root(reader).getBackground()).getColor());

		SeekBar bar = (SeekBar) panel.findViewById(R.id.screen_brith_bar);
		// Calls the listener as a user drag would; progress 80 becomes window brightness 0.8.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 80, true);
		assertEquals(0.8f, reader.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void fontSizeOutsideTheFiveStepsRecentresThemWithinLimits() throws Exception {
		// 31 lies outside the five steps, so the panel recentres them with the lowest, stored as
		// minRange, at 24; btn_zoom1 then sets that lowest size.
		ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(31);
		FBReader reader = openOwnBook();
		showTextOptions(reader);
		assertEquals(24, PreferenceManager.getDefaultSharedPreferences(reader).getInt("minRange", 0));
		reader.findViewById(R.id.btn_zoom1).performClick();
		assertEquals(24, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
	}
}
