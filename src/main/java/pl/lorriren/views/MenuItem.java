/*
 * A clickable menu row that builds its own icon and label in code, with the icon placed before the
 * label in a vertically centred horizontal layout. The initial image, text and clickability come
 * from the optional LeftMenu styleable attributes, and the size, padding, colour and bold face
 * come from resources. LeftMenu later replaces the colour and icon through setViewStyle and calls
 * ReloadSkin, which changes only the row background to match the Skin.
 */
package pl.lorriren.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;

public class MenuItem extends LinearLayout implements SkinReloader {
    /**
     * Created in init, never inflated, so they exist for every constructor path.
     */
    private ImageView imageV;
    private TextView textV;

    public MenuItem(Context context) {
        super(context);
        init(context, null);
    }

    public MenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * attrs is null when the row is built in code, and then none of the hasValue checks pass, so
     * the row starts with no image and no text but is still clickable.
     */
    private void init(Context context, AttributeSet attrs) {
        this.setBackgroundResource(R.drawable.left_menu_bcg);
        imageV = new ImageView(getContext());
        // Provisional params: the icon's wrap-content size is replaced further down by a square of
        // menu_icon_dim.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageV.setLayoutParams(layoutParams);

        textV = new TextView(getContext());
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textV.setLayoutParams(layoutParams);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LeftMenu);
        if (a.hasValue(R.styleable.LeftMenu_image)) {
            imageV.setImageDrawable(a.getDrawable(R.styleable.LeftMenu_image));
        }
        if (a.hasValue(R.styleable.LeftMenu_text)) {
            textV.setText(a.getString(R.styleable.LeftMenu_text));
        }

        // Clickable defaults to true both when the attribute is absent and in the getBoolean
        // fallback.
        if (a.hasValue(R.styleable.LeftMenu_clickable)) {
            setClickable(a.getBoolean(R.styleable.LeftMenu_clickable, true));
        } else {
            setClickable(true);
        }

        setGravity(Gravity.CENTER_VERTICAL);
        // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.menu_text_size_sub));
        int pad = (int) getResources().getDimension(R.dimen.menu_item_padding);
        textV.setPadding(pad, 0, 0, 0);
        textV.setTextColor(getResources().getColor(R.color.menu_left_text));
        textV.setTypeface(null, Typeface.BOLD);

        pad = (int) getResources().getDimension(R.dimen.menu_icon_dim);
        imageV.setLayoutParams(new LayoutParams(pad, pad));

        this.addView(imageV);
        this.addView(textV);

        // Released only after every attribute has been read; reading from the array after recycle
        // is not allowed.
        a.recycle();
    }

    /**
     * textColorId goes straight to setTextColor, so it must be a resolved colour value, as
     * LeftMenu supplies from getColor, not a resource id.
     */
    public void setViewStyle(int textColorId, int imageResId) {
        textV.setTextColor(textColorId);
        imageV.setImageResource(imageResId);
    }

    public void setImage(int resId) {
        imageV.setImageResource(resId);
    }

    /**
     * textstringId is a string resource id; setDataText takes literal text instead.
     */
    public void setData(int textstringId, int imageResId) {
        textV.setText(textstringId);
        imageV.setImageResource(imageResId);
    }

    public void setDataText(CharSequence data) {
        textV.setText(data);
    }

    /**
     * Changes only the background drawable. Text colour and icon keep whatever setViewStyle last
     * set, so a skin change needs LeftMenu.ReloadSkin to update them.
     */
    @Override
    public void ReloadSkin() {
        int leftMenuBcg = R.drawable.left_menu_bcg;
        switch (Skin.getSkin()) {
            case Skin.SKIN_WP:
                leftMenuBcg = R.drawable.left_menu_bcg_wp;
                break;

            default:
                break;
        }
        setBackgroundResource(leftMenuBcg);
    }
}
