package pl.lorriren.pdf2;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout that remembers the number of the page it holds.
 */
public class LinearLayoutIndex extends LinearLayout {
	private final int index;

	public LinearLayoutIndex(Context context, int index) {
		super(context);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
