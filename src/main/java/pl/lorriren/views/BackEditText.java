package pl.lorriren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Search field of the navigation bar. The Back key pressed while the keyboard is up runs the
 * runnables added to it (the screen leaving search mode), each added once.
 */
public class BackEditText extends EditText {
	private ArrayList<Runnable> runnables = new ArrayList<Runnable>();

	public BackEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addRunnable(Runnable r) {
		if (!runnables.contains(r))
			runnables.add(r);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			for (Runnable r : runnables)
				r.run();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
