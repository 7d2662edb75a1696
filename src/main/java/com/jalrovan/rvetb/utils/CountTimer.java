package com.jalrovan.rvetb.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.jalrovan.rvetb.R;

/**
 * Counts down on the "get code" button: while it runs the button is not clickable and shows the
 * seconds left; at the end it shows get_code again and can be tapped.
 */
public class CountTimer extends CountDownTimer {
	private Context mContext;
	private Button mButton;

	public CountTimer(Context context, long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		this.mContext = context;
		this.mButton = button;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mButton.setClickable(false);
		mButton.setText(millisUntilFinished / 1000 + mContext.getString(R.string.re_get_code));
	}

	@Override
	public void onFinish() {
		mButton.setText(R.string.get_code);
		mButton.setClickable(true);
	}
}
