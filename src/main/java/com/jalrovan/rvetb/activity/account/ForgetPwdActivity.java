/*
 * Resets an account password by phone number in two network steps. The get-code button validates
 * the number, asks "auth/code" to send a verification code, and then starts a 60-second countdown
 * bound to that button. The confirm button validates the phone, code and repeated password and
 * posts them to "auth/password". On success the phone number is returned to the caller under
 * result code 101 and the screen finishes. The LoadingDialog is shown before each request and
 * hidden in each of the four callbacks.
 */
package com.jalrovan.rvetb.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.listener.InputTextWatcher;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.CountTimer;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView mImgPhone, mImgPwd, mImgPwd2;
	private EditText etPhone, etPwd, etPwdAgain, etCode;
	private Button btnGetCode, btnSubmit;
	private ViewTitleBar titleBar;
	private String strPhone, strPwd, strPwdAgain, strCode;
	private LoadingDialog loadingDialog;
	/**
	 * Sent as the result code instead of RESULT_OK; LoginActivity's onActivityResult compares
	 * against the same 101, so both values must stay equal.
	 */
	private int resultForgetCode = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		loadingDialog = new LoadingDialog(this);
		titleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		titleBar.setBackFinish(this);
		titleBar.setTitle(R.string.forget_pwd);

		mImgPhone = (ImageView) findViewById(R.id.ck_phone);
		mImgPwd = (ImageView) findViewById(R.id.ck_pwd);
		mImgPwd2 = (ImageView) findViewById(R.id.ck_pwd_again);

		etPhone = (EditText) findViewById(R.id.et_phone);
		etPhone.addTextChangedListener(new InputTextWatcher(mImgPhone, 2));

		etPwd = (EditText) findViewById(R.id.et_pwd);
		etPwd.addTextChangedListener(new InputTextWatcher(mImgPwd, 3));

		etPwdAgain = (EditText) findViewById(R.id.et_pwd_again);
		etPwdAgain.addTextChangedListener(new InputTextWatcher(mImgPwd2, 3));

		etCode = (EditText) findViewById(R.id.et_code);

		btnGetCode = (Button) findViewById(R.id.btn_get_code);
		btnSubmit = (Button) findViewById(R.id.btn_confirm);

		btnGetCode.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_code:
			strPhone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(strPhone)) {
				Misc.alert(R.string.phone_empty);
				return;
			} else if (strPhone.length() != 11) {
				Misc.alert(R.string.phone_error);
				return;
			}
			// Disabling the button before the request stops repeat taps while the request is in
			// flight; in this class only the failure callback makes it clickable again.
			btnGetCode.setClickable(false);
			loadingDialog.show();
			RequestParams codeParam = new RequestParams();
			codeParam.add("mobile", strPhone);
			RvetAPI.APICall("auth/code", codeParam, new RvetAPI.APICallback() {
				@Override
				public void onSuccess(JSONObject content) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.hide();
					}
					// A 60000 ms countdown with 1000 ms ticks, given the code button to drive.
					CountTimer myCountTimer = new CountTimer(ForgetPwdActivity.this,
							60000L, 1000L, btnGetCode);
					myCountTimer.start();
					Misc.alert(R.string.rvet_34);
				}

				@Override
				public void onFailure(Throwable error, JSONObject content)
						throws JSONException {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.hide();
					}
					if (content.has("message")) {
						Misc.alert(content.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					btnGetCode.setClickable(true);
				}
			});
			break;

		case R.id.btn_confirm:
			strCode = etCode.getText().toString().trim();
			strPhone = etPhone.getText().toString().trim();
			strPwd = etPwd.getText().toString().trim();
			strPwdAgain = etPwdAgain.getText().toString().trim();
			// The checks run in order and stop at the first failure: phone empty, phone length,
			// code empty, then the two passwords differing.
			if (TextUtils.isEmpty(strPhone)) {
				Misc.alert(R.string.phone_empty);
				return;
			} else if (strPhone.length() != 11) {
				Misc.alert(R.string.phone_error);
				return;
			} else if (TextUtils.isEmpty(strCode)) {
				Misc.alert(R.string.code_empty);
				return;
			} else if (!strPwd.equals(strPwdAgain)) {
				Misc.alert(R.string.pwd_diff);
				return;
			}
			loadingDialog.show();
			RequestParams requestParams = new RequestParams();
			requestParams.add("mobile", strPhone);
			requestParams.add("code", strCode);
			requestParams.add("password", strPwd);
			RvetAPI.APICall("auth/password", requestParams, new RvetAPI.APICallback() {
				@Override
				public void onSuccess(JSONObject content) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					Misc.alert(R.string.reset_success);
					// The trimmed phone number goes back under "mobile", which LoginActivity uses
					// to refill its phone field.
					Intent data = new Intent();
					data.putExtra("mobile", strPhone);
					setResult(resultForgetCode, data);
					finish();
				}

				@Override
				public void onFailure(Throwable error, JSONObject content)
						throws JSONException {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.hide();
					}
					// The server-supplied message is shown when present; otherwise a generic
					// network error is shown.
					if (content.has("message")) {
						Misc.alert(content.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
				}
			});
			break;
		}

	}
}
