/*
 * Lets the user change the account phone number in two steps. The first button sends a
 * verification code to the new number and starts a countdown on that button. The confirm button
 * checks the inputs and the current password against the cached user info. It then submits the
 * number and code, and on success updates the cached phone, returns a result code and closes.
 */
package com.jalrovan.rvetb.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.listener.InputTextWatcher;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.CountTimer;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.view.ViewTitleBar;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterPhoneActivity extends BaseActivity implements View.OnClickListener {
	
	private ViewTitleBar mTitleBar;
	private ImageView mImgPhone, mImgPwd;
	private EditText mEtPhone, mEtPwd, mEtCode;
	private Button mBtnGetCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_phone);
		
		mTitleBar = (ViewTitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.rvet_30);
		mTitleBar.setBackFinish(this);
		
		mImgPhone = (ImageView) findViewById(R.id.ck_phone);
		mImgPwd = (ImageView) findViewById(R.id.ck_pwd);
		
		mEtPhone = (EditText) findViewById(R.id.et_phone);
		mEtPhone.addTextChangedListener(new InputTextWatcher(mImgPhone, 2));
		mEtPwd = (EditText) findViewById(R.id.et_pwd);
		mEtPwd.addTextChangedListener(new InputTextWatcher(mImgPwd, 4));
		mEtCode = (EditText) findViewById(R.id.et_code);
		
		mBtnGetCode = (Button) findViewById(R.id.btn_get_code);
		
		mBtnGetCode.setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both fields are read on every click, whichever button was pressed. strPhone is final so
		// the update callback can store it.
		final String strPhone = mEtPhone.getText().toString().trim();
		String strPwd = mEtPwd.getText().toString().trim();
		
		switch (v.getId()) {
		case R.id.btn_get_code:
			if (TextUtils.isEmpty(strPhone)) {
				Misc.alert(R.string.phone_empty);
				break;
			} else if (strPhone.length() != 11) {
				Misc.alert(R.string.phone_error);
				break;
			}
			
			// The button is disabled before the request to block repeated sends. The failure
			// callback re-enables it, and on success it is handed to CountTimer, which runs for 60
			// s with 1 s ticks.
			mBtnGetCode.setClickable(false);
			
			showLoadingDialog();
			
			RequestParams params = new RequestParams();
			params.add("mobile", strPhone);
			
			RvetAPI.APICall("auth/code", params, new RvetAPI.APICallback() {
				
				@Override
				public void onSuccess(JSONObject content) {
					cancelLoadingDialog();
					
					CountTimer myCountTimer = new CountTimer(AlterPhoneActivity.this, 60000L, 
							1000, mBtnGetCode);
					myCountTimer.start();
					
					Misc.alert(R.string.rvet_34);
				}
				
				@Override
				public void onFailure(Throwable error, JSONObject content)
						throws JSONException {
					cancelLoadingDialog();
					
					if (content != null && content.has("message")) {
						Misc.alert(content.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
					
					mBtnGetCode.setClickable(true);
				}
			});
			
			break;
		case R.id.btn_confirm:
			String strCode = mEtCode.getText().toString().trim();
			// The checks run in this order and stop at the first failure. The password is compared
			// locally with the cached user password, and it is not sent in the update request.
			if (TextUtils.isEmpty(strPhone)) {
				Misc.alert(R.string.phone_empty);
				break;
			} else if (TextUtils.isEmpty(strPwd)) {
				Misc.alert(R.string.pwd_empty);
				break;
			} else if (!RvetApplication.getUserInfo().getPassword().equals(strPwd)) {
				Misc.alert(R.string.pwd_error);
				break;
			} else if (strPhone.length() != 11) {
				Misc.alert(R.string.phone_error);
				break;
			} else if (TextUtils.isEmpty(strCode)) {
				Misc.alert(R.string.code_empty);
				break;
			}
			
			showLoadingDialog();
			
			RequestParams params2 = new RequestParams();
			params2.add("mobile", strPhone);
			params2.add("code", strCode);
			
			RvetAPI.APICall("auth/update", params2, new RvetAPI.APICallback() {
				
				@Override
				public void onSuccess(JSONObject content) {
					cancelLoadingDialog();
					
					// The cached phone changes only after the server accepts the code, so a failed
					// update leaves local state untouched.
					RvetApplication.getUserInfo().setPhone(strPhone);
					Misc.alert(R.string.rvet_35);
					// The caller receives result code 258 only on a successful change; backing out
					// returns the default result.
					setResult(258);
					finish();
				}
				
				@Override
				public void onFailure(Throwable error, JSONObject content)
						throws JSONException {
					cancelLoadingDialog();
					
					if (content != null && content.has("message")) {
						Misc.alert(content.getString("message"));
					} else {
						Misc.alert(R.string.net_error);
					}
				}
			});
			break;
		default:
			break;
		}
	}
}
