package pl.lorriren.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Klasa warstwowa,
 *
 */
public class PageCanvas extends FrameLayout{

	private ImageView orginal;
	private ZoomSurface surface;

	/**
	 * @param context
	 */
	public PageCanvas(Context context, PageBuffer buffer) {
		super(context);
		init(context,buffer);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public PageCanvas(Context context, AttributeSet attrs, PageBuffer buffer) {
		super(context, attrs);
		init(context,buffer);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PageCanvas(Context context, AttributeSet attrs, int defStyle, PageBuffer buffer) {
		super(context, attrs, defStyle);
		init(context,buffer);
	}

	/**
	 * init
	 * @param context
	 * @param buffer
	 */
	private void init(Context context, PageBuffer buffer){
				
		// The image is added first and the ZoomSurface second, so zoomed regions are drawn above
		// the page. Both fill the frame.
		orginal = new ImageView(context);
		orginal.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		
		addView(orginal);
		
		surface = new ZoomSurface(context,buffer);
		surface.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		addView(surface);
	}

	/**
	 * ustawia nowy bitmape widoku
	 * @param bmp
	 */
	public void setImageBitmap(Bitmap bmp){
		orginal.setImageBitmap(bmp);
	}	
	/**
	 * Pobiera obiekt na ktorym nalezy wyswietlic obrazek
	 * @return
	 */
	public ImageView getImage(){return orginal;}
	/**
	 * Obiekt zawierajacy obiekci typu surface zawierajacy canvas
	 * @return
	 */
	public ZoomSurface getSurface(){return surface;}
	
}
