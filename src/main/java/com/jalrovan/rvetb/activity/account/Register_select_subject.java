/*
 * Builds a drop-down popup of subject buttons and shows it anchored under a given view. Every
 * subject button and the confirm button share the click listener supplied by the caller, which
 * tells them apart by view id. The window is created lazily on the first showPopup and reshown on
 * later calls. closePopup discards it, so the next showPopup inflates it afresh.
 */
package com.jalrovan.rvetb.activity.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.utils.LogUtil;

/* 选择科目 */
public class Register_select_subject {
	private View contentView;
	private Activity mcontext;
	private PopupWindow mPopupWindow;
	/**
	 * Supplied by the caller and attached to all eleven buttons; this class handles no clicks
	 * itself.
	 */
	private View.OnClickListener monClickListener;

	private View view;
	private Button yanke_btn, yake_btn, mk_btn, nk_btn, gwk_btn, yxk_btn,
			zlk_btn, pwk_btn, xxgk_btn, pfk_btn;// 科目按钮
	private Button okButton;// 确定按钮

	public Register_select_subject(Activity context, View view,
			android.view.View.OnClickListener onClicklistener) {
		this.mcontext = context;
		this.view = view;
		this.monClickListener = onClicklistener;
	}

	private void initPopupWindow() {
		LayoutInflater mLayoutInflater = (LayoutInflater) this.mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = mLayoutInflater.inflate(
				R.layout.register_select_subject, null);

		yanke_btn = (Button) contentView.findViewById(R.id.r_yanke);
		yanke_btn.setOnClickListener(monClickListener);

		yake_btn = (Button) contentView.findViewById(R.id.r_yake);
		yake_btn.setOnClickListener(monClickListener);

		mk_btn = (Button) contentView.findViewById(R.id.r_mk);
		mk_btn.setOnClickListener(monClickListener);

		nk_btn = (Button) contentView.findViewById(R.id.r_nk);
		nk_btn.setOnClickListener(monClickListener);

		gwk_btn = (Button) contentView.findViewById(R.id.r_gwk);
		gwk_btn.setOnClickListener(monClickListener);

		yxk_btn = (Button) contentView.findViewById(R.id.r_yxk);
		yxk_btn.setOnClickListener(monClickListener);

		zlk_btn = (Button) contentView.findViewById(R.id.r_zlk);
		zlk_btn.setOnClickListener(monClickListener);

		pwk_btn = (Button) contentView.findViewById(R.id.r_pwk);
		pwk_btn.setOnClickListener(monClickListener);

		xxgk_btn = (Button) contentView.findViewById(R.id.r_xxgk);
		xxgk_btn.setOnClickListener(monClickListener);

		pfk_btn = (Button) contentView.findViewById(R.id.r_pfk);
		pfk_btn.setOnClickListener(monClickListener);

		okButton = (Button) contentView.findViewById(R.id.r_table_ok_btn);
		okButton.setOnClickListener(monClickListener);

		// Full width, with the height taken from the inflated layout.
		mPopupWindow = new PopupWindow(contentView,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		// ARGB colour with alpha 0xB0, giving a mostly opaque black behind the content.
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		mPopupWindow.setBackgroundDrawable(dw);

		// Being focusable lets the popup take input ahead of the activity, and outside-touchable
		// lets a tap beyond it dismiss it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);

		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		// The first show happens here, so initPopupWindow both builds and displays the window.
		mPopupWindow.showAsDropDown(view);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});

	}

	public void closePopup() {
		Log.e("cmPopupWindow", mPopupWindow + "");
		// A window already dismissed by an outside tap is not showing, so it is kept rather than
		// nulled, and showPopup later reshows that same instance.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			LogUtil.e("\ufffd\u0631\ufffdpopwindows", mPopupWindow + "");
			mPopupWindow.dismiss();
			LogUtil.e("\ufffd\u0631\ufffdpopwindows\ufffd\ufffd", mPopupWindow + "");
			// Dropping the reference makes the next showPopup inflate a new layout and rebind
			// every button.
			mPopupWindow = null;
		}
	}

	public void showPopup() {
		Log.e("smPopupWindow", mPopupWindow + "");
		if (mPopupWindow == null) {
			initPopupWindow();
		} else {
			mPopupWindow.showAsDropDown(view);
		}
	}

}
