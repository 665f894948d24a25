/*
 * Reads the duration, side, handle and content ids, interpolator choice and two handle drawables
 * from XML attributes. Children are laid out vertically for TOP and BOTTOM and horizontally
 * otherwise. After inflation the panel finds its handle and content and takes the open state from
 * the content's visibility. toggle flips that state, slides the content and swaps the handle's
 * background.
 */
package pl.lorriren.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import pl.ralsalor.pdf.viewer.R;

/**
 * A panel whose content slides in from one side (position) and out again; the handle stays
 * shown. The content's visibility in the layout gives the starting state.
 */
public class SlidePanel extends LinearLayout {
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private int duration;
	private int position;
	private int handleId;
	private int contentId;
	private boolean linearFlying;
	private Drawable openedHandle;
	private Drawable closedHandle;

	private View handle;
	private View content;
	private boolean open;

	public SlidePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidePanel);
		// Unset attributes give 500 ms, side TOP, ids 0 and decelerating motion.
		duration = a.getInteger(R.styleable.SlidePanel_animationDuration, 500);
		position = a.getInteger(R.styleable.SlidePanel_position, TOP);
		handleId = a.getResourceId(R.styleable.SlidePanel_handle, 0);
		contentId = a.getResourceId(R.styleable.SlidePanel_content, 0);
		linearFlying = a.getBoolean(R.styleable.SlidePanel_linearFlying, false);
		openedHandle = a.getDrawable(R.styleable.SlidePanel_openedHandle);
		closedHandle = a.getDrawable(R.styleable.SlidePanel_closedHandle);
		a.recycle();
		setOrientation(position == TOP || position == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		// contentId must name a descendant, since content is used here without a null check.
		open = content.getVisibility() == VISIBLE;
		updateHandle();
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Slides the content in or out; true when the panel is open afterwards.
	 */
	public boolean toggle() {
		open = !open;
		// -1 means one full own width or height toward the top or left; 1 means toward the bottom
		// or right.
		float from = (position == TOP || position == LEFT) ? -1 : 1;
		boolean vertical = position == TOP || position == BOTTOM;
		// For example, opening a LEFT panel gives X from -1 to 0 and Y from 0 to 0, so the content
		// starts one width to the left and slides into place; closing gives X from 0 to -1.
		float fromX = vertical ? 0 : (open ? from : 0), toX = vertical ? 0 : (open ? 0 : from);
		float fromY = vertical ? (open ? from : 0) : 0, toY = vertical ? (open ? 0 : from) : 0;
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(duration);
		anim.setInterpolator(linearFlying ? new LinearInterpolator() : new DecelerateInterpolator());
		if (open) {
			// The content is made visible before animating so it is laid out and drawn while it
			// slides in.
			content.setVisibility(VISIBLE);
		} else {
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// open is checked again at the end because toggle may have reopened the panel
					// during the closing slide; in that case the content stays visible.
					if (!open)
						content.setVisibility(GONE);
				}
			});
		}
		content.startAnimation(anim);
		updateHandle();
		return open;
	}

	private void updateHandle() {
		Drawable d = open ? openedHandle : closedHandle;
		// The handle changes only when both the handle view and the matching drawable exist.
		if (handle != null && d != null)
			handle.setBackgroundDrawable(d);
	}
}
