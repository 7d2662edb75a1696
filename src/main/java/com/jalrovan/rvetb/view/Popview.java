/*
 * A PopupWindow the size of the display that inflates view_popup and stacks rows in its container.
 * Callers add rows with addItem or addContentView and then call show. show anchors the popup at
 * the bottom of the window's decor view and fades the container in over one second.
 */
package com.jalrovan.rvetb.view;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.utils.LogUtil;

public class Popview extends PopupWindow {
	private Window window;
	private Point point;
	private LinearLayout llContain;
	public static final int NORMAL = 0X11;
	public static final int CANCEL = 0X22;
	
	public Popview(final Window window) {
		this.window = window;
		point = new Point();
		// The size is taken once, at construction, so a later rotation does not resize the popup.
		window.getWindowManager().getDefaultDisplay().getSize(point);
		setHeight(point.y);
		setWidth(point.x);
		setContentView(LayoutInflater.from(window.getContext()).inflate(R.layout.view_popup, null));
		llContain = (LinearLayout) getContentView().findViewById(R.id.container);
	}
	
	public void setllContainBackground(int idRes) {
		llContain.setBackgroundResource(idRes);
	}
	
	
	public void show() {
		showAtLocation(window.getDecorView(), Gravity.BOTTOM, 0, 0);
		// ObjectAnimator turns "Alpha" into setAlpha; the fade from 0 to 1 starts after the popup
		// is shown.
		ObjectAnimator.ofFloat(llContain, "Alpha",0 , 1).setDuration(1000).start();
	}
	
	
	public void addItem(String itemName , int type , OnClickListener clickListener) {
		ViewGroup item = (ViewGroup) LayoutInflater.from(window.getContext()).inflate(R.layout.view_popup_item, null);
		TextView textView = (TextView) item.findViewById(R.id.content);
		textView.setText(itemName);
		// Rows appear in call order; the row has not been measured yet, so the logged height is 0.
		llContain.addView(item);
		LogUtil.e("aaa", "hei"+item.getMeasuredHeight());
		if (clickListener!=null) {
			// The listener is set on the text view alone and does not dismiss the popup; the
			// caller must call dismiss if it should close.
			textView.setOnClickListener(clickListener);
		} else {
			// without a listener the item just closes the popup
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
	
	public void addContentView(View contentView) {
		llContain.addView(contentView);
	}
	
	
	
}
