/*
 * Stands in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger by Jeff Gilfelt,
 * not on Maven Central): a small TextView badge laid over a target view. Own code, only the
 * members the app calls.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;

	private int horizontalMargin;
	private int verticalMargin;
	private int badgeColor = 0xffcc3333;

	/**
	 * Puts the target into a new FrameLayout at the target's place in its parent, with the badge
	 * (hidden until show()) on top of it.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (5 * density);
		setPadding(pad, 0, pad, 0);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * density));
		setMinHeight((int) (18 * density));
		horizontalMargin = verticalMargin = (int) (5 * density);
		applyBackground();
		setVisibility(View.GONE);
		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) target.getParent();
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			group.removeView(target);
			FrameLayout container = new FrameLayout(context);
			group.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this);
			applyLayout();
		}
	}

	public void setBadgeBackgroundColor(int color) {
		badgeColor = color;
		applyBackground();
	}

	/** Only POSITION_TOP_RIGHT is used, and the badge always sits there. */
	public void setBadgePosition(int position) {
		applyLayout();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
		applyLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyBackground() {
		float r = 9 * getResources().getDisplayMetrics().density;
		float[] radii = new float[8];
		Arrays.fill(radii, r);
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
		shape.getPaint().setColor(badgeColor);
		setBackgroundDrawable(shape);
	}

	private void applyLayout() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// POSITION_TOP_RIGHT, the one position the home screen uses
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
		setLayoutParams(lp);
	}
}
