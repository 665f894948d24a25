/*
 * Draws the bitmaps of the zoomed page rectangles held by the PageBuffer, each shifted by the
 * currently visible region. startDrawRegion turns drawing on and redraws only when the region
 * changes. stopDrawingRegion turns it off and clears the region. Child views are drawn after the
 * fragments, on top of them.
 */
package pl.lorriren.pdf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws the zoomed region of a page.
 * The zoomed page is split into rectangles (RectB) whose bitmaps are drawn
 * relative to the currently visible region.
 *
 */
public class ZoomSurface extends RelativeLayout
{
	private RectF view;
	private PageBuffer buffer;
	/**
	 * This is set true only together with a stored region, and cleared together with it, so
	 * dispatchDraw reads view only while one is set.
	 */
	private boolean draw = false;
	
	public ZoomSurface(Context context, AttributeSet attrs, int defStyle,PageBuffer buffer)
	{
		super(context, attrs, defStyle);
		this.buffer = buffer;
		init(context);
	}

	public ZoomSurface(Context context, AttributeSet attrs,PageBuffer buffer)
	{
		super(context, attrs);
		this.buffer = buffer;
		init(context);
	}

	public ZoomSurface(Context context,PageBuffer buffer)
	{
		super(context);
		this.buffer = buffer;
		init(context);
	}
	
	public void stopDrawingRegion()
	{
		this.draw = false;
		view = null;
		invalidate();
	}
	
	public void startDrawRegion(RectF view)
	{
		// Regions are compared by their coordinates, so passing equal bounds again causes no
		// redraw; with no stored region any region is accepted.
		if(this.view == null || 
			this.view.left != view.left || this.view.top != view.top || 
			this.view.right != view.right || this.view.bottom != view.bottom)
		{
			this.draw = true;
			this.view = view;
			invalidate();
		}
	}
	
	private void init(Context context)
	{
		//No extra initialisation needed
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if(draw)
		{
			RectB[] rects = buffer.getDrawingRect();
			if(rects != null)
			{
				for(int i = 0; i < rects.length; i++)
				{
					// Page coordinates become surface coordinates: a rectangle with left 800 under
					// a view with left 600 is drawn at x 200.
					float x = rects[i].left - this.view.left;
					float y = rects[i].top - view.top;
					// Rectangles whose bitmap is missing or recycled are skipped, since isRecycled
					// is true for both.
					if(!rects[i].isRecycled()) canvas.drawBitmap(rects[i].getFragment(), x, y, new Paint());
				}
			}
		}
		super.dispatchDraw(canvas);
	}
}
