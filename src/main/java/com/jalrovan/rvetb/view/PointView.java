/*
 * Shows a horizontal row of dot images as a banner page indicator. setCountOfPoint rebuilds the
 * children, one ImageView per page. setCurrentPoint then gives the chosen index the selected image
 * (selectPoint, or banner_point2 when unset) and every other dot the normal one (point, or
 * banner_point1). Images set with setPointRes or setSelectPointRes apply only to calls made after
 * them. setCurrentPoint expects the children to be exactly the count ImageViews made by the last
 * setCountOfPoint.
 */
package com.jalrovan.rvetb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrovan.rvetb.R;

/**
 * 广告栏小圆点 默认两种状态  修改状态需要图片资源
 */
public class PointView extends LinearLayout {
	
	private Context context;
	private int currentPoint = 0;
	
	private int count;
	private int point = 0;
	private int selectPoint = 0;
	public PointView(Context context) {
		super(context);
		this.context = context;
	}
	
	public PointView(Context context , AttributeSet attrs) {
		super(context , attrs);
		this.context = context;
	}
	

	
	@SuppressWarnings("deprecation")
	public void setCountOfPoint(int viewCount) {
		count = viewCount;
		setOrientation(HORIZONTAL);
		this.removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(context);
			// Each dot, the first included, gets gd_w_size of left padding as spacing.
			imageView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.gd_w_size), 0, 0, 0);
			if (point!=0) {
				imageView.setImageResource(point);
			} else {
				imageView.setImageResource(R.drawable.banner_point1);
			}
			this.addView(imageView);
		}
	}
	
	public void setCurrentPoint(int currentPoint) {
		for (int i = 0; i < count; i++) {
			//选中
			if (i==currentPoint) {
				ImageView imageView = (ImageView) this.getChildAt(i);
				if (selectPoint!=0) {
					imageView.setImageResource(selectPoint);
				} else {
					imageView.setImageResource(R.drawable.banner_point2);
				}
			} else {
				ImageView imageView = (ImageView) this.getChildAt(i);
				if (point!=0) {
					imageView.setImageResource(point);
				} else {
					imageView.setImageResource(R.drawable.banner_point1);
				}
			}
		}
	}
	
	public void setPointRes(int res) {
		this.point = res;
	}
	public void setSelectPointRes(int res) {
		this.selectPoint = res;
	}
	public int getCount() {
		return count;
	}
	
	
	
	
}
