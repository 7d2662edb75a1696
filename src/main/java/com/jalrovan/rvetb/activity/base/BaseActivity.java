/*
 * Gives each screen that extends it one loading dialog, built on first use, shown at most once at
 * a time and dismissed on destroy, and records the screen as RvetApplication.currentActivity
 * whenever it resumes.
 */
package com.jalrovan.rvetb.activity.base;

import android.app.Activity;

import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;

/**
 * Base of the app's screens: a shared loading dialog and RvetApplication.currentActivity kept on
 * the screen in front.
 */
public class BaseActivity extends Activity {
	private LoadingDialog mBaseLoadingDialog;

	@Override
	protected void onResume() {
		super.onResume();
		RvetApplication.currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		cancelLoadingDialog();
		// Cleared only while it still points here, so a screen that resumed before this one is
		// destroyed stays recorded.
		if (RvetApplication.currentActivity == this) {
			RvetApplication.currentActivity = null;
		}
		super.onDestroy();
	}

	public void showLoadingDialog() {
		if (mBaseLoadingDialog == null) {
			mBaseLoadingDialog = new LoadingDialog(this);
		}
		if (!isFinishing() && !mBaseLoadingDialog.isShowing()) {
			mBaseLoadingDialog.show();
		}
	}

	public void cancelLoadingDialog() {
		if (mBaseLoadingDialog != null && mBaseLoadingDialog.isShowing()) {
			mBaseLoadingDialog.dismiss();
		}
	}
}
