package pl.lorriren.pdf2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;

/**
 * This is one zoomed region in BitmapInfo.
 * It represents Bitmap with some parameters
 *
 */
public class RectB extends RectF
{
	private File file;
	private Bitmap fragment;
	private PageBuffer buffer;
	private int indexW;
	private int indexH;
	private boolean ready;
	
	/**
	 * Create new rectangle
	 * @param buffer (obligatory) buffer in which this rectangle stored
	 * @param left left position in page
	 * @param top top position in page
	 * @param right right position in page
	 * @param bottom bottom position in page
	 * @param indexW the X - index
	 * @param indexH the Y - index
	 */
	public RectB(PageBuffer buffer,float left,float top,float right,float bottom,int indexW,int indexH)
	{
		//call RectF constructor with all parameeters
		super(left, top, right, bottom);
		this.buffer = buffer;
		this.indexW = indexW;
		this.indexH = indexH;
		this.ready = false;
		DoFile();
	}
	
	private void DoFile()
	{
		int orientation = ZLAndroidApplication.Instance().getResources().getConfiguration().orientation;  
		// The file name comes from the buffer's state at construction. Example: zoomed page 3,
		// level 2, orientation 1, indices 0 and 1 give "3_2_1_0_1" under BitmapInfo.PATH. Later
		// changes to the buffer do not move it.
		String fout = buffer.getLastZoomedPage() + "_" + buffer.getLastZoomLevel();
		fout += "_" + orientation + "_" + indexW + "_" + indexH;
		file = new File(BitmapInfo.PATH + "/" + fout);
	}
	
	/**
	 * Get index X of this rectangle
	 * @return the x position
	 */
	public int getIndexW()
	{
		return this.indexW;
	}
	
	/**
	 * Get index Y of this rectangle
	 * @return the y position
	 */
	public int getIndexH()
	{
		return this.indexH;
	}
	
	/**
	 * Set bitmap for this rectangle in this moment
	 * @param bmp the bitmap to be set
	 */
	public void setFragment(Bitmap bmp)
	{
		this.fragment = bmp;
	}
	
	/**
	 * Get bitmap of this rectangle in this moment
	 * @return the bitmap of null
	 * 
	 */
	public Bitmap getFragment()
	{
		return this.fragment;
	}
	
	/**
	 * Free memory reserved by this rectangle
	 * 
	 */
	public void Recycle()
	{
		// Only acts when a fragment is held. ready is cleared along with it.
		if(fragment != null)
		{
			fragment.recycle();
			fragment = null;
			ready = false;
			System.gc();
		}
	}
	
	/** 
	 * Is the bitmap of this rectangle missing or recycled
	 */
	public boolean isRecycled()
	{
		// Having no fragment counts as recycled.
		return this.fragment != null ? this.fragment.isRecycled() : true;
	}
	
	/**
	 * Is this rectangle ready to draw
	 */
	public boolean isReady()
	{
		return this.ready;
	}
	
	/**
	 * Set if this rectangle is ready to draw
	 * @param ready right and fresh rectangle
	 */
	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
	
	/**
	 * Set if this rectangle is ready to draw and save him's bimap
	 * @param ready right and fresh rectangle
	 */
	public void setReady(boolean ready,Bitmap bmp)
	{
		this.ready = ready;
		this.fragment = bmp;
	}
	
	/**
	 * Get right-left value of this rectangle
	 */
	public float getWidth()
	{
		return this.right - this.left;
	}
	
	/**
	 * Get bottom-top value of this rectangle
	 */
	public float getHeight()
	{
		return this.bottom - this.top;
	}
	
	/**
	 * Get rectangle with left,top,right,bottom values of this rectangle
	 */
	public RectF bounds()
	{
		// A new RectF, so callers can change it without moving this rectangle.
		return new RectF(this.left,this.top,this.right,this.bottom);
	}
	
	public boolean isAvailable()
	{
		return file.exists();
	}
	
	public void Delete()
	{
		if(file.exists()) file.delete(); 
	}
	
	public void Save()
	{
		FileOutputStream fos = null;
		try
		{
			// Writes JPEG at quality 100. Any failure, including a null fragment, is swallowed.
			fos = new FileOutputStream(file);
			fragment.compress(Bitmap.CompressFormat.JPEG,100,fos);
			fos.close();
		}catch(Exception e)
		{
			if(LuncherActivity.DEBUG_MODE) e.printStackTrace();
			try { if(fos != null) fos.close(); } catch(Exception e1) {}
		}
	}
	
	public void Load()
	{
		if(file.exists())
		{
			// ready is set only when decoding succeeds. A missing file leaves fragment and ready
			// as they were.
			fragment = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(fragment != null) ready = true;
		}
	}
	
	@Override
	public String toString()
	{
		return "Ready = " + isReady() + " Recycled = " + isRecycled() + " indexW = " + indexW + " indexH = " + indexH;
	}
}
