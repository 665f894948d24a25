package pl.lorriren.covers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.lorriren.activities.PDF2ActivityTest;
import pl.lorriren.prod.Product;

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
}
