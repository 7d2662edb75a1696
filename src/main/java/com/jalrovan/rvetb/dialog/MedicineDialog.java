package com.jalrovan.rvetb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.jalrovan.rvetb.R;

/**
 * Shows the medicines chosen for a case (layout medicine_detail): the fee line (tv_fee) and the
 * list (listview); FillCaseActivity fills both.
 */
public class MedicineDialog extends Dialog {

	public MedicineDialog(Context context) {
		super(context, R.style.loading_dialog_style);
		setContentView(R.layout.medicine_detail);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
}
