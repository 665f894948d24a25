package pl.lorriren.covers;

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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.lorriren.activities.PDF2ActivityTest;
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
		assertNull(p.getSmallBitmap());
		long end = System.currentTimeMillis() + 15000;
		Bitmap cover;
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
		Files.write(f.toPath(), "not a pdf".getBytes());
		Product p = PDF2ActivityTest.userProduct("broken.pdf");
		List<Throwable> died = new Vector<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try {
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			assertNull(p.getSmallBitmap());
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t)) t.join(10000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertTrue(died.toString(), died.isEmpty());
	}
}
