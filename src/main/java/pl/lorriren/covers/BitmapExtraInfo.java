/*
 * Describes a cover bitmap by its id and rendering options (view mode, flags, transparency) and
 * carries the bitmap itself. equals and hashCode use only this description and never the bitmap,
 * so two entries holding different bitmaps but the same options compare equal.
 */
package pl.lorriren.covers;

import android.graphics.Bitmap;

public class BitmapExtraInfo {
	private Bitmap bmp;
	private int id;
	private boolean zaslepka;

	// Sprawdzenie
	private int viewMode;
	private boolean canLatest;
	private boolean bigSize;
	private boolean gray;
	private int transparency;

	public BitmapExtraInfo(Bitmap bmp, int id, boolean zaslepka, int viewMode,
			boolean canLatest, boolean bigSize, boolean gray, int transparency) {
		super();
		this.bmp = bmp;
		this.id = id;
		this.zaslepka = zaslepka;
		this.viewMode = viewMode;
		this.canLatest = canLatest;
		this.bigSize = bigSize;
		this.gray = gray;
		this.transparency = transparency;
	}

	public int getViewMode() {
		return viewMode;
	}

	public boolean isCanLatest() {
		return canLatest;
	}

	public boolean isBigSize() {
		return bigSize;
	}

	public boolean isGray() {
		return gray;
	}

	public int getTransparency() {
		return transparency;
	}

	public Bitmap getBitmap() {
		// Returns null for a bitmap that is already recycled, so callers must check for null
		// before drawing.
		return (bmp != null && !bmp.isRecycled()) ? bmp : null;
	}

	public int getId() {
		return id;
	}

	public boolean isZaslepka() {
		return zaslepka;
	}

	public void recycle() {
		// A zaslepka bitmap is never recycled here; any other bitmap is freed, and getBitmap then
		// returns null.
		if (bmp != null && !zaslepka) {
			bmp.recycle();
		}
	}

	public void NewImage(Bitmap bmp) {
		this.bmp = bmp;
	}

	@Override
	public String toString() {
		return id + " " + zaslepka + " " + viewMode + " " + canLatest + " "
				+ bigSize + " " + gray + " " + transparency;
	}

	@Override
	public boolean equals(Object o) {
		boolean value = false;
		// A null argument or one of another type throws inside the try and is caught, so the
		// result is false.
		try {
			BitmapExtraInfo obj = (BitmapExtraInfo) o;
			if (obj.id == id && obj.zaslepka == zaslepka
					&& obj.viewMode == viewMode && obj.canLatest == canLatest
					&& obj.bigSize == bigSize && obj.gray == gray
					&& obj.transparency == transparency) {
				value = true;
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Built from fields that equals compares, so equal descriptions hash alike.
	 */
	@Override
	public int hashCode() {
		return (id * 31 + viewMode) * 31 + transparency;
	}
}
