/*
 * Inflates a small layout holding an arrow image and picks that image from the current skin.
 * ReloadSkin runs once from init and can be called again after the skin changes.
 */
package pl.lorriren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;

public class FreePlayButton extends LinearLayout implements SkinReloader
{
	private ImageView FreeArrow;

	public FreePlayButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FreePlayButton(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		// Inflated through the application context and attached directly to this view.
		LayoutInflater inflater = (LayoutInflater) ZLAndroidApplication.Instance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.free_play_button, this);
		FreeArrow = (ImageView) findViewById(R.id.FreeArrow);
		ReloadSkin();
	}
	
	@Override
	public void ReloadSkin()
	{
		// Default arrow for any skin other than SKIN_PLAY and SKIN_WP.
		int freeArrowRid = R.drawable.free_play_arrow;
		
		switch (Skin.getSkin())
		{
		case Skin.SKIN_PLAY:
			freeArrowRid = R.drawable.free_play_arrow_play;
			break;
		case Skin.SKIN_WP:
			freeArrowRid = R.drawable.free_play_arrow_wp;
			break;

		default:
			break;
		}
		
		FreeArrow.setImageResource(freeArrowRid);
	}
}
