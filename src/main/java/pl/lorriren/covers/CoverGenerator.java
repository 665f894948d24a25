/*
 * Renders product covers for list and grid views by layering a product's cover image, or a
 * placeholder, with a shadow, side strip, gloss, multi-part and new-release overlays, then
 * optional grayscale and fading, and caches the results. The singleton builds its placeholders in
 * the constructor. The public GenerateCover returns a cached cover, renders one synchronously, or,
 * when given an adapter, returns a pre-rendered placeholder at once while a single background
 * executor renders the real cover, stores it and notifies the adapter. The cache is an
 * access-ordered map keyed by the MD5 of the product id; its byte estimate is kept in size and
 * trimmed against limit.
 */
package pl.lorriren.covers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.activities.adapters.ProduktListAdapter;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.structs.TypeFile;

public class CoverGenerator implements StaticResourceReleaser {

	private static CoverGenerator me = null;
	private  Bitmap zaslepkaCD;
	private  Bitmap zaslepkaBook;

	private Bitmap zaslepkaCDBig;

	private Bitmap zaslepkaBookBig;

	private Bitmap zaslepkaReadyGridBook;

	private Bitmap zaslepkaReadyListBook;

	private Bitmap zaslepkaReadyGridAudio;

	private Bitmap zaslepkaReadyListAudio;

	private Bitmap zaslepkaReadyGridBook_50;

	private Bitmap zaslepkaReadyListBook_50;

	private Bitmap zaslepkaReadyGridAudio_50;

	private Bitmap zaslepkaReadyListAudio_50;

	/**
	 * ARGB_4444 stores 2 bytes per pixel against 4 for ARGB_8888, so cached covers take half the
	 * memory per pixel of the placeholders rendered with BConfigZaslepka.
	 */
	private final Bitmap.Config BConfigCover = Bitmap.Config.ARGB_4444;// covers - ARGB_4444
	private final Bitmap.Config BConfigZaslepka = Bitmap.Config.ARGB_8888;// zaslepki -
																			// ARGB_8888

	private Map<String, BitmapExtraInfo> readyCovers;

	/**
	 * Running estimate of the bytes held by readyCovers. putInToCache and checkSize raise and
	 * lower it, and clear resets it.
	 */
	private long size = 0;

	/**
	 * Byte budget for the cache; the constructor replaces this default with an eighth of the heap
	 * limit.
	 */
	private long limit = 1000000;

	/**
	 * Products with a background render queued, as judged by Product's equals and hashCode, so
	 * repeated requests queue at most one job per product.
	 */
	private Set<Product> waiting;

	private Executor executor;

	/**
	 * Overlay bitmaps are decoded once from resources. As field initializers they are ready before
	 * the constructor body runs the placeholder builders, which render through GenerateCover and
	 * draw them.
	 */
	private final Bitmap cienPolka = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.cien_okladka_polka);

	private final Bitmap cienLista = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.cien_ksiazka);

	private final Bitmap bokKsiazka = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.bok_ksiazki);

	private final Bitmap bokCD = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.bok_cd);

	private final Bitmap shineKsiazka = BitmapFactory.decodeResource(ZLAndroidApplication
			.Instance().getResources(), R.drawable.shine_ksiazka);

	private final Bitmap shineCD = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.shine_cd);

	private final Bitmap icoCD = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.ico_cd);

	private final Bitmap noweWydanie = BitmapFactory.decodeResource(ZLAndroidApplication
			.Instance().getResources(), R.drawable.zakladka);

	private final Bitmap noweWydanieMulti = BitmapFactory.decodeResource(ZLAndroidApplication
			.Instance().getResources(), R.drawable.nowe_wydanie);

	private final Bitmap multi = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
			.getResources(), R.drawable.bok_gazeta);

	/**
	 * Creates the generator on first use; after ReleaseResources resets me, the next call builds a
	 * fresh instance with new placeholders and an empty cache.
	 */
	public static CoverGenerator getInstance() {
		if (me == null)
			me = new CoverGenerator();
		return me;
	}

	private CoverGenerator() {
		preparateZaslepka();
		preparateZaslepkaBig();
		// The third argument true makes the LinkedHashMap iterate from least to most recently
		// accessed, so checkSize evicts the covers not read for longest. The wrapper locks single
		// calls, but iterating needs the explicit lock on the map taken in checkSize.
		readyCovers = Collections.synchronizedMap(new LinkedHashMap<String, BitmapExtraInfo>(10, 1.5f,
				true));

		waiting = Collections.synchronizedSet(new HashSet<Product>());

		// For example, a 64 MB heap limit gives an 8 MB budget.
		limit = (Runtime.getRuntime().maxMemory() / 8);

		// One worker thread, so queued cover renders run one at a time in submission order.
		executor = Executors.newSingleThreadExecutor();

		me = this;
	}

	private void checkSize() {
		synchronized (readyCovers) {
			if (size > limit) {
				// Removes entries from the least recently used end until the estimate fits. For
				// example, with limit 8 MB and size 8.3 MB, removing a 200 KB cover and then a 150
				// KB cover leaves 7.95 MB and stops.
				Iterator<Map.Entry<String, BitmapExtraInfo>> iter = readyCovers.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, BitmapExtraInfo> entry = iter.next();
					size -= getSizeInBytes(entry.getValue().getBitmap());
					iter.remove();
					if (size <= limit)
						break;
				}
			}
		}
	}

	/**
	 * Re-renders a product's small cover off the calling thread with the new-release ribbon
	 * allowed, full opacity and no gray. It replaces the cache entry and asks ImageDownloader to
	 * refresh lists showing that id; the daemon flag keeps the thread from holding the process
	 * open.
	 */
	public void RefreshInCache(final Product p, final int viewMode) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				BitmapExtraInfo bei = GenerateCover(p, viewMode, true, false, false, 100);
				// putInToCache rejects placeholder results, so a product without a cover image
				// leaves the cache unchanged.
				putInToCache(p.getId(), bei);
				ImageDownloader.getInstance().NotifyList(p.getId());
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Empties the map and resets the byte estimate together, so size stays consistent with the
	 * contents.
	 */
	private synchronized void clear() {
		try {
			readyCovers.clear();
			size = 0;
		} catch (java.lang.NullPointerException ex) {
			if (LuncherActivity.DEBUG_MODE)
				ex.printStackTrace();
		}
	}

	/**
	 * Estimates the size of a Bitmap in bytes.
	 * 
	 * @param Bitmap
	 *            bitmap [may be null, gives 0]
	 * @return long
	 */
	long getSizeInBytes(Bitmap bitmap) {
		// Row stride times height. For example, a 100x150 ARGB_4444 bitmap typically has 200 row
		// bytes, giving 200 * 150 = 30000. A null bitmap counts as 0, so it never changes size.
		return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
	}

	private BitmapExtraInfo findInCahce(BitmapExtraInfo bei) {
		BitmapExtraInfo bmp = null;
		try {
			// An entry under the MD5 key is returned only if it equals the request by
			// BitmapExtraInfo.equals; otherwise the lookup is a miss and the caller renders anew.
			// The get also marks the entry as recently used, and any exception gives null.
			if (readyCovers.containsKey(DownloadManager.MD5(bei.getId()))) {
				bmp = readyCovers.get(DownloadManager.MD5(bei.getId()));
				if (!bei.equals(bmp))
					bmp = null;
			}
		} catch (Exception ex) {
			if (LuncherActivity.DEBUG_MODE)
				ex.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	private synchronized boolean putInToCache(int id, BitmapExtraInfo bitmap) {
		boolean result = false;
		try {
			// Placeholders and ids of 0 or less are never stored. When the key already exists, the
			// old bitmap's bytes are subtracted first, so replacing an entry is not counted twice.
			if (!bitmap.isZaslepka() && bitmap.getId() > 0) {
				if (readyCovers.containsKey(DownloadManager.MD5(id)))
					size -= getSizeInBytes(readyCovers.get(DownloadManager.MD5(id)).getBitmap());
				readyCovers.put(DownloadManager.MD5(id), bitmap);
				size += getSizeInBytes(bitmap.getBitmap());
				// Trims after each insert. Because the new entry is the most recently used, it is
				// removed only after every older entry is gone.
				checkSize();
				result = true;
			}
		} catch (Exception ex) {
			if (LuncherActivity.DEBUG_MODE)
				ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Builds the large placeholders from one resource image. zaslepkaCDBig is that image scaled to
	 * a MAX_BIG_WIDTH square. zaslepkaBookBig is a MAX_BIG_WIDTH by MAX_BIG_HEIGHT canvas filled
	 * with the image's top-left pixel colour, with the square centred vertically.
	 */
	private void preparateZaslepkaBig() {
		zaslepkaBookBig = Bitmap.createBitmap(ImageDownloader.MAX_BIG_WIDTH,
				ImageDownloader.MAX_BIG_HEIGHT, BConfigZaslepka);
		Bitmap zaslepka = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
				.getResources(), R.drawable.zaslepka);
		zaslepkaCDBig = Bitmap.createScaledBitmap(zaslepka, ImageDownloader.MAX_BIG_WIDTH,
				ImageDownloader.MAX_BIG_WIDTH, true);

		Canvas canvas = new Canvas(zaslepkaBookBig);
		int color = zaslepka.getPixel(0, 0);
		canvas.drawColor(color);
		// step is the top offset that centres the square; for example, a 100x150 canvas gives (150
		// - 100) / 2 = 25, so the square covers rows 25 to 125.
		int step = (zaslepkaBookBig.getHeight() - zaslepkaBookBig.getWidth()) / 2;
		canvas.drawBitmap(zaslepkaCDBig, new Rect(0, 0, zaslepkaCDBig.getWidth(), zaslepkaCDBig
				.getHeight()), new Rect(0, step, zaslepkaBookBig.getWidth(),
				zaslepkaBookBig.getWidth() + step), null);
	}

	/**
	 * Builds the same layout at MAX_WIDTH by MAX_HEIGHT, then pre-renders eight finished
	 * placeholders (book or audio, grid or list, opacity 100 or 50). GenerateCover hands these out
	 * while real covers render.
	 */
	private void preparateZaslepka() {
		zaslepkaBook = Bitmap.createBitmap(ImageDownloader.MAX_WIDTH, ImageDownloader.MAX_HEIGHT,
				BConfigZaslepka);
		Bitmap zaslepka = BitmapFactory.decodeResource(ZLAndroidApplication.Instance()
				.getResources(), R.drawable.zaslepka);
		zaslepkaCD = Bitmap.createScaledBitmap(zaslepka, ImageDownloader.MAX_WIDTH,
				ImageDownloader.MAX_WIDTH, true);

		Canvas canvas = new Canvas(zaslepkaBook);
		int color = zaslepka.getPixel(0, 0);
		canvas.drawColor(color);
		int step = (zaslepkaBook.getHeight() - zaslepkaBook.getWidth()) / 2;
		canvas.drawBitmap(zaslepkaCD, new Rect(0, 0, zaslepkaCD.getWidth(), zaslepkaCD.getHeight()),
				new Rect(0, step, zaslepkaBook.getWidth(), zaslepkaBook.getWidth() + step), null);

		// zaslepkaBook and zaslepkaCD must already be set here, because the renderer falls back to
		// them whenever getSmallBitmap returns null. These renders use ARGB_8888 and skip the
		// ribbon and grayscale.
		Product p = new Product(TypeFile.EPUB, true);
		zaslepkaReadyGridBook = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_GRID, false, false, false, 100, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.MP3, true);
		zaslepkaReadyGridAudio = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_GRID, false, false, false, 100, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.EPUB, true);
		zaslepkaReadyListBook = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_LIST, false, false, false, 100, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.MP3, true);
		zaslepkaReadyListAudio = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_LIST, false, false, false, 100, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.EPUB, true);
		zaslepkaReadyGridBook_50 = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_GRID, false, false, false, 50, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.MP3, true);
		zaslepkaReadyGridAudio_50 = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_GRID, false, false, false, 50, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.EPUB, true);
		zaslepkaReadyListBook_50 = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_LIST, false, false, false, 50, BConfigZaslepka)
				.getBitmap();

		p = new Product(TypeFile.MP3, true);
		zaslepkaReadyListAudio_50 = GenerateCover(p, ProduktListAdapter.VIEW_TYPE_LIST, false, false, false, 50, BConfigZaslepka)
				.getBitmap();
	}

	/**
	 * Returns a cached cover when one equal to the request exists. On a miss without an adapter it
	 * renders synchronously and returns the result uncached. With an adapter it returns a
	 * placeholder flagged as such and queues a background render for the product.
	 */
	public BitmapExtraInfo GenerateCover(final Product p, final int viewMode,
			final boolean canLatest, final boolean gray, final int transparency,
			final ProduktListAdapter adapter) {
		final BitmapExtraInfo temp = new BitmapExtraInfo(null, p.getId(), false, viewMode,
				canLatest, false, gray, transparency);
		BitmapExtraInfo exbmp = findInCahce(temp);
		if (exbmp == null) {
			if (adapter != null) {
				// Queues only when no job for this product is pending; the finally block always
				// removes the product, so a failed or skipped render can be requested again.
				if (!waiting.contains(p)) {
					waiting.add(p);
					executor.execute(new Runnable() {
						public void run() {
							try {
								Thread.sleep(150);
								// After the short delay the cache is checked again, so a cover
								// stored meanwhile by another path, such as RefreshInCache, is
								// reused instead of rendered twice.
								if (findInCahce(temp) == null) {
									BitmapExtraInfo re = GenerateCover(p, viewMode, canLatest,
											false, gray, transparency);
									if (re != null) {
										putInToCache(re.getId(), re);
										adapter.NotifyAdapter();
									}
								}
							} catch (InterruptedException e) {
								if (LuncherActivity.DEBUG_MODE)
									e.printStackTrace();
							} finally {
								waiting.remove(p);
							}
						}
					});
				}
				// Transparency 50 picks the _50 variants and any other value the full-opacity
				// ones. An MP3 gets audio and any other type gets book. Grid mode gets grid and
				// any other mode gets list; for example, an MP3 in list mode at 50 gets
				// zaslepkaReadyListAudio_50.
				exbmp = transparency == 50 ? (p.getFileType() != TypeFile.MP3 ? new BitmapExtraInfo(
						viewMode == ProduktListAdapter.VIEW_TYPE_GRID ? zaslepkaReadyGridBook_50
								: zaslepkaReadyListBook_50, p.getId(), true, viewMode, canLatest,
						false, gray, transparency) : new BitmapExtraInfo(
						viewMode == ProduktListAdapter.VIEW_TYPE_GRID ? zaslepkaReadyGridAudio_50
								: zaslepkaReadyListAudio_50, p.getId(), true, viewMode, canLatest,
						false, gray, transparency)) : (p.getFileType() != TypeFile.MP3 ? new BitmapExtraInfo(
						viewMode == ProduktListAdapter.VIEW_TYPE_GRID ? zaslepkaReadyGridBook
								: zaslepkaReadyListBook, p.getId(), true, viewMode, canLatest,
						false, gray, transparency) : new BitmapExtraInfo(
						viewMode == ProduktListAdapter.VIEW_TYPE_GRID ? zaslepkaReadyGridAudio
								: zaslepkaReadyListAudio, p.getId(), true, viewMode, canLatest,
						false, gray, transparency));
			} else {
				// On this synchronous path the result is not stored, and it is null if rendering
				// failed.
				exbmp = GenerateCover(p, viewMode, canLatest, false, gray, transparency);
			}
		}
		return exbmp;
	}

	/**
	 * Renders a large cover with no ribbon, no gray and full opacity, bypassing the cache in both
	 * directions.
	 */
	public BitmapExtraInfo GenerateBigCover(Product p, int viewMode) {
		return GenerateCover(p, viewMode, false, true, false, 100);
	}

	private BitmapExtraInfo GenerateCover(Product p, int viewMode, boolean canLatest, boolean bigSize, boolean gray, int transparency) {
		return GenerateCover(p, viewMode, canLatest, bigSize, gray, transparency, null);
	}

	/**
	 * Paints layers in order onto a canvas MARGIN wider than the cover, and MARGIN taller in list
	 * mode. The order is list shadow, cover, grid shadow, side strip and gloss (plus CD icon for
	 * MP3), multi-part strip, then ribbon. Grayscale and alpha are then applied as copies, and any
	 * exception yields null.
	 */
	private BitmapExtraInfo GenerateCover(Product p, int viewMode, boolean canLatest, boolean bigSize, boolean gray, int transparency, Bitmap.Config config) {
		if(config == null)
			config = BConfigCover;
		Bitmap re;
		float dimension = ZLAndroidApplication.Instance().getResources().getDimension(
				R.dimen.cover_margin);
		try {
			int MARGIN = ((int) dimension);
			Bitmap cover = null;
			boolean zaslepka = false;
			if (bigSize) {
				// A null from ImageDownloader, or a null small bitmap below, selects the
				// placeholder of the matching type. It also marks the result as a placeholder, so
				// putInToCache will reject it.
				cover = ImageDownloader.getInstance().getBigImage(p);
				if (cover == null) {
					zaslepka = true;
					if (p.getFileType() != TypeFile.MP3)
						cover = zaslepkaBookBig;
					else
						cover = zaslepkaCDBig;
				}
			} else {
				cover = p.getSmallBitmap();
				if (cover == null) {
					zaslepka = true;
					if (p.getFileType() != TypeFile.MP3)
						cover = zaslepkaBook;
					else
						cover = zaslepkaCD;
				}
			}
			int h = cover.getHeight();
			// For example, a 100x150 cover with MARGIN 8 gives a 108x158 canvas in list mode and a
			// 108x150 canvas in grid mode.
			h += viewMode == ProduktListAdapter.VIEW_TYPE_LIST ? MARGIN : 0;
			re = Bitmap.createBitmap(cover.getWidth() + MARGIN, h, config);

			Canvas canvas = new Canvas(re);

			if (viewMode == ProduktListAdapter.VIEW_TYPE_LIST) { // cien okladki na liscie
				// Drawn before the cover so the cover hides its upper half; the shadow is centred
				// on the cover's bottom edge and spans the full width, including the margin.
				canvas.drawBitmap(cienLista, null, new Rect(0, cover.getHeight() - (cienLista
						.getHeight() / 2), re.getWidth(), cover.getHeight()
						+ (cienLista.getHeight() / 2)), null);
			}

			canvas.drawBitmap(cover, 0, 0, null); // okladka

			if (viewMode == ProduktListAdapter.VIEW_TYPE_GRID) { // cien okladki na polce
				// Drawn after the cover, over its bottom rows, and only as wide as the cover.
				canvas.drawBitmap(cienPolka, null,
						new Rect(0, cover.getHeight() - cienPolka.getHeight(), re.getWidth() - MARGIN,
								cover.getHeight()), null);
			}

			// The side strip sits just right of the cover, in the margin area; r_side records its
			// right edge as the anchor for the corner overlays below.
			int r_side;

			if (p.getFileType() != TypeFile.MP3) {
				canvas.drawBitmap(bokKsiazka, null, new Rect(cover.getWidth(), 0, cover
						.getWidth()
						+ bokKsiazka.getWidth(), cover.getHeight()), null); // bok ksiazki
				canvas.drawBitmap(shineKsiazka, null,
						new Rect(0, 0, shineKsiazka.getWidth(), cover.getHeight()), null); // polysk
																							// na
																							// okladce
																							// ksiazki
				r_side = cover.getWidth() + bokKsiazka.getWidth();
			} else {
				canvas.drawBitmap(bokCD, null, new Rect(cover.getWidth(), 0, cover.getWidth()
						+ bokCD.getWidth(), cover.getHeight()), null); // bok CD
				canvas.drawBitmap(shineCD, null, new Rect(0, 0, shineCD.getWidth() + MARGIN, cover
						.getHeight()), null); // polysk na okladce CD
				canvas.drawBitmap(icoCD, null, new Rect(0, cover.getHeight() - icoCD.getHeight(),
						icoCD.getWidth(), cover.getHeight()), null); // ikona CD
				r_side = cover.getWidth() + bokCD.getWidth();
			}

			if (p.hasChildrens()) { // mulit books
				canvas.drawBitmap(multi, null, new Rect(r_side - multi.getWidth(), 0, r_side, multi
						.getHeight()), null);
			}

			if (p.isNowy() && canLatest) { // wstazka na nowej ksiazce
				// The ribbon top is at two thirds of the cover height, with integer division
				// first; 150 gives 100, and 151 gives 50 * 2 = 100.
				int y = (cover.getHeight() / 3) * 2;
				if (p.hasChildrens()) { // mulit books
					canvas.drawBitmap(noweWydanieMulti, null, new Rect(r_side
							- noweWydanieMulti.getWidth(), y, r_side, y
							+ noweWydanieMulti.getHeight()), null);
				} else {
					canvas.drawBitmap(noweWydanie, null, new Rect(r_side - noweWydanie.getWidth(),
							y, r_side, y + noweWydanie.getHeight()), null);
				}
			}

			if (gray) {
				// Saturation 0 removes colour. The filtered copy replaces re before the alpha
				// pass, so a cover can be both gray and faded.
				Bitmap grayscaleBitmap = Bitmap.createBitmap(re.getWidth(), re.getHeight(), config);
				Canvas c = new Canvas(grayscaleBitmap);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(filter);
				c.drawBitmap(re, 0, 0, paint);
				re = grayscaleBitmap;
			}

			// Values 0 to 99 fade the cover with alpha = transparency * 255 / 100, so 50 gives
			// 127. A value of 100, or any value outside the range, skips the pass and leaves the
			// cover opaque.
			if (transparency >= 0 & transparency < 100) {
				Bitmap transparentBitmap = Bitmap.createBitmap(re.getWidth(), re.getHeight(), config);
				int alpha = transparency * 255 / 100;
				Canvas c = new Canvas(transparentBitmap);
				Paint paint = new Paint();
				paint.setAlpha(alpha);
				c.drawBitmap(re, 0, 0, paint);
				re = transparentBitmap;
			}

			return new BitmapExtraInfo(re, p.getId(), zaslepka, viewMode, canLatest, bigSize, gray,
					transparency);
		} catch (Exception e) {
			if (LuncherActivity.DEBUG_MODE)
				e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				if (LuncherActivity.DEBUG_MODE)
					e2.printStackTrace();
				return null;
			}
		}
	}

	public void clearCache() {
		clear();
	}

	@Override
	public void ReleaseResources() {
		if (me != null) {
			zaslepkaCD = null;
			zaslepkaBook = null;
			zaslepkaCDBig = null;
			zaslepkaBookBig = null;
			zaslepkaReadyGridBook = null;
			zaslepkaReadyListBook = null;
			zaslepkaReadyGridAudio = null;
			zaslepkaReadyListAudio = null;
			zaslepkaReadyGridBook_50 = null;
			zaslepkaReadyListBook_50 = null;
			zaslepkaReadyGridAudio_50 = null;
			zaslepkaReadyListAudio_50 = null;
			clearCache();
		}
		me = null;
	}
}
