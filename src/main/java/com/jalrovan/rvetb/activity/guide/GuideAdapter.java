/*
 * Builds a fresh item_guide_pager view for each page the ViewPager asks for, fills it from the
 * image resource array and removes it again on destroyItem, so no page view is reused.
 */
package com.jalrovan.rvetb.activity.guide;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.jalrovan.rvetb.R;

/**
 * Guide pages, one image each (item_guide_pager). The start button shows on the last page only
 * and carries the listener given to setOnClickListener.
 */
public class GuideAdapter extends PagerAdapter {

	private Context mContext;
	private int[] mImages;
	private View.OnClickListener mOnClickListener;

	public GuideAdapter(Context context, int[] images) {
		mContext = context;
		mImages = images;
	}

	/**
	 * Read when a page is built: call it before the last page is instantiated, or that page keeps
	 * a null listener.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public int getCount() {
		return mImages != null ? mImages.length : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_guide_pager, container, false);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setImageResource(mImages[position]);
		Button startBtn = (Button) view.findViewById(R.id.start_btn);
		// With one image the only page is also the last and shows the button; an empty or null
		// array gives no pages.
		if (position == getCount() - 1) {
			startBtn.setVisibility(View.VISIBLE);
			startBtn.setOnClickListener(mOnClickListener);
		} else {
			// Hidden explicitly, whatever the layout's default.
			startBtn.setVisibility(View.GONE);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
