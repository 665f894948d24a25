/*
 * Tests how covers are made for books in the user's folder. A user PDF is checked to show its
 * first page within the list width. A broken PDF must keep the placeholder without any thread
 * dying. A bitmap already at list size must survive scaling. After the cache is cleared, a product
 * must be able to render again. The files and products come from PDF2ActivityTest helpers, whose
 * release runs after each test.
 */
package pl.lorriren.covers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import pl.lorriren.activities.PDF2ActivityTest;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.CompilationOwner;

@RunWith(RobolectricTestRunner.class)
public class PdfCoverTest {
	@After
	public void tearDown() {
		PDF2ActivityTest.release();
	}

	@Test
	public void userPdfCoverIsItsFirstPage() throws Exception {
		PDF2ActivityTest.userPdf("cover.pdf", 2);
		Product p = PDF2ActivityTest.userProduct("cover.pdf");
		// The first request returns null. The loop below polls for the cover and idles the main
		// looper so that results posted to it are delivered.
		assertNull(p.getSmallBitmap());
		long end = System.currentTimeMillis() + 15000;
		Bitmap cover;
		// It waits until a bitmap exists and its centre pixel reads 0, failing once 15 seconds
		// have passed.
		while ((cover = p.getSmallBitmap()) == null || PDF2ActivityTest.colour(cover, cover.getWidth() / 2, cover.getHeight() / 2) != 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cover.getWidth() <= ImageDownloader.MAX_WIDTH);
	}

	@Test
	public void brokenUserPdfKeepsThePlaceholderAndNoThreadDies() throws Exception {
		File f = new File(CompilationOwner.getUserFolder(), "broken.pdf");
		f.getParentFile().mkdirs();
		// These bytes are not a PDF, so rendering them has to fail.
		Files.write(f.toPath(), "not a pdf".getBytes());
		Product p = PDF2ActivityTest.userProduct("broken.pdf");
		List<Throwable> died = new Vector<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// This handler records any exception that reaches the top of any thread during the
		// request. The old handler is restored in the finally block.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try {
			// Threads are snapshotted before the request, so each thread it starts can be joined
			// for up to 10 seconds before the check.
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			assertNull(p.getSmallBitmap());
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t)) t.join(10000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertTrue(died.toString(), died.isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCoverAlreadyOfTheListSizeIsNotRecycled() {
		ImageDownloader d = ImageDownloader.getInstance();
		int w = ImageDownloader.MAX_WIDTH, h = ImageDownloader.MAX_HEIGHT;
		// immutable, as a decoded cover is
		Bitmap decoded = Bitmap.createBitmap(new int[w * h], w, h, Bitmap.Config.ARGB_8888);
		assertFalse(d.scaleCover(decoded, false).isRecycled());
	}

	@Test
	public void aCoverStoredMeanwhileLeavesTheProductFreeToRenderAgain() throws Exception {
		// The cover is stored ahead of time at the list thumbnail path: the user folder, then
		// /.thumb/list/, then the MD5 of the file name.
		File thumb = new File(CompilationOwner.getUserFolder() + "/.thumb/list/" + DownloadManager.MD5("twice.pdf"));
		thumb.getParentFile().mkdirs();
		Files.copy(new File("stubs/standin/data/c101.png").toPath(), thumb.toPath());
		// the same book as two objects, as two lists of the screen hold it
		Product a = PDF2ActivityTest.userProduct("twice.pdf"), b = PDF2ActivityTest.userProduct("twice.pdf");
		ProduktListAdapter list = new ProduktListAdapter(ProduktListAdapter.VIEW_TYPE_LIST, null);
		CoverGenerator g = CoverGenerator.getInstance();
		// Both objects ask for the same book, so the second request meets whatever state the first
		// one left.
		g.GenerateCover(a, 1, false, false, 100, list);
		g.GenerateCover(b, 1, false, false, 100, list);
		CountDownLatch done = new CountDownLatch(1);
		((Executor) ReflectionHelpers.getField(g, "executor")).execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		g.clearCache();
		long end = System.currentTimeMillis() + 3000;
		// After clearCache the product must leave the placeholder within 3 seconds. This shows
		// that the earlier requests did not leave it marked as still rendering.
		while (g.GenerateCover(b, 1, false, false, 100, list).isZaslepka()) {
			assertTrue("never rendered again", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
