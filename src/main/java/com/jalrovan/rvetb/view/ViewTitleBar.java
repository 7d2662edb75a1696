package com.jalrovan.rvetb.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrovan.rvetb.R;

/**
 * The screens' own title bar (layout view_titlebar): a back button (img_back) and the title.
 */
public class ViewTitleBar extends FrameLayout {
	private View mBack;
	private TextView mTitle;

	public ViewTitleBar(Context context) {
		super(context);
		init(context);
	}

	public ViewTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_titlebar, this, true);
		mBack = findViewById(R.id.img_back);
		mTitle = (TextView) findViewById(R.id.title);
	}

	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/** The back button closes the given screen. */
	public void setBackFinish(final Activity activity) {
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/** The listener gets the back button itself (id img_back). */
	public void setBackClickListener(OnClickListener listener) {
		mBack.setOnClickListener(listener);
	}
}
