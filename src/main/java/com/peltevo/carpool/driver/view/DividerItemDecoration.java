/*
 * Reserves a gap after every row except the last and paints the divider drawable into it.
 * getItemOffsets and onDraw share isLast and thickness, so the gap that is laid out and the strip
 * that is painted match. Vertical lists get the strip below each row, horizontal ones to its
 * right.
 */
package com.peltevo.carpool.driver.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) between the rows of a list laid out in the
 * given orientation (LinearLayoutManager.VERTICAL or HORIZONTAL).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	private final Drawable mDivider;
	private final int mOrientation;

	public DividerItemDecoration(Context context, int orientation) {
		// The attribute is resolved against the context's theme, and the TypedArray is recycled
		// once the drawable has been read.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		Drawable divider = a.getDrawable(0);
		a.recycle();
		// a plain grey line when the theme has none
		mDivider = divider != null ? divider : new ColorDrawable(Color.LTGRAY);
		mOrientation = orientation;
	}

	private int thickness() {
		int size = mOrientation == LinearLayoutManager.VERTICAL ? mDivider.getIntrinsicHeight()
				: mDivider.getIntrinsicWidth();
		// A drawable with no intrinsic size, such as a ColorDrawable, reports -1, so the thickness
		// falls back to one pixel.
		return size > 0 ? size : 1;
	}

	private boolean isLast(View child, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(child);
		// A child with NO_POSITION, for example one being removed, is treated as last and gets no
		// gap and no line.
		return position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (isLast(view, parent, state)) {
			outRect.set(0, 0, 0, 0);
		} else if (mOrientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, thickness());
		} else {
			outRect.set(0, 0, thickness(), 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int size = thickness();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (isLast(child, parent, state)) {
				continue;
			}
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (mOrientation == LinearLayoutManager.VERTICAL) {
				// Adding the margin and the translation keeps the line under the row while it
				// moves. For example, bottom 300, margin 8 and translationY 4 put the line at y
				// 312.
				int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
				mDivider.setBounds(parent.getPaddingLeft(), top,
						parent.getWidth() - parent.getPaddingRight(), top + size);
			} else {
				int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
				mDivider.setBounds(left, parent.getPaddingTop(), left + size,
						parent.getHeight() - parent.getPaddingBottom());
			}
			mDivider.draw(c);
		}
	}
}
