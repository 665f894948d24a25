/*
 * Start-screen tile that inflates start_item into itself and keeps its icon and label; setData
 * fills both from resource ids, and setTextColor recolours only the label.
 */
package pl.lorriren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.ralsalor.pdf.viewer.R;

/**
 * One tile of the start screen: an icon above its label (layout start_item).
 */
public class StartItem extends LinearLayout {
	private ImageView icon;
	private TextView text;

	public StartItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come before the lookups below, which find the two views only once the layout is
		// attached to this tile.
		LayoutInflater.from(context).inflate(R.layout.start_item, this);
		icon = (ImageView) findViewById(R.id.IcoImage);
		text = (TextView) findViewById(R.id.IcoText);
		setClickable(true);
	}

	public void setData(int textRes, int drawableRes) {
		text.setText(textRes);
		icon.setImageResource(drawableRes);
	}

	public void setTextColor(int color) {
		text.setTextColor(color);
	}
}
