/*
 * Popup panel with five font-size buttons, day and night mode buttons and a screen-brightness seek
 * bar. createControlPanel must run first: it loads the icons, allocates the button cache and
 * creates myWindow, and update and show_ refresh through setupNavigation only once myWindow
 * exists. setupNavigation keeps an eight-point size range, stored as minRange and maxRange in
 * default shared preferences, around the current font size and highlights the matching button.
 * onClick turns a zoom button into minRange plus 0, 2, 4, 6 or 8 and applies it through
 * setFontSize, which repaints and calls update.
 */
package org.geometerplus.android.fbreader;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.geometerplus.zlibrary.ui.android.R;

public class TextOptionPopup extends PopupPanel implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	final static String ID = "TextOptionPopup";

	private Bitmap image;
	private Bitmap image_black;
	/**
	 * Cached button backgrounds, indexed by the button's position in zoom_group.
	 */
	private Bitmap[] images;
	/**
	 * Stays -1 until setupNavigation first computes a step, so it matches no button position.
	 */
	private int selected;
	private FBReaderApp Reader;
	final static int fontSize = 18;
	/**
	 * Read once at construction; its FontSizeOption supplies the current, default, minimum and
	 * maximum sizes.
	 */
	private ZLTextBaseStyle baseStyle;

	TextOptionPopup(FBReaderApp fbReader) {
		super(fbReader);
		selected = -1;
		Reader = fbReader;
		baseStyle = ZLTextStyleCollection.Instance().getBaseStyle();
	}

	@Override
	public void createControlPanel(FBReader activity, RelativeLayout root,
			PopupWindow.Location location) {

		// These are the plain and highlighted icons that setupNavigation scales to draw each zoom
		// button.
		image = BitmapFactory.decodeResource(root.getResources(),
				R.drawable.ic_tekst);
		image_black = BitmapFactory.decodeResource(root.getResources(),
				R.drawable.ic_tekst_black);
		// setupNavigation fills these slots, and an empty slot forces a redraw.
		images = new Bitmap[5];

		myWindow = new PopupWindow(activity, root, location, true);
		View layout = activity.getLayoutInflater().inflate(
				R.layout.text_option, myWindow, false);
		Button biale = (Button) layout.findViewById(R.id.btn_mode_day);
		Button czarne = (Button) layout.findViewById(R.id.btn_mode_night);
		biale.setOnClickListener(this);
		czarne.setOnClickListener(this);
		biale.setText(ZLResource.resource("nextoReader").getResource(
				"day_mode").getValue());
		czarne.setText(ZLResource.resource("nextoReader").getResource(
				"night_mode").getValue());
		SeekBar seek = (SeekBar) layout.findViewById(R.id.screen_brith_bar);
		seek.setOnSeekBarChangeListener(this);
		LinearLayout zoomGroup = (LinearLayout) layout.findViewById(R.id.zoom_group);
		int count = zoomGroup.getChildCount();
		for (int i = 0; i < count; i++) {
			Button btn = (Button) zoomGroup.getChildAt(i);
			btn.setOnClickListener(this);
		}
		myWindow.addView(layout);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected void update() {
		if (myWindow != null) {
			setupNavigation(myWindow);
		}
	}

	@Override
	protected void show_() {
		super.show_();
		ZLApplication.Instance().doAction("selectionClear");
		if (myWindow != null) {
			setupNavigation(myWindow);
		}
	}

	private void setFontSize(int size) {
		ZLIntegerRangeOption option = ZLTextStyleCollection.Instance()
				.getBaseStyle().FontSizeOption;
		option.setValue(size);

		// Caches are cleared before the repaint, and update then re-runs setupNavigation so the
		// highlight follows the new size.
		Reader.clearTextCaches();
		Reader.getViewWidget().repaint();
		this.update();
	}

	private void setupNavigation(PopupWindow panel) {
		boolean update = false;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(panel.getContext());
		// With no stored values, the range is the default size minus 4 to plus 4, covered by five
		// buttons two points apart.
		int minRange = preferences.getInt("minRange",
				baseStyle.FontSizeOption.getDefaultValue() - 4);
		int maxRange = preferences.getInt("maxRange",
				baseStyle.FontSizeOption.getDefaultValue() + 4);
		if (baseStyle.FontSizeOption.getValue() < minRange
				|| baseStyle.FontSizeOption.getValue() > maxRange) {
			// Font size left the stored range: re-center the five zoom steps around it
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			// Clamps the range to the option's limits. With limits 6..40, size 8 gives 6..14, size
			// 38 gives 32..40, and size 20 gives 16..24.
			if ((baseStyle.FontSizeOption.getValue() - 4) < baseStyle.FontSizeOption
					.getMinValue()) {
				preferencesEditor.putInt("minRange",
						baseStyle.FontSizeOption.getMinValue());
				preferencesEditor.putInt("maxRange",
						baseStyle.FontSizeOption.getMinValue() + 8);
			} else if ((baseStyle.FontSizeOption.getValue() + 4) > baseStyle.FontSizeOption
					.getMaxValue()) {
				preferencesEditor.putInt("minRange",
						baseStyle.FontSizeOption.getMaxValue() - 8);
				preferencesEditor.putInt("maxRange",
						baseStyle.FontSizeOption.getMaxValue());
			} else {
				preferencesEditor.putInt("minRange",
						baseStyle.FontSizeOption.getValue() - 4);
				preferencesEditor.putInt("maxRange",
						baseStyle.FontSizeOption.getValue() + 4);
			}
			preferencesEditor.commit();
			// The size's step in the new range: the middle one unless the range was clamped.
			int step = (4 - (preferences.getInt("maxRange", maxRange) - baseStyle.FontSizeOption.getValue()) / 2);
			if (selected != step) {
				update = true;
			}
			selected = step;
		} else {
			// Integer division rounds odd offsets toward the larger button. For range 16..24 and
			// size 21, the step is 4 - 3 / 2 = 3, the 22-point button.
			int step = (4 - (maxRange - baseStyle.FontSizeOption.getValue()) / 2);
			if (selected != step) {
				update = true;
			}
			selected = step;
		}
		if (!update) {
			// A missing cached bitmap forces a redraw even when the selection has not changed, as
			// on the first pass.
			if (images[0] == null || images[1] == null || images[2] == null
					|| images[3] == null || images[4] == null) {
				update = true;
			}
		}
		if (update) {
			LinearLayout zoomGroup = (LinearLayout) panel
					.findViewById(R.id.zoom_group);
			int count = zoomGroup.getChildCount();
			Bitmap lay_bmp = null;
			Bitmap scaled_bmp = null;
			// Button i's icon is scaled to half size plus diff * i. For a 100-pixel icon and five
			// buttons, diff is 10 and the icons measure 50, 60, 70, 80 and 90.
			int diff = image.getHeight() / 2 / count;
			int width = image.getWidth();
			int height = image.getHeight();
			for (int i = 0; i < count; i++) {
				Button btn = (Button) zoomGroup.getChildAt(i);
				scaled_bmp = Bitmap.createScaledBitmap(
						(i == selected) ? image_black : image, width / 2 + diff
								* i, height / 2 + diff * i, true);
				// Each background is a full-size white canvas, and the selected button also gets a
				// light gray rounded rectangle.
				lay_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(lay_bmp);
				Paint white = new Paint();
				white.setColor(Color.WHITE);
				canvas.drawRect(0, 0, width, height, white);
				if (i == selected) {
					Paint gray = new Paint();
					gray.setColor(Color.LTGRAY);
					canvas.drawRoundRect(new RectF(0, 0, width, height), 5, 5,
							gray);
				}
				// The offset works out to half the leftover space, which centers the icon: a
				// 90-pixel icon on button 4 sits at 45 - 40 = 5.
				canvas.drawBitmap(scaled_bmp, scaled_bmp.getWidth() / 2 - diff
						* i, scaled_bmp.getHeight() / 2 - diff * i, null);
				btn.setBackgroundDrawable(new BitmapDrawable(lay_bmp));
				// Later passes with an unchanged selection reuse these bitmaps instead of drawing
				// them again.
				images[i] = lay_bmp;
			}
		} else {
			LinearLayout zoomGroup = (LinearLayout) panel
					.findViewById(R.id.zoom_group);
			int count = zoomGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				Button btn = (Button) zoomGroup.getChildAt(i);
				btn.setBackgroundDrawable(new BitmapDrawable(images[i]));
			}
		}
		// The brightness label, with %1 replaced by the value, and the seek bar are refreshed on
		// every call, whether or not the buttons were redrawn.
		int brigth = ZLibrary.Instance().getScreenBrightness();
		final TextView tv = (TextView) panel.findViewById(R.id.screen_brith_text);
		tv.setText(ZLResource.resource("nextoReader").getResource("bright").getValue().replace("%1",String.valueOf(brigth)));
		final SeekBar seek = (SeekBar) panel.findViewById(R.id.screen_brith_bar);
		seek.setProgress(brigth);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(v.getContext());
		// Only minRange is needed, since the buttons sit two points apart from it and btn_zoom5's
		// minRange + 8 equals the maxRange that setupNavigation stores.
		int minRange = preferences.getInt("minRange",
				baseStyle.FontSizeOption.getDefaultValue() - 4);

		if (v.getId() == R.id.btn_zoom1) {
			this.setFontSize(minRange);
		} else if (v.getId() == R.id.btn_zoom2) {
			this.setFontSize(minRange + 2);
		} else if (v.getId() == R.id.btn_zoom3) {
			this.setFontSize(minRange + 4);
		} else if (v.getId() == R.id.btn_zoom4) {
			this.setFontSize(minRange + 6);
		} else if (v.getId() == R.id.btn_zoom5) {
			this.setFontSize(minRange + 8);
		} else if (v.getId() == R.id.btn_mode_day) {
			ZLApplication.Instance().doAction("day");
		} else if (v.getId() == R.id.btn_mode_night) {
			ZLApplication.Instance().doAction("night");
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags change brightness, so the setProgress call in setupNavigation does not
		// write the value back.
		if (fromUser){
			ZLibrary.Instance().setScreenBrightness(progress);
			}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
