/*
 * Runs the first-launch guide. GuideAdapter feeds the three guide images to a ViewPager, and a
 * PagerPointView below marks the current page. Selecting a page moves the highlighted dot and
 * hides the dots on the last page. The start button and the back key both call toNextActivity.
 * That method records that the guide was seen and opens the login screen or the main screen,
 * depending on whether a phone number is stored.
 */
package com.jalrovan.rvetb.activity.guide;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.base.MainActivity;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private GuideAdapter mAdapter;

	/**
	 * The pager's page count and the dot count both come from this array through the adapter.
	 */
	private int[] images = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};
	private int currtentPosition = 0;
	private PagerPointView mPagerPointView;
	/**
	 * Handed to the adapter; only a view with id start_btn leads on.
	 */
	private View.OnClickListener startBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.start_btn) {
				toNextActivity();
			}
		}
	};
	private SharedPreferences mPreferences;
	private final int animTime = 3000;
	private ObjectAnimator colorAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initView();
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerPointView = (PagerPointView) findViewById(R.id.pagerPointView);
		mAdapter = new GuideAdapter(this, images);
		mAdapter.setOnClickListener(startBtnClick);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		currtentPosition = 0;

		mPagerPointView.setPosition(PagerPointView.POSITION_HORIZONTAL);
		mPagerPointView.setPointBitmap(getResources(), R.drawable.dot2);
		mPagerPointView.setSelectPointBitmap(getResources(), R.drawable.dot1);
		// Dot count, bitmaps and padding are all set before the view first measures, because its
		// setters do not trigger a new layout.
		mPagerPointView.setMaxCount(mAdapter.getCount());
		mPagerPointView.setCurrentIndex(0);
		mPagerPointView.setPointPadding(getResources().getDimensionPixelSize(R.dimen.paper_point_padding));
	}

	public void toNextActivity() {
		Intent intent;
		mPreferences = getSharedPreferences("app_config", MODE_PRIVATE);
		// An empty stored phone number, or no key at all, sends the user to LoginActivity.
		String username = mPreferences.getString("user_phone_num", "");
		if ("".equals(username)) {
			intent = new Intent(GuideActivity.this, LoginActivity.class);
		} else {
			intent = new Intent(GuideActivity.this, MainActivity.class);
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("first_login", 2);
		// commit writes synchronously, so first_login is stored before the next screen starts.
		editor.commit();
		startActivity(intent);
		// Finishing removes the guide from the back stack, so going back from the next screen does
		// not return here.
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updataAnimation(positionOffset);
		currtentPosition = position;
	}

	@Override
	public void onPageSelected(int position) {
		mPagerPointView.setCurrentIndex(position);
		// With 3 pages, position 2 satisfies 3 - 1 <= 2 and the dots hide; positions 0 and 1 show
		// them.
		if ((mAdapter.getCount() - 1) <= position) {
			mPagerPointView.setVisibility(View.GONE);
		} else {
			mPagerPointView.setVisibility(View.VISIBLE);
		}
	}

	public void updataAnimation(float positionOffset) {
		if (colorAnimation == null) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the guide the same way the start button does, instead of just closing it.
		toNextActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
