/*
 * Registers a new account by phone in three steps: the user requests an SMS code, the server
 * validates it, and then the mobile number, code and password are handed to the detail screen. A
 * content observer on the SMS provider posts message 30 to the handler, which fills the code field
 * from an SMS read through CommonMethod. Both network calls show the loading dialog and hide it in
 * every callback. Result code 14 travels back up the chain, so this screen and its caller close
 * once the detail screen reports completion.
 */
package com.jalrovan.rvetb.activity.account;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.configuration.CommonMethod;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.listener.InputTextWatcher;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.CountTimer;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Register_mobileActivity extends BaseActivity implements
		View.OnClickListener {
	private ViewTitleBar mViewTitleBar;
	private ContentObserver mContentObserver;
	private ImageView mImgPhone, mImgPwd;
	private EditText mobile_ed, pwd_ed, code_ed;
	private Button getcode_btn, OKbtn;
	private String mobile, pwd, code;
	/**
	 * Same value the agreement screen waits for; it is the request code for the detail screen and
	 * also the result passed back to the caller.
	 */
	private int finsh_code = 14;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_mobile);

		mViewTitleBar = (ViewTitleBar) findViewById(R.id.register_mobile_title);
		mViewTitleBar.setBackFinish(this);
		mViewTitleBar.setTitle(R.string.register_mobile_title);

		loadingDialog = new LoadingDialog(this);

		// The handler field is set when the object is constructed, before onCreate runs, so it is
		// non-null here; onChange only forwards a message to it.
		mContentObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				handler.sendEmptyMessage(30);
			}
		};
		// Passing true also watches descendant URIs, so any change under the SMS provider triggers
		// a read; the observer is unregistered in onDestroy.
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms"), true, mContentObserver);

		mImgPhone = (ImageView) findViewById(R.id.ck_phone);
		mImgPwd = (ImageView) findViewById(R.id.ck_pwd);

		mobile_ed = (EditText) findViewById(R.id.et_phone);
		mobile_ed.addTextChangedListener(new InputTextWatcher(mImgPhone, 2));

		pwd_ed = (EditText) findViewById(R.id.et_pwd);
		pwd_ed.addTextChangedListener(new InputTextWatcher(mImgPwd, 3));

		code_ed = (EditText) findViewById(R.id.et_code);

		getcode_btn = (Button) findViewById(R.id.btn_get_code);
		getcode_btn.setOnClickListener(this);

		OKbtn = (Button) findViewById(R.id.register_mobile_okbtn);
		OKbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_code:// 获取手机验证码
			mobile = mobile_ed.getText().toString().trim();// 手机号

			if (TextUtils.isEmpty(mobile)) {
				Misc.alert(R.string.phone_empty);
				return;
			}

			// Only the length is checked, so any trimmed entry of exactly 11 characters passes.
			if (mobile.length() != 11) {
				Misc.alert(R.string.phone_error);
				return;
			}

			// Blocked before the request so repeated taps cannot send several code requests; the
			// failure branch unblocks it, and on success it is handed to the timer.
			getcode_btn.setClickable(false);
			loadingDialog.show();

			RequestParams params = new RequestParams();
			params.put("mobile", mobile);

			RvetAPI.APICall("auth/code", params, new RvetAPI.APICallback() {
				@Override
				public void onSuccess(JSONObject content) {
					loadingDialog.hide();

					// The timer receives the button together with 60000 ms and 1000 ms; nothing in
					// this class makes the button clickable again after a success.
					CountTimer myCountTimer = new CountTimer(
							Register_mobileActivity.this, 60000L, 1000L,
							getcode_btn);
					myCountTimer.start();

					Misc.alert(R.string.rvet_34);
				}

				@Override
				public void onFailure(Throwable error, JSONObject content)
						throws JSONException {
					loadingDialog.hide();

					// The server's own message is preferred, and a generic network error is shown
					// only when none is present.
					if (content.has("message")) {
						Misc.alert(content.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					getcode_btn.setClickable(true);
				}
			});
			break;
		case R.id.register_mobile_okbtn:
			// Fields are re-read here rather than reused from the code request, so any edits made
			// after requesting the code are what gets validated.
			mobile = mobile_ed.getText().toString().trim();// 手机号
			code = code_ed.getText().toString().trim();
			pwd = pwd_ed.getText().toString().trim();

			if (TextUtils.isEmpty(mobile)) {
				Misc.alert(R.string.phone_empty);
				return;
			}

			if (mobile.length() != 11) {
				Misc.alert(R.string.phone_error);
				return;
			}

			if (TextUtils.isEmpty(pwd)) {
				Misc.alert(R.string.pwd_empty);
				return;
			}

			if (TextUtils.isEmpty(code)) {
				Misc.alert(R.string.code_empty);
				return;
			}

			loadingDialog.show();

			// Only mobile and code are sent for validation; the password is checked for emptiness
			// and then forwarded to the detail screen.
			RequestParams params2 = new RequestParams();
			params2.put("mobile", mobile);
			params2.put("code", code);

			RvetAPI.APICall("auth/validate", params2, new RvetAPI.APICallback() {
				@Override
				public void onSuccess(JSONObject content) {
					loadingDialog.hide();

					Intent intent = new Intent(Register_mobileActivity.this,
							RegisterDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("mobile", mobile);
					bundle.putString("code", code);
					bundle.putString("pwd", pwd);
					intent.putExtras(bundle);

					// Started for a result so that a result of 14 from the detail screen reaches
					// onActivityResult below.
					Register_mobileActivity.this.startActivityForResult(intent,
							finsh_code);
				}

				@Override
				public void onFailure(Throwable error, JSONObject content)
						throws JSONException {
					loadingDialog.hide();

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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any exception thrown while reading the SMS or setting the field is reported as an
			// alert instead of propagating.
			if (msg.what == 30) {
				try {

					String codestr = CommonMethod
							.getsmsyzm(Register_mobileActivity.this);

					code_ed.setText(codestr);
				} catch (Exception e) {
					Misc.alert(R.string.auto_getcode);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the same code upward so the agreement screen finishes as well.
		if (resultCode == finsh_code) {
			setResult(finsh_code);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling closes the dialog's window before the activity goes away.
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}

		getContentResolver().unregisterContentObserver(mContentObserver);
	}
}
