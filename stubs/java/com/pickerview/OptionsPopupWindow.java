/*
 * Stands in for com.pickerview.OptionsPopupWindow (the option picker popup of the old
 * Android-PickerView library, not on Maven Central). Own code, only the members the app calls:
 * a PopupWindow (layout pw_options with include_optionspicker) whose first column is a
 * NumberPicker over the items of setPicker; btnSubmit reports the chosen index, btnCancel closes.
 */
package com.pickerview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.jalrovan.rvetb.R;

import java.util.ArrayList;

public class OptionsPopupWindow extends PopupWindow implements View.OnClickListener {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private NumberPicker options1;
	private OnOptionsSelectListener optionsSelectListener;

	/**
	 * @param animStyle the popup's animation style; 0 gives the slide in from the bottom
	 *        (timepopwindow_anim_style)
	 */
	public OptionsPopupWindow(Activity activity, int animStyle) {
		super(activity);
		View root = LayoutInflater.from(activity).inflate(R.layout.pw_options, null);
		root.findViewById(R.id.btnSubmit).setOnClickListener(this);
		root.findViewById(R.id.btnCancel).setOnClickListener(this);
		options1 = (NumberPicker) root.findViewById(R.id.options1);
		options1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		options1.setWrapSelectorWheel(false);
		// Only one column is ever filled.
		root.findViewById(R.id.options2).setVisibility(View.GONE);
		root.findViewById(R.id.options3).setVisibility(View.GONE);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xffffffff));
		setAnimationStyle(animStyle != 0 ? animStyle : R.style.timepopwindow_anim_style);
	}

	public void setPicker(ArrayList<String> items) {
		options1.setDisplayedValues(null);
		options1.setMinValue(0);
		options1.setMaxValue(Math.max(0, items.size() - 1));
		options1.setDisplayedValues(items.isEmpty() ? null : items.toArray(new String[0]));
	}

	public void setSelectOptions(int option1) {
		options1.setValue(option1);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		optionsSelectListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit && optionsSelectListener != null) {
			optionsSelectListener.onOptionsSelect(options1.getValue(), 0, 0);
		}
		dismiss();
	}
}
