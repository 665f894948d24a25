package pl.lorriren.pdf2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.activities.PDF2Activity;

/**
 * This class is responsible for creating (and pushing messages to restore) Canvas's for PDF.
 * It is PagerAdapter and PageChangeListener in one for the ViewPager.
 * @see android.support.v4.view.ViewPager 
 * @see android.support.v4.view.PagerAdapter 
 * @see android.support.v4.view.ViewPager.OnPageChangeListener
 *
 */
public class PdfPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,PageBuffer.PageReady,Runnable
{
	// This is ID for the PageCanvas inside View returned by getProperView method
	private static final int IMG_ID = 1234567;
	
	private PDF2Activity activity;
	private int lastpage = 0;
	private PageBuffer buffer;
	private Context context;
	private ViewPager parent;
	private ViewPager.OnPageChangeListener pageListener;
	private Handler myHandler;
	private boolean hackWork = false;
	private Thread hack;
	
	/**
	 * We need PageBuffer to get Bitmap's, Context to access drawables and create another views,
	 * PDF2Activity to check whether zoom is active and ViewPager to add those views.
	 *  
	 * @param buffer (compulsory) the buffer with Bitmap's
	 * @param activity (compulsory) the activity, asked whether zoom is active
	 * @param parent (compulsory) this is, the parent View, for which 'we are adapter'
	 * 
	 */
	public PdfPageAdapter(PageBuffer buffer, PDF2Activity activity,ViewPager parent)
	{
		//The buffer
		this.buffer = buffer;
		//Context to get Bitmap's & drawables
		this.context = activity.getBaseContext();
		this.parent = parent;
		this.activity = activity;
		
		//Add ourself as PageReady listener to PageBuffer. This is how we know that Page comes to memory
		this.buffer.addListener(this);
		//And... we set us to be PageChangeListener for ViewPager. This is how we know, that page is selected.
		this.parent.setOnPageChangeListener(this);
		// Created on the thread that builds the adapter, so runnables the background loop posts
		// here run on that thread.
		myHandler = new Handler();
		//Background thread which periodically restores the current page if it is still showing the loader
		this.hack = new Thread(this);
		// Daemon, so this loop never keeps the process alive by itself.
		this.hack.setDaemon(true);
		this.hackWork = true;
		this.hack.start();
	}
	
	/**
	 * Ends the background loop. Clearing the flag stops the next pass, and interrupt wakes the
	 * thread from its five-second sleep. The InterruptedException this raises is caught in run,
	 * which also clears the flag.
	 */
	public void stopHack()
	{
		this.hackWork = false;
		this.hack.interrupt();
	}
	
	/**
	 * Just add PageChangeListener to ourselves.
	 * @param pagelistener listener, that want's to hear from us.
	 * 
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pagelistener)
	{
		this.pageListener = pagelistener;
	}
	
	/**
	 * Returns the PageCanvas of the page currently shown to the user.
	 * @return the current canvas, showed to user or null, when something fails.
	 * 
	 */
	public PageCanvas getLastPageCanvas()
	{
		try
		{
			// Views of the neighbouring pages are kept in the ViewPager too, in no fixed order,
			// so the visible one is found by its page index.
			PageCanvas pc = null;
			
			// Any exception here makes the method return null.
			LinearLayout p = getViewAtNumber(lastpage);
			if(p != null)
			{
				View v = p.findViewById(IMG_ID);
				if(v != null && v instanceof PageCanvas) pc = (PageCanvas) v;
			}
			return pc;
		}catch(Exception e)
		{
			if(LuncherActivity.DEBUG_MODE) e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Shows the image in the middle of the screen, without scaling it.
	 * @param img the ImageView with bitmap on it
	 * @param bmp_w bitmap width
	 * @param bmp_h bitmap height
	 * 
	 */
	private void centerImage(ImageView img, int bmp_w, int bmp_h)
	{
		// setImageMatrix only takes effect with the MATRIX scale type. The bitmap keeps its own
		// size.
		img.setScaleType(ImageView.ScaleType.MATRIX);
		Matrix matrix = new Matrix();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float difx = dm.widthPixels - bmp_w;
		float dx = 0;
		// Example: on an 800x1280 screen, a 600x1400 bitmap gets dx 100 and dy 0. A side larger
		// than the screen stays pinned at 0, not centred.
		if(difx > 0) dx = difx/2;
		float dify = dm.heightPixels - bmp_h;
		float dy = 0;
		if(dify > 0) dy = dify /2;
		matrix.postTranslate(dx, dy);
        img.setImageMatrix(matrix);
	}
	
	/**
	 * This creates proper view (PageCanvas with bitmap or Preloader)
	 * and if needed wraps it in LinearLayoutIndex.
	 * Can be used multiple time for one page. Possess only NOT ZOOMED (whole) page.
	 * If page not ready, shows Preloader.
	 * @param number index of page to show
	 * @param withoutparent should be LinearLayout around, or not
	 * @param forceLader if true, do not give proper view, give loader view
	 * @return the proper view
	 * 
	 */
	private View getProperView(int number,boolean withoutparent,boolean forceLader)
	{
		//Where is our bitmap, in memory?
		Bitmap bmp = buffer.getPage(number);
		//Here we back from function
		View r = null;
		//Is bitmap ready to use
		if(bmp == null || forceLader)
		{
			//Create LinearLayoutIndex (with index field, othervise nothing) for Preloader
			LinearLayoutIndex lay = new LinearLayoutIndex(context,number);
			lay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			//Take new Preloader (page is not ready)
			Preloader pb = new Preloader(context);
			pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			//If needed, add him to LinearLayoutIndex (we should pack it to deliver it with index to proper functions)
			if(!withoutparent)
			{
				// Centring is applied to the wrapper only. The bare Preloader is centred by the
				// layout it is later added to.
				lay.setGravity(Gravity.CENTER);
				lay.addView(pb);
				r = lay;
			}else
			{
				r = pb;
			}
		}else
		{
			//Create LinearLayoutIndex (with index field, othervise nothing) for PageCanvas
			LinearLayoutIndex lay = new LinearLayoutIndex(context,number);
			lay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			//Create new PageCanvas, one per page
			PageCanvas canvas = new PageCanvas(context, buffer);
			r = canvas;
			// The ID is used by getLastPageCanvas to find this canvas
			canvas.setId(IMG_ID);
			r.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			//Set the bitmap as image and center it
			canvas.setImageBitmap(bmp);
			centerImage(canvas.getImage(),bmp.getWidth(),bmp.getHeight());
			if(!withoutparent)
			{
				lay.addView(canvas);
				r = lay;
			}else
			{
				r = canvas;
			}
		}
		return r;
	}
	
	/**
	 * @return number of last page read by user
	 * 
	 */
	public int getCurrent()
	{
		return lastpage;
	}
	
	/**
	 * This set last number which is used by user to see
	 * @param page the number to set as last
	 * 
	 */
	public void setCurrent(int page)
	{
		lastpage = page;
	}
	
	/**
	 * @return count of pages
	 * 
	 */
	@Override
	public int getCount()
	{
		// Reports no pages when no buffer is set.
		return buffer == null ? 0 : buffer.getCount();
	}
	
	/** 
	 * It return proper view with bitmap if possible, or it return Preloader
	 * 
	 */
    @Override
    public Object instantiateItem(View collection, int position)
    {
    	//Take a view. wether it's proper or loader
    	View r = getProperView(position, false,false);
    	//Pages at or after the current one are added as last children of ViewPager,
    	//pages before it are added as the first child. After a jump the children
    	//are not in page order any more.
    	int move = 0;
    	if(lastpage <= position) move = parent.getChildCount();
    	((ViewPager) collection).addView(r, move);
    	return r;
    }
 
	/**
	 * View deleted, single view that is, with bitmap or with Preloader.
	 * PageBuffer is called to release this page.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view)
	{
		//Let the buffer release the Bitmap of this page
		buffer.releasePage(position);
		((ViewPager) collection).removeView((LinearLayout) view);
	}

	/**
	 * Are the views the same
	 */
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Compares by identity. instantiateItem returns the added view itself as its key.
		return view == ((LinearLayout) object);
	}

	@Override
	public void finishUpdate(View container)
	{	
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void startUpdate(View container)
	{
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
		//Forward to the external listener
		if(pageListener != null)pageListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		//Forward to the external listener
		if(pageListener != null)pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		//First we let the buffer know which page is selected
		GoToPage(position);
		
		//Forward to the external listener
		if(pageListener != null)pageListener.onPageSelected(position);
	}

	/**
	 * Find first view (LinearLayoutIndex) with proper index
	 * @param number the number of page to find
	 * @return the view according to index as LinearLayoutIndex or null if can't find
	 * 
	 */
	private LinearLayoutIndex getViewAtNumber(int number)
	{
		LinearLayoutIndex v = null;
		int childs = parent.getChildCount();
		for(int i = 0; i < childs; i++)
		{
			View vg = parent.getChildAt(i);
			// Children that are not LinearLayoutIndex are skipped. Only the first view with a
			// matching index is returned.
			if(!(vg instanceof LinearLayoutIndex)) continue;
			LinearLayoutIndex inParent = (LinearLayoutIndex)vg;
			if(inParent.getIndex() == number)
			{
				v = inParent;
				break;
			}
		}
		return v;
	}
	
	/**
	 * PageBuffer comes to us when page is in memory
	 * So bitmap is already in memory and all we should do is proper share of a view
	 * It is implementation of PageReady interface
	 */
	@Override
	public void PagePossessed(final int number,int change)
	{
		// Does nothing when the page has no view in the pager or its view is empty.
		LinearLayoutIndex v = getViewAtNumber(number);
		if(v != null && v.getChildCount() > 0)
		{
			//Take the first child
			View child = v.getChildAt(0);
			//If this is progress 
			if(child instanceof Preloader)
			{
				//There is no Preloader when bitmap is ready to show
				//So this must be replaced by PageCanvas
				View view = getProperView(number, true,false);
				//Yes, delete all view in this Layout
				v.removeAllViews();
				v.addView(view);
			}
			else if(child instanceof PageCanvas)
			{
				// CHANGED_RRELOAD swaps in the buffer's current bitmap, then frees the other
				// orientation's bitmap. CHANGED_INVALIDATE and any other value only redraw.
				// CHANGED_RESTORE puts the loader back and frees the page's bitmaps.
				if(change == PageBuffer.CHANGED_RRELOAD)
				{
					//Replace the bitmap shown on the canvas
					BitmapInfo bi = buffer.getPageInfo(number);
					PageCanvas pc = (PageCanvas) child;
					Bitmap bnew = buffer.getPage(number);
					if(bnew != null)
					{
						pc.getImage().setImageBitmap(bnew);
						// While zoom is active the matrix is left as it is, so the user's view is
						// not reset.
						if(!activity.isZoomActice()) centerImage(pc.getImage(),bnew.getWidth(),bnew.getHeight());
						//Recycle the bitmap of the other orientation
						bi.Recycle(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
					}
				}else if(change == PageBuffer.CHANGED_INVALIDATE)
				{
					child.invalidate();
				}else if(change == PageBuffer.CHANGED_RESTORE)
				{
					//Replace the canvas by the loader and free the page
					BitmapInfo bi = buffer.getPageInfo(number);
					// forceLader shows the loader even if a bitmap still exists. The canvas is
					// swapped out before RecycleAll releases the page's bitmaps.
					View view = getProperView(number, true,true);
					v.removeAllViews();
					v.addView(view);
					bi.RecycleAll();
				}else
				{
					child.invalidate();
				}
			}
		}
	}
	
	/**
	 * Returns if the current page is ready
	 */
	public boolean isCurrentPageReady()
	{
		return isPageReady(lastpage);
	}
	
	/**
	 * Returns if page is ready
	 * @param page the index to ask
	 */
	public boolean isPageReady(int page)
	{
		boolean ready = false;
		// Out-of-range pages report false without asking the buffer. A recycled bitmap also counts
		// as not ready.
		if(page >= 0 && page < buffer.getCount())
		{
			Bitmap bmp = buffer.getPage(page);
			ready = bmp != null && !bmp.isRecycled();
		}
		return ready;
	}
	
	/**
	 * Go to page.. well, just say to buffer, buffer... there is a new page
	 */
	public void GoToPage(int number)
	{
		// Out-of-range numbers are ignored. lastpage and the buffer stay unchanged.
		if(number >= 0 &&  number < buffer.getCount())
		{
			//Set this as last (important for UI and getLastPageCanvas method)
			lastpage = number;
			//Update the information at buffer
			buffer.GoTo(number); 
		}
	}
	
	/**
	 * Here we reset to normal image (do not confuse with image from memory)
	 * It means we are getting last page and reset it's image matrix
	 */
	public void RestoreNormalImage()
	{
		//First get the PageCanvas of the last view
		PageCanvas pc = getLastPageCanvas();
		if(pc != null)
		{
			ImageView imgV = pc.getImage();
			if(imgV != null)
			{
				// Assumes the canvas image holds a BitmapDrawable.
				BitmapDrawable drawable = (BitmapDrawable)imgV.getDrawable();
				if(drawable != null)
				{
					Bitmap last = drawable.getBitmap();
					imgV.getImageMatrix().reset();
					centerImage(imgV,last.getWidth(),last.getHeight());
				}
			}
		}
		//You need to release zoom any way
		buffer.ReleaseZoom();
	}
	
	@Override
	public void ZoomedPagePossessed(int number, float scale, RectF view, Bitmap bmp)
	{
		// number, scale, view and bmp are not used. Only the current page's ZoomSurface is
		// redrawn.
		PageCanvas pc = getLastPageCanvas();
		if(pc != null)
		{
			ZoomSurface zs = pc.getSurface();
			if(zs != null) zs.invalidate();
		}
	}
	
	public void RestoreLast()
	{
		// Relative to the buffer's last page, not to lastpage.
		RestoreView(buffer.getLastPage() - 1);
	}
	
	public void RestoreNext()
	{
		RestoreView(buffer.getLastPage() + 1);
	}
	
	private void RestoreView(int number)
	{
		// A bitmap ready for the buffer's orientation is shown at once. One that is only available
		// is restored first. Otherwise nothing happens.
		if(number >= 0 &&  number < buffer.getCount())
		{
			BitmapInfo bi = buffer.getPageInfo(number);
			if(bi.isReady(buffer.getOrientation()))
			{
				this.PagePossessed(number, PageBuffer.CHANGED_RRELOAD);
			}else if(bi.isAvailable(buffer.getOrientation()))
			{
				bi.Restore(buffer.getOrientation());
				this.PagePossessed(number, PageBuffer.CHANGED_RRELOAD);
			}
		}
	}
	
	public void RemoveSides(int marker)
	{
		// Turns both neighbours back into loaders. RemoveView ignores neighbours that are out of
		// range.
		RemoveView(marker + 1);
		RemoveView(marker - 1);
	}
	
	private void RemoveView(int number)
	{
		if(number >= 0 &&  number < buffer.getCount())
		{
			this.PagePossessed(number, PageBuffer.CHANGED_RESTORE);
		}
	}
	
	public void RemoveAllViews()
	{
		parent.removeAllViews();
	}

	@Override
	public void run()
	{
		// Every five seconds, checks the page the buffer reports as last. If its view still shows
		// a Preloader and its bitmap is available but not ready, the bitmap is restored on this
		// thread. The view swap is posted to myHandler.
		while(hackWork)
		{
			try
			{
				Thread.sleep(5000);
				// Final so the posted runnable can capture it.
				final int curPage = buffer.getLastPage();
				BitmapInfo bi = buffer.getPageInfo(curPage); 
				int orientation = ZLAndroidApplication.Instance().getResources().getConfiguration().orientation;
				if(!bi.isReady(orientation) && bi.isAvailable(orientation))
				{
					LinearLayoutIndex v = getViewAtNumber(curPage);
					if(v != null && v.getChildCount() > 0)
					{
						//Take the first child
						View child = v.getChildAt(0);
						//If this is progress 
						if(child instanceof Preloader)
						{
							bi.Restore(orientation);
							myHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									PagePossessed(curPage, PageBuffer.CHANGED_RRELOAD);
								}
							});
						}
					}
				}
			}catch(Exception e)
			{
				// Any exception, including the interrupt from stopHack, ends the loop for good.
				if(LuncherActivity.DEBUG_MODE) e.printStackTrace();
				this.hackWork = false;
			}
		}
	}

}
