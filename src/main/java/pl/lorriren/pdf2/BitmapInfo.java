/*
 * Holds one page's rendered bitmaps, one per screen orientation, alongside a cache file per
 * orientation under external storage, and a flag per orientation marking the bitmap as a rough
 * (fuzzy) render. Callers hand bitmaps in through setBitmapInfo and read them through getBitmap,
 * which decodes the cache file when nothing is held in memory. The Recycle methods free them, and
 * Refresh repaints the held bitmap from its file. prepFolder creates the cache directory.
 */
package pl.lorriren.pdf2;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;

public class BitmapInfo {
	/**
	 * getFile names each file ID_page_orientation inside this directory, so ID 3, page 7, portrait
	 * (value 1) gives ".../3_7_1".
	 */
	public static String PATH=Environment.getExternalStorageDirectory()+"/"+ "Android/data/"+LuncherActivity.PACKAGE_NAME+"/cache/"+".pdf";

	private Bitmap	bmpP;
	private Bitmap	bmpL;
	/**
	 * Flags start true and return to true on recycle; only load, setFuzzy or setBitmapInfo with a
	 * sharp render clear them.
	 */
	private boolean	fuzzyP=true;
	private boolean	fuzzyL=true;
	private int ID=0;
	private int page;
	public BitmapInfo(int ID,int page){
		this.ID=ID;
		this.page=page;
	}
	public boolean isReady(int orientation){
		// Any value other than portrait counts as landscape, and a recycled bitmap counts as not
		// ready.
		if (orientation==Configuration.ORIENTATION_PORTRAIT)return bmpP!=null && !bmpP.isRecycled();
		else return bmpL!=null && !bmpL.isRecycled();
	}
	
	public boolean isAvailable(int orientation) {
		File f = getFile(orientation);
		return f.exists();
	}
	
	public void Restore(int orientation) {
		load(orientation);
	}

	public void setBitmapInfo(int orientation, Bitmap bmp, boolean fuzzy) {
		// A null bitmap changes nothing, leaving the previous bitmap and flag in place.
		if (bmp != null) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				bmpP = bmp;
				fuzzyP = fuzzy;
			} else {
				bmpL = bmp;
				fuzzyL = fuzzy;
			}
			// Only a sharp render with no existing cache file reaches save; fuzzy renders skip it.
			if (!fuzzy && !isAvailable(orientation))
				save(orientation);
		}
	}

	public Bitmap getBitmap(int orientation) {
		return orientation == Configuration.ORIENTATION_PORTRAIT ? getBitmapPortrait()
				: getBitmapLandscape();
	}
	private Bitmap getBitmapPortrait() {
		if (bmpP == null)load(Configuration.ORIENTATION_PORTRAIT);
		return bmpP;
	}

	private Bitmap getBitmapLandscape() {
		if (bmpL == null)load(Configuration.ORIENTATION_LANDSCAPE);
		return bmpL;
	}

	public boolean isFuzzy(int orientation) {
		return orientation == Configuration.ORIENTATION_PORTRAIT ? fuzzyP
				: fuzzyL;
	}
	/**
	 * These read the held bitmap without loading it, so the orientation must be ready first.
	 */
	public int getWidth(int orientation) {
		return orientation == Configuration.ORIENTATION_PORTRAIT?bmpP.getWidth():bmpL.getWidth();
	}

	public int getHeight(int orientation) {
		return orientation == Configuration.ORIENTATION_PORTRAIT?bmpP.getHeight():bmpL.getHeight();
	}
	public void Recycle(int orientation){
		if (orientation==Configuration.ORIENTATION_PORTRAIT) RecyclePortrait();
		else RecycleLandscape();
	}
	public void RecycleAll(){
		RecyclePortrait();
		RecycleLandscape();
	}
	public void RecycleAllAndDelete(){
		RecycleAll();
		Delete();
	}
	public void RecyclePortrait() {
		if (bmpP != null) {
			bmpP.recycle();
			fuzzyP = true;
			System.gc();
		}
		// Nulled even when already null, so the next getBitmap decodes the cache file again.
		bmpP = null;
	}

	public void RecycleLandscape() {
		if (bmpL != null) {
			bmpL.recycle();
			fuzzyL = true;
			System.gc();
		}
		bmpL = null;
	}

	public void setFuzzy(int orientation, boolean fuzzy) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			fuzzyP = fuzzy;
		} else {
			fuzzyL = fuzzy;
		}
		if (!fuzzy && !isAvailable(orientation))
			save(orientation);
	}

	public void Delete() {
		Delete(Configuration.ORIENTATION_PORTRAIT);
		Delete(Configuration.ORIENTATION_LANDSCAPE);
	}

	private void Delete(int orientation) {
		File f = getFile(orientation);
		if (f.exists()) {
			f.delete();
		}

	}

	private void save(int orientation) {
	}

	private void load(int orientation) {
		File f = getFile(orientation);
		// With no file the fields stay as they were, so getBitmap can still return null.
		if (f.exists()) {
			// Decoded mutable, as Refresh paints over a loaded bitmap in place.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				bmpP = bmp;
				fuzzyP = false;
			} else {
				bmpL = bmp;
				fuzzyL = false;
			}
		}
	}
	
	public void Refresh(int orientation){
		File f = getFile(orientation);
		if (f.exists()){
			Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
			Canvas plotno = new Canvas(getBitmap(orientation));
			// The white fill clears any area the decoded file does not cover, such as when the
			// file's image is smaller than the held bitmap.
			plotno.drawColor(Color.WHITE);
			plotno.drawBitmap(bmp, 0, 0, null);
			bmp.recycle();
			// The file exists at this point, so setFuzzy does not reach save.
			setFuzzy(orientation, false);
		}
	}
	public File getFile(int orientation){
		return new File(PATH+"/"+ID+"_"+page+"_"+orientation);
	}
	public void prepFolder(){
		File f=new File(PATH);
		f.mkdirs();
	}

	public String toString(){
		return "page = "+page+" bmpP = "+bmpP+" bmpL = "+bmpL;
	}
}
