package com.jalrovan.rvetb.utils;

import android.view.View;

/**
 * Gives a view a "width" property (its layout width in pixels) for ObjectAnimator.
 */
public class ViewWrapper {
	private View mTarget;

	public ViewWrapper(View target) {
		this.mTarget = target;
	}

	public int getWidth() {
		return mTarget.getLayoutParams().width;
	}

	public void setWidth(int width) {
		mTarget.getLayoutParams().width = width;
		mTarget.requestLayout();
	}
}
