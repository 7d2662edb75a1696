package com.jalrovan.rvetb.activity.forum;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the banner: the views are built by the caller (one ImageView per advert) and shown as
 * they are.
 */
public class BannerAdapter extends PagerAdapter {

	private Context mContext;
	private List<View> mViews;

	public BannerAdapter(Context context, List<View> views) {
		mContext = context;
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews != null ? mViews.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
