/*
 * Robolectric tests for the PDF2Activity reader and for its PageBuffer used on its own. Each
 * reader test writes a PDF with PDFBox into the user folder, opens it through OpenBookAction or a
 * view intent, then idles the main looper and draws frames until the pager shows the page's
 * bitmap. Touch and key helpers drive the reader, and private fields read by reflection tell when
 * scrolling, zooming or rendering has settled. tearDown destroys any activity the test built and
 * calls release, so the next test starts without the app's singletons or files. userPdf,
 * userProduct, release and colour are public static so other test classes can use them.
 */
package pl.lorriren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.reader.Book;
import pl.lorriren.SingleTonReleaser;
import pl.lorriren.actions.OpenBookAction;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.pdf.PDF;
import pl.lorriren.pdf.Recent;
import pl.lorriren.pdf2.LinearLayoutIndex;
import pl.lorriren.pdf2.PageBuffer;
import pl.lorriren.pdf2.PageCanvas;
import pl.lorriren.pdf2.RectB;
import pl.lorriren.prod.Product;
import pl.lorriren.prod.ProductManager;
import pl.lorriren.protection.xor.XorFileOutputStream;
import pl.lorriren.runonce.ClearPDF_DB;
import pl.lorriren.runonce.OnceActionRunner;
import pl.lorriren.sapi.LocalLIBManager;
import pl.lorriren.structs.CompilationOwner;

@RunWith(RobolectricTestRunner.class)
public class PDF2ActivityTest {
	/** Page colours of the test PDF: red, green, blue, each filling its whole page. */
	static final float[][] COLOURS = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

	/**
	 * The activity under test, set by show or directly by a test; frame draws its window only
	 * while it is set, and tearDown takes it down.
	 */
	private ActivityController<PDF2Activity> controller;

	@After
	public void tearDown() {
		// Tests that already destroyed an earlier activity replaced controller with the last one
		// they opened, so only that one is taken down here.
		if (controller != null) controller.pause().stop().destroy();
		release();
	}

	/** Drops the app's singletons and its folders on the card, which outlive a test. */
	public static void release() {
		// Tasks still queued on the main looper run before the singletons they may use are
		// dropped.
		idle();
		SingleTonReleaser.ReleaseAll();
		ProductManager.getInstance().ReleaseResources();
		LocalLIBManager.getInstance().ReleaseResources();
		// Deletes the parent of the user folder and everything under it, not just the user folder.
		delete(new File(CompilationOwner.getUserFolder()).getParentFile());
	}

	/**
	 * Deletes depth first, children before their folder, because File.delete fails on a non-empty
	 * directory; listFiles gives null for a plain or missing file, which ends the recursion.
	 */
	static void delete(File f) {
		File[] inner = f.listFiles();
		for (int i = 0; inner != null && i < inner.length; i++) delete(inner[i]);
		f.delete();
	}

	/** Writes a PDF of 300x400 pt pages, coloured in turn, to the user's folder. */
	public static File userPdf(String name, int pages) throws Exception {
		File f = new File(CompilationOwner.getUserFolder(), name);
		f.getParentFile().mkdirs();
		try (PDDocument d = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage p = new PDPage(new PDRectangle(300, 400));
				d.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
					// Page i takes COLOURS[i % 3], so pages 0, 1, 2, 3 are red, green, blue, red;
					// waitPage relies on this.
					cs.setNonStrokingColor(COLOURS[i % 3][0], COLOURS[i % 3][1], COLOURS[i % 3][2]);
					cs.addRect(0, 0, 300, 400);
					cs.fill();
				}
			}
			d.save(f);
		}
		return f;
	}

	/** The library's product for an imported file, as LocalLIBManager lists it. */
	public static Product userProduct(String name) {
		// Only the local id from generateLoclID(name) and the file name are filled in; the other
		// fields are empty strings or zeros.
		Product p = new Product(LocalLIBManager.generateLoclID(name), -1, "", 0, 0, 1, 0f, 0, "", "", "", 0,
				"", name, "", "", "", "", 0, 0, 0, 0);
		p.setUserFile(true);
		p.setFileStatus(2);
		return p;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper, drawing a frame as a device does, until done. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			frame();
		}
	}

	void frame() {
		// Runs tasks due within the next 50 ms of looper time, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		if (controller != null) {
			View decor = controller.get().getWindow().getDecorView();
			// Draws the decor view into a throwaway bitmap so views that render in onDraw do so;
			// Bitmap.createBitmap rejects a zero width or height, so the window must already be
			// laid out.
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Opens the product the way the library does and waits for its page to show. */
	PDF2Activity open(Product p) throws Exception {
		// A bare Activity starts the reader; the intent it recorded must target PDF2Activity
		// before it is launched.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new OpenBookAction(p, true, false, true).run(library);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(PDF2Activity.class.getName(), intent.getComponent().getClassName());
		return show(intent);
	}

	PDF2Activity show(Intent intent) throws Exception {
		// The reader builds its page buffer in a task posted from onCreate while its loader
		// thread is already reading the file: the main looper is idled at once, as on a device.
		controller = Robolectric.buildActivity(PDF2Activity.class, intent).create();
		idle();
		// The rest of the lifecycle up to a focused window, as the reader sees it on a device.
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		final PDF2Activity a = controller.get();
		waitFor(() -> shown(a) != null);
		return a;
	}

	/** The bitmap of the page the pager shows, or null while it is loading. */
	static Bitmap shown(PDF2Activity a) {
		// ViewPager also keeps neighbouring pages as children, so the child whose index equals the
		// current item is the one on screen; it counts only once its first child is a PageCanvas.
		ViewPager pager = a.findViewById(R.id.Slider);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View c = pager.getChildAt(i);
			if (c instanceof LinearLayoutIndex && ((LinearLayoutIndex) c).getIndex() == pager.getCurrentItem()
					&& ((LinearLayoutIndex) c).getChildAt(0) instanceof PageCanvas) {
				PageCanvas pc = (PageCanvas) ((LinearLayoutIndex) c).getChildAt(0);
				// Assumes the PageCanvas image holds a BitmapDrawable.
				return ((BitmapDrawable) pc.getImage().getDrawable()).getBitmap();
			}
		}
		return null;
	}

	static int page(PDF2Activity a) {
		return ((ViewPager) a.findViewById(R.id.Slider)).getCurrentItem();
	}

	/** Waits until the pager has stopped on the page and shows it in its colour. */
	void waitPage(PDF2Activity a, int page) throws InterruptedException {
		// sliderState is read by reflection so a page still scrolling into place does not count;
		// the pixel at (10, 10) must match COLOURS for the page, for example page 4 must be green,
		// index 4 % 3 = 1.
		waitFor(() -> page(a) == page && (int) ReflectionHelpers.getField(a, "sliderState") == ViewPager.SCROLL_STATE_IDLE
				&& shown(a) != null && colour(shown(a), 10, 10) == page % 3);
	}

	/** Index in COLOURS of the pixel's colour, or -1. */
	public static int colour(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		int[] rgb = { Color.red(c), Color.green(c), Color.blue(c) };
		for (int i = 0; i < 3; i++) {
			// A channel wins when it is above 200 and the other two, taken cyclically, are below
			// 60: (255, 0, 0) gives 0, while white (255, 255, 255) or a mid grey gives -1.
			if (rgb[i] > 200 && rgb[(i + 1) % 3] < 60 && rgb[(i + 2) % 3] < 60) return i;
		}
		return -1;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; the event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		// Lets the handlers that the tap posted run before the caller checks anything.
		idle();
	}

	/**
	 * Double taps the middle, then lets the zoom thread step the reader's matrix to its end before the
	 * main looper runs the steps it posted: these copy that matrix, and Robolectric's legacy Matrix
	 * throws ConcurrentModificationException when copied while another thread changes it.
	 */
	static void doubleTap(PDF2Activity a, View v) throws InterruptedException {
		boolean zoomed = a.isZoomActice();
		tap(v, v.getWidth() / 2, v.getHeight() / 2);
		// Advances the looper clock 100 ms between the first tap and the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The second tap is not followed by idle, so the zoom steps it posts stay queued until the
		// zoom flag has flipped.
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2, v.getHeight() / 2);
		// Waits in real time, not looper time, until isZoomActice differs from its value before
		// the taps.
		for (long end = System.currentTimeMillis() + 15000; a.isZoomActice() == zoomed; Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	@Test
	public void downloadedShopPdfOpensThroughItsXorStreamWithTitleAndAuthor() throws Exception {
		// As DownloadManager leaves a shop PDF: XOR-protected under the e-book folder, listed in its ini.
		File book = new File(CompilationOwner.getEBookFolder() + "/" + DownloadManager.MD5(101) + "/" + DownloadManager.MD5("1010"));
		book.getParentFile().mkdirs();
		// The file is written through an XOR stream with the key for product 101, so the reader
		// must undo it to render anything.
		try (OutputStream out = new XorFileOutputStream(book, Product.getXorKey(101))) {
			out.write(Files.readAllBytes(new File("stubs/standin/data/ogrod.pdf").toPath()));
		}
		// Registers the book with DownloadManager so OpenBookAction can find its path.
		DownloadManager.getInastnce().SerializeElement(new Book("Ogród nad rzeką", book.getAbsolutePath(), 101, 1, false, true));
		Product p = new Product(101, -1, "", 0, 0, 1, 19.9f, 4, "", "", "pl", 0, "Halina Zielna", "Ogród nad rzeką",
				"", "", "", "", 0, 0, 0, 0);
		p.setFileStatus(2);
		PDF2Activity a = open(p);
		assertEquals("Ogród nad rzeką", ((TextView) a.findViewById(R.id.sp_book_title)).getText().toString());
		assertEquals("Halina Zielna", ((TextView) a.findViewById(R.id.sp_book_auhtor)).getText().toString());
		Bitmap b = shown(a);
		// Height must be width * 595 / 420 in integer arithmetic, the point size of the sample
		// PDF's page.
		assertEquals(b.getWidth() * 595 / 420, b.getHeight());
		int dark = 0;
		// Counts pixels with red below 100 in the top fifth of the page; more than 50 shows the
		// title text was drawn.
		for (int y = 0; y < b.getHeight() / 5; y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.red(b.getPixel(x, y)) < 100) dark++;
		assertTrue("the title is drawn at the top", dark > 50);
		assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	@Test
	public void importedPdfOpensOnFirstPageWithItsName() throws Exception {
		File f = userPdf("import.pdf", 3);
		PDF2Activity a = open(userProduct("import.pdf"));
		waitPage(a, 0);
		Bitmap b = shown(a);
		// The page fills the screen width, and its height follows the 300 x 400 pt page: width * 4
		// / 3.
		assertEquals(a.getResources().getDisplayMetrics().widthPixels, b.getWidth());
		assertEquals(b.getWidth() * 4 / 3, b.getHeight());
		assertEquals("import.pdf", ((TextView) a.findViewById(R.id.sp_book_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.sp_book_auhtor).getVisibility());
		// Opening the file also puts its absolute path first in Recent.
		assertEquals(f.getAbsolutePath(), new Recent(a).get(0));
	}

	@Test
	public void bareFileUriOpensWithFileNameAsTitle() throws Exception {
		File f = userPdf("bare.pdf", 1);
		PDF2Activity a = show(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		waitPage(a, 0);
		assertEquals("bare.pdf", ((TextView) a.findViewById(R.id.sp_book_title)).getText().toString());
	}

	@Test
	public void brokenPdfShowsReadErrorAndCloses() throws Exception {
		File f = new File(CompilationOwner.getUserFolder(), "broken.pdf");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "not a pdf".getBytes());
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new OpenBookAction(userProduct("broken.pdf"), true, false, true).run(library);
		// setup runs the whole lifecycle at once; the unreadable file must make the activity
		// finish on its own.
		controller = Robolectric.buildActivity(PDF2Activity.class, shadowOf(library).getNextStartedActivity()).setup();
		waitFor(() -> controller.get().isFinishing());
		assertEquals(controller.get().getString(R.string.msg_pdf_read_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void marginsAndVolumeKeysTurnPages() throws Exception {
		userPdf("turn.pdf", 3);
		PDF2Activity a = open(userProduct("turn.pdf"));
		View pager = a.findViewById(R.id.Slider);
		int w = pager.getWidth();
		// A tap 5 px from the right edge goes to the next page; one 5 px from the left edge goes
		// back.
		tap(pager, w - 5, 100);
		waitPage(a, 1);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		waitPage(a, 2);
		// Volume down on the last page, page 2 of 0..2, leaves the pager where it is.
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, page(a));
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		waitPage(a, 1);
		tap(pager, 5, 100);
		waitPage(a, 0);
	}

	@Test
	public void navigationSliderJumpsToNextPage() throws Exception {
		userPdf("nav.pdf", 3);
		PDF2Activity a = open(userProduct("nav.pdf"));
		View pager = a.findViewById(R.id.Slider);
		tap(pager, pager.getWidth() / 2, pager.getHeight() / 2);
		waitFor(() -> a.findViewById(R.id.bottom_navigation).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_navigation).getVisibility());
		// Page 1 of 3 shows 33%, which is 100 / 3 truncated; page 2 later shows 66%, which is 200
		// / 3.
		assertEquals("Strona 1/3 (33%)", ((TextView) a.findViewById(R.id.book_position_text)).getText().toString());
		SeekBar slider = a.findViewById(R.id.book_position_slider);
		// Three pages give a slider maximum of 2, since progress counts pages from 0.
		assertEquals(2, slider.getMax());
		tap(slider, slider.getWidth() / 2, slider.getHeight() / 2);
		assertEquals(1, slider.getProgress());
		waitPage(a, 1);
		// Jumping with the slider hides the bottom navigation again.
		assertEquals(View.GONE, a.findViewById(R.id.bottom_navigation).getVisibility());
		assertEquals("Strona 2/3 (66%)", ((TextView) a.findViewById(R.id.book_position_text)).getText().toString());
	}

	@Test
	public void doubleTapZoomsInWithSharpTilesAndBack() throws Exception {
		userPdf("zoom.pdf", 1);
		PDF2Activity a = open(userProduct("zoom.pdf"));
		View pager = a.findViewById(R.id.Slider);
		// The reader's private PageBuffer is read by reflection to inspect the zoom and its tiles.
		PageBuffer buffer = ReflectionHelpers.getField(a, "buffer");
		doubleTap(a, pager);
		waitFor(() -> buffer.getDrawingRect() != null);
		assertTrue(a.isZoomActice());
		assertTrue(buffer.getLastZoom() > 3f);
		RectB tile = buffer.getDrawingRect()[0];
		// A zoomed tile's bitmap is exactly as wide as its rectangle, so tiles are drawn one to
		// one and not scaled.
		assertEquals((int) tile.getWidth(), tile.getFragment().getWidth());
		assertEquals(0, colour(tile.getFragment(), 5, 5));
		// The second double tap is sent only after the in_animation field clears.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(a, "in_animation"));
		doubleTap(a, pager);
		waitFor(() -> !a.isZoomActice() && !(Boolean) ReflectionHelpers.getField(a, "in_animation"));
		// Zooming out brings the buffer's last zoom back to exactly 1.
		assertEquals(1f, buffer.getLastZoom(), 0f);
	}

	@Test
	public void doubleTapZoomsAfterSliderJumpsForwardAndBack() throws Exception {
		userPdf("jump.pdf", 5);
		PDF2Activity a = open(userProduct("jump.pdf"));
		View pager = a.findViewById(R.id.Slider);
		SeekBar slider = a.findViewById(R.id.book_position_slider);
		for (int page : new int[] { 4, 2 }) {
			tap(pager, pager.getWidth() / 2, pager.getHeight() / 2);
			waitFor(() -> a.findViewById(R.id.bottom_navigation).getVisibility() == View.VISIBLE);
			// Maps a page to the slider's width over its maximum of 4 for five pages: page 4 lands
			// on the last pixel, page 2 in the middle.
			tap(slider, (slider.getWidth() - 1) * page / 4, slider.getHeight() / 2);
			waitPage(a, page);
		}
		doubleTap(a, pager);
		assertTrue(a.isZoomActice());
	}

	@Test
	public void menuKeyShowsBrightnessWhichIsSavedAndApplied() throws Exception {
		userPdf("light.pdf", 1);
		PDF2Activity a = open(userProduct("light.pdf"));
		// With no saved value the window brightness is 0.5, which the text shows as 50%.
		assertEquals(0.5f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_text_options).getVisibility());
		assertEquals("Jasność ekranu: 50%", ((TextView) a.findViewById(R.id.screen_brith_text)).getText().toString());
		SeekBar bar = a.findViewById(R.id.screen_brith_bar);
		// Tapping the bar's left end stores 1, not 0, and the window keeps 0.5 until the right end
		// stores 100 and sets it to 1.
		tap(bar, 0, bar.getHeight() / 2);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("brightnesPDF", 50));
		assertEquals("Jasność ekranu: 1%", ((TextView) a.findViewById(R.id.screen_brith_text)).getText().toString());
		assertEquals(0.5f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		tap(bar, bar.getWidth() - 1, bar.getHeight() / 2);
		assertEquals(100, PreferenceManager.getDefaultSharedPreferences(a).getInt("brightnesPDF", 50));
		assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, a.findViewById(R.id.bottom_text_options).getVisibility());
	}

	@Test
	public void lastPageIsRememberedPerFileUntilTheDbIsCleared() throws Exception {
		userPdf("last.pdf", 3);
		userPdf("other.pdf", 3);
		PDF2Activity a = open(userProduct("last.pdf"));
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		waitPage(a, 2);
		// Back, then destroy, before reopening, so the page reached is saved for last.pdf alone.
		key(a, KeyEvent.KEYCODE_BACK);
		controller.pause().stop().destroy();
		waitPage(open(userProduct("last.pdf")), 2);
		controller.pause().stop().destroy();
		waitPage(open(userProduct("other.pdf")), 0);
		controller.pause().stop().destroy();
		// ClearPDF_DB run through OnceActionRunner wipes the saved pages, so last.pdf opens on
		// page 0 again.
		OnceActionRunner runner = new OnceActionRunner();
		runner.AddAction(new ClearPDF_DB());
		runner.RunAllActions();
		waitPage(open(userProduct("last.pdf")), 0);
	}

	/** Gives the user's folder's files to content:// readers, each once the test lets it. */
	public static class HeldProvider extends ContentProvider {
		/**
		 * Must be set before the reader asks for a file: openFile blocks on it, keeping the
		 * reader's load pending until the test counts it down.
		 */
		static CountDownLatch held;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				held.await();
				return ParcelFileDescriptor.open(new File(CompilationOwner.getUserFolder(), uri.getLastPathSegment()),
						ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				// The checked exceptions from await and open are rethrown unchecked, since
				// openFile declares none.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * The remaining members are abstract in ContentProvider and serve no query in these tests.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void turningWhileAContentUriLoadsStillShowsIt() throws Exception {
		userPdf("late.pdf", 1);
		// Registers the provider under the authority "held", which the content URI below names.
		Robolectric.setupContentProvider(HeldProvider.class, "held");
		HeldProvider.held = new CountDownLatch(1);
		controller = Robolectric.buildActivity(PDF2Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://held/late.pdf"))).setup();
		PDF2Activity a = controller.get();
		Configuration turned = new Configuration(a.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The orientation changes while the file is still held, before the reader has any data.
		controller.configurationChange(turned);
		HeldProvider.held.countDown();
		waitFor(() -> shown(a) != null || a.isFinishing());
		assertFalse(a.isFinishing());
		assertEquals("late.pdf", ((TextView) a.findViewById(R.id.sp_book_title)).getText().toString());
	}

	@Test
	public void homeButtonOutsideNormalModeOpensLibraryAndCloses() throws Exception {
		userPdf("home.pdf", 1);
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		// The last OpenBookAction argument is false here, unlike in the other tests.
		new OpenBookAction(userProduct("home.pdf"), true, false, false).run(library);
		PDF2Activity a = show(shadowOf(library).getNextStartedActivity());
		a.findViewById(R.id.button_home).performClick();
		// The home button starts LibraryActivity and finishes the reader.
		assertEquals(LibraryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void bufferReopenedWithShorterPdfTakesDisplayChange() throws Exception {
		// The test has no assertion: it passes when reopening with a one-page file after page 2
		// was ready, and then changing the display, throws nothing.
		PageBuffer buffer = new PageBuffer(8, 480, 640, Configuration.ORIENTATION_PORTRAIT);
		buffer.OpenFile(new PDF(userPdf("long.pdf", 3), 2));
		buffer.GoTo(2);
		waitFor(() -> buffer.isPageReady(2) && buffer.getPageInfo(1).isAvailable(Configuration.ORIENTATION_PORTRAIT));
		buffer.OpenFile(new PDF(userPdf("short.pdf", 1), 2));
		buffer.setDisplay(640, 480, Configuration.ORIENTATION_LANDSCAPE);
	}

	@Test
	public void sameZoomOnTheNextPageRendersThatPage() throws Exception {
		PageBuffer buffer = new PageBuffer(9, 480, 640, Configuration.ORIENTATION_PORTRAIT);
		buffer.OpenFile(new PDF(userPdf("zoom2.pdf", 2), 2));
		buffer.GoTo(0);
		// Page 1 is skipped by a later GoTo while the first one still holds it in its working set.
		Set<?> working = ReflectionHelpers.getField(buffer, "working");
		waitFor(() -> buffer.isPageReady(0) && buffer.getPageInfo(1).isAvailable(Configuration.ORIENTATION_PORTRAIT)
				&& working.isEmpty());
		// Zooming page 0, then page 1 at the same 2x, must still render page 1: its tile is
		// expected green, not page 0's red.
		buffer.startZoom(0, 2f);
		buffer.GoTo(1);
		waitFor(() -> buffer.isPageReady(1));
		buffer.startZoom(1, 2f);
		buffer.LoadZoomPage(new RectF(0, 0, 100, 100));
		waitFor(() -> buffer.getDrawingRect() != null);
		assertEquals(1, colour(buffer.getDrawingRect()[0].getFragment(), 5, 5));
	}
}
