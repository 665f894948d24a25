/*
 * Full-screen page that shows a bundled HTML asset in a transparent WebView and can be closed only
 * with its exit button. The bottom close bar is styled for the current skin when the page is
 * created.
 */
package pl.lorriren.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import pl.ralsalor.pdf.viewer.R;
import pl.lorriren.structs.Skin;
import pl.lorriren.views.NavigationBar;

public class WhatsNewActivity extends BaseActivity implements View.OnClickListener {

	public static final String ACTIVITY_TRACK_NAME = "WidokCoNowego";

	private View NavigationBottomClose;
	private View NavigationSeparator;

	/**
	 * Consumes every key, back and menu included. Keys therefore cannot leave this screen, and
	 * only onClick's finish() closes it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return true;
		}
	}

	/**
	 * Gives the bottom close bar the gradient for the current skin. Any skin other than SKIN_PLAY
	 * or SKIN_WP gets the default gradient.
	 */
	public void ReloadSkin() {
		int gradientRid = R.drawable.navigation_gradient;
		switch (Skin.getSkin()) {
		case Skin.SKIN_PLAY:
			gradientRid = R.drawable.navigation_gradient_play;
			break;
		case Skin.SKIN_WP:
			gradientRid = R.drawable.navigation_gradient_wp;
			break;
		}
		NavigationBottomClose.setBackgroundResource(gradientRid);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLeftMenu(false);
		setContentView(R.layout.whatsnews);

		this.body = findViewById(R.id.Body);

		navigation = (NavigationBar) findViewById(R.id.NavigationTopBar);

		NavigationBottomClose = findViewById(R.id.NavigationBottomClose);
		NavigationSeparator = findViewById(R.id.NavigationSeparator);

		navigation.ButtonHideAll();
		navigation.HeaderSetText(R.string.whatsnews);

		((Button) this.findViewById(R.id.WhatsNewExit)).setOnClickListener(this);
		
		WebView wv = (WebView) findViewById(R.id.CoNowego);
		// A transparent background lets the layout's own background show behind the HTML page.
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.loadUrl("file:///android_asset/whatsnew.html");
		
		this.myHandler = new Handler();

		this.ReloadSkin();
	}

	@Override
	public void onClick(View v) {
		// Any registered click finishes the activity. The exit button is the only view registered
		// with this listener.
		this.finish();
	}

}
