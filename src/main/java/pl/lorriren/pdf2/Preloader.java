/*
 * Builds a centered vertical loading indicator: an animated image above a single-line loading
 * message. The color field picks both the animation resource and the text color. init rebuilds the
 * children on every call, so setColor takes effect at once, and it starts the animation 50 ms
 * later through a posted Runnable.
 */
package pl.lorriren.pdf2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.ralsalor.pdf.viewer.R;

/**
 * Loading indicator: an animated image with a loading message below it.
 *
 */
public class Preloader extends LinearLayout
{
	/**
	 * COLOR_BLACK selects the black animation and black text; any other value, COLOR_WHITE
	 * included, selects the white ones.
	 */
	public final static int COLOR_BLACK = 0;
	public final static int COLOR_WHITE = 1;
	
	private int color = COLOR_BLACK;
	
	public Preloader(Context context)
	{
		super(context);
		init();
	}
	
	public Preloader(Context context,int color)
	{
		super(context);
		this.color = color;
		init();
	}
	
	public Preloader(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		init();
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
		init();
	}
	
	private void init()
	{
		// Old children are removed first, so a second init call from setColor replaces the image
		// and text instead of adding a second pair.
		removeAllViews();
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		ImageView imgV = new ImageView(getContext());
		imgV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imgV.setBackgroundResource(color == COLOR_BLACK ? R.anim.preloader_black : R.anim.preloader_white);
		// The cast relies on the chosen background resource being an animation drawable; it is
		// kept final so the delayed Runnable can start it.
		final AnimationDrawable loadingAnimation = (AnimationDrawable) imgV.getBackground();
		
		TextView tv = new TextView(getContext());
		tv.setText(this.getResources().getString(R.string.msg_pdf_loading));
		tv.setTextColor(color == COLOR_BLACK ? Color.BLACK : Color.WHITE);
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tv.setSingleLine();
		
		
		addView(imgV);
		addView(tv);
        // Start the animation after a short delay
		postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadingAnimation.start();
            }
        },50);
	}
}
