/*
 * A compound banner button: a LinearLayout that inflates baner_button into itself, keeps its text
 * and arrow image, gives the text a custom asset font and colours both for the current skin.
 * Callers set the label through either setButtonText overload, and ReloadSkin can be called again
 * after the skin changes.
 */
package pl.lorriren.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;

public class BanerButton extends LinearLayout implements SkinReloader {
    private TextView BanerButtonText;
    private ImageView ArrowImg;

    public BanerButton(Context context) {
        super(context);
        init(context);
    }

    public BanerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Both constructors end here, and it must run before any other method, since setButtonText and
     * ReloadSkin use the two views found here. The font is loaded from the given context's assets
     * on every construction.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) ZLAndroidApplication.Instance()
                .getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.baner_button, this);
        BanerButtonText = (TextView) findViewById(R.id.BanerButtonText);
        ArrowImg = (ImageView) findViewById(R.id.ArrowImg);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ArchitectsDaughter.ttf");
        BanerButtonText.setTypeface(tf);
        ReloadSkin();
    }

    public void setButtonText(int id) {
        BanerButtonText.setText(id);
    }

    public void setButtonText(CharSequence txt) {
        BanerButtonText.setText(txt);
    }

    @Override
    public void ReloadSkin() {
        int textColorRid = R.color.navigation_text_color;
        int imgArrowSrcRid = R.drawable.baner_button_arrow;
        switch (Skin.getSkin()) {
            case Skin.SKIN_PLAY:
                textColorRid = R.color.navigation_text_color_play;
                imgArrowSrcRid = R.drawable.baner_button_arrow_play;
                break;
            case Skin.SKIN_WP:
                textColorRid = R.color.navigation_text_color_wp;
                imgArrowSrcRid = R.drawable.baner_button_arrow_wp;
                break;
        }
        BanerButtonText.setTextColor(ZLAndroidApplication.Instance().getResources().getColor(textColorRid));
        ArrowImg.setImageResource(imgArrowSrcRid);

    }
}
