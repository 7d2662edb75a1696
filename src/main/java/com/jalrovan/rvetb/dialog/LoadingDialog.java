/*
 * A dialog holding one image that spins while the dialog is on screen: onStart starts the loading
 * animation on it and onStop clears it.
 */
package com.jalrovan.rvetb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.jalrovan.rvetb.R;

/**
 * The "please wait" dialog shown while a request runs (layout loading_dialog): a turning image.
 */
public class LoadingDialog extends Dialog {
	private View mImgLoading;

	public LoadingDialog(Context context) {
		super(context, R.style.loading_dialog_style);
		setContentView(R.layout.loading_dialog);
		mImgLoading = findViewById(R.id.img_loading);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mImgLoading.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading));
	}

	@Override
	protected void onStop() {
		// Clearing here pairs with onStart, so each showing starts the animation afresh.
		mImgLoading.clearAnimation();
		super.onStop();
	}
}
