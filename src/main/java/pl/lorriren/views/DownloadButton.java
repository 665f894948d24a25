/*
 * A compound download button that inflates download_button into itself and holds a label, an arrow
 * image and a vertical separator. The label is set through setButtonLabel with text or a string
 * resource id. Skin colours are not applied at construction; ReloadSkin must be called, as
 * DownloadElement does from its own ReloadSkin.
 */
package pl.lorriren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;

public class DownloadButton extends LinearLayout implements SkinReloader{
private TextView DownloadText;
private ImageView DownloadArrow;
private View DownloadVSeparator;
	public DownloadButton(Context context) {
		super(context);
		init();
	}
	
	public DownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@Override
	public void ReloadSkin() {
		int borderRid = R.color.navigation_border;
		int imgArrowRid = R.drawable.download_arrow;
		switch (Skin.getSkin()) {
			case Skin.SKIN_PLAY:
				borderRid = R.color.navigation_border_play;
				imgArrowRid = R.drawable.download_arrow_play;
				break;
			case Skin.SKIN_WP:
				borderRid = R.color.navigation_border_wp;
				imgArrowRid = R.drawable.download_arrow_wp;
				break;
		}
		DownloadVSeparator.setBackgroundResource(borderRid);
		DownloadArrow.setImageResource(imgArrowRid);
		
	}
	
	/**
	 * Looks up the three child views that setButtonLabel and ReloadSkin depend on, so it must run
	 * before either.
	 */
	private void init(){
    	LayoutInflater inflater=(LayoutInflater) ZLAndroidApplication.Instance()
                                                                .getApplicationContext()
                                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.download_button, this);
    	DownloadText=(TextView)findViewById(R.id.DownloadText);
    	DownloadArrow=(ImageView)findViewById(R.id.DownloadArrow);
    	DownloadVSeparator=findViewById(R.id.DownloadVSeparator);

    
    }
	
	public void setButtonLabel(String text){
		DownloadText.setText(text);
	}
	
	public void setButtonLabel(int id){
		DownloadText.setText(id);
	}
}
