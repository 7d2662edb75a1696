/*
 * Marks a given view selected while the typed text meets the rule picked by the integer type, and
 * unselected otherwise. Only afterTextChanged does any work.
 */
package com.jalrovan.rvetb.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.jalrovan.rvetb.application.RvetApplication;

public class InputTextWatcher implements TextWatcher {
	private View check;
	/**
	 * Picks the rule: types 1, 2, 3, 5, 6 and 7 test the length, 4 compares with the stored
	 * password, and any other value always clears the selection.
	 */
	private int type = 0;

	public InputTextWatcher(View check, int type) {
		this.check = check;
		this.type = type;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// Every branch tests its own type, so at most one can match. For example, type 1 with 9
		// characters is selected and with 10 is not, while type 3 accepts 5 through 12.
		if (type == 2 && s.length() == 11) {// 电话号码长度为11
			check.setSelected(true);
		} else if (type == 4
				&& RvetApplication.getUserInfo().getPassword()
						.equals(s.toString())) {
			check.setSelected(true);
		} else if (type == 5 && s.length() == 8) {
			check.setSelected(true);
		} else if (s.length() != 0 && type == 7) {
			check.setSelected(true);
		} else if (type == 6 && s.length() == 13) {
			check.setSelected(true);
		} else if (type == 1 && s.length() >= 2 && s.length() < 10) {
			check.setSelected(true);
		} else if (type == 3 && s.length() >= 5 && s.length() <= 12) {
			check.setSelected(true);
		} else {
			check.setSelected(false);
		}
	}

}
