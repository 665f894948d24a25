/*
 * A GridView that paints repeating shelf bitmaps behind its items. getShelveLay builds a shelf
 * strip of a given width from a left cap, tiled center pieces, a cropped center piece that fills
 * the gap, and a right cap. dispatchDraw rebuilds that strip only when the view width changes,
 * draws it in rows spaced GRID_HEIGHT apart from the first child's top, and then draws the
 * children over it. columnCount is recomputed on each draw.
 */
package pl.lorriren.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.covers.ImageDownloader;

/**
 * Binding class for shelves gridview
 */
public class ShelvesGridView extends GridView {
	/**
	 * Stays -1 until the first draw.
	 */
	private int columnCount = -1;
	/**
	 * Starting at -1 forces the strip to be built on the first draw.
	 */
	private int lastWidth = -1;

	private static final int MARGIN = 0;

	public ShelvesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Bitmap mShelfBackground;

	/**
	 * When full is true the bitmap is GRID_HEIGHT tall, otherwise it is as tall as the center
	 * piece.
	 */
	public static Bitmap getShelveLay(int width, boolean full) {

		int shelfHeight = ImageDownloader.GRID_HEIGHT;

		Bitmap bLeft = BitmapFactory.decodeResource(ZLAndroidApplication
				.Instance().getResources(), R.drawable.bookstore_left);
		Bitmap bRight = BitmapFactory.decodeResource(ZLAndroidApplication
				.Instance().getResources(), R.drawable.bookstore_right);
		Bitmap bCenter = BitmapFactory.decodeResource(ZLAndroidApplication
				.Instance().getResources(), R.drawable.bookstore_center);

		Bitmap bitmap = Bitmap.createBitmap(width, full ? shelfHeight : bCenter
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas plotno = new Canvas(bitmap);
		plotno.drawBitmap(bLeft, MARGIN, 0, null);

		plotno.drawBitmap(bRight, (MARGIN + width) - bRight.getWidth(), 0, null);

		int x = 0;
		for (x = MARGIN + bLeft.getWidth(); x + bCenter.getWidth() <= (MARGIN - bRight.getWidth())
				+ width; x += bCenter.getWidth()) {
			plotno.drawBitmap(bCenter, x, 0, null);
		}

		x = x - MARGIN;
		// With width 100, caps 10 wide and a center 30 wide, tiles land at 10 and 40, and the loop
		// stops with x at 70. needed_width is then 20, so 20 px of center fill 70 to 90.
		int needed_width = (width - MARGIN - x) - bRight.getWidth();

		plotno
				.drawBitmap(bCenter, new Rect(0, 0, needed_width, bCenter
						.getHeight()),
						new Rect(x, 0, x + needed_width, bCenter.getHeight()),
						null);

		return bitmap;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int top;
		if (getChildCount() > 0) {
			// Anchoring to the first child's top makes the shelves move with scrolled content.
			top = getChildAt(0).getTop() + ImageDownloader.GRID_HEIGHT;
		} else
			top = ImageDownloader.GRID_HEIGHT;
		int columnWidth = ImageDownloader.MAX_WIDTH;
		int dividerHeight = ImageDownloader.GRID_HEIGHT;

		int w = getWidth(), h = getHeight();

		// Integer division, so a width of 500 with MAX_WIDTH 120 gives 4.
		columnCount = w / columnWidth;

		if (lastWidth != w) {
			mShelfBackground = getShelveLay(w, true);
		}

		lastWidth = w;

		if (mShelfBackground != null) {
			// Rows start GRID_BOOTOM above the anchor and repeat until they pass the view height.
			for (int y = top - ImageDownloader.GRID_BOOTOM; y < h; y += dividerHeight) {
				canvas.drawBitmap(mShelfBackground, 0, y, null);
			}
		}
		super.dispatchDraw(canvas);
	}

	public int getColumnCount() {
		return columnCount;
	}
}
