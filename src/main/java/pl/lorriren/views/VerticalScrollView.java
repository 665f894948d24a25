package pl.lorriren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that takes over a touch only when it moves more up or down than sideways, so the
 * recommended pager inside it keeps the horizontal swipes.
 */
public class VerticalScrollView extends ScrollView {
	private float startX, startY;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			super.onInterceptTouchEvent(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - startX) > Math.abs(ev.getY() - startY))
				return false;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
