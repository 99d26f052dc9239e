package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small red round badge with white text, added as a child of the view it marks. Hidden until
 * shown.
 */
public class BadgeView extends TextView {
	private static final long ANIM_DURATION = 200;

	/** 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 center */
	private int mPosition = 2;

	public BadgeView(Context context) {
		super(context);
		int pad = dip(4);
		int radius = dip(8);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(radius);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setPadding(pad, 0, pad, 0);
		setMinWidth(2 * radius);
		setMinHeight(2 * radius);
		setVisibility(View.GONE);
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setBadgePosition(int position) {
		mPosition = position;
		applyPosition();
	}

	/**
	 * Places the badge in its parent where the parent's layout honours a gravity.
	 */
	private void applyPosition() {
		int gravity;
		switch (mPosition) {
		case 1:
			gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 3:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 4:
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case 5:
			gravity = Gravity.CENTER;
			break;
		default:
			gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		}
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = gravity;
		} else if (params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) params).gravity = gravity;
		} else {
			return;
		}
		setLayoutParams(params);
	}

	public void show(boolean animate) {
		show(animate ? fade(0, 1) : null);
	}

	public void show(Animation anim) {
		setVisibility(View.VISIBLE);
		if (anim != null) {
			startAnimation(anim);
		}
	}

	public void hide(boolean animate) {
		setVisibility(View.GONE);
		if (animate) {
			// a GONE view still draws its running animation
			startAnimation(fade(1, 0));
		}
	}

	private Animation fade(float from, float to) {
		Animation anim = new AlphaAnimation(from, to);
		anim.setDuration(ANIM_DURATION);
		return anim;
	}
}
