/*
 * Logs a user in with phone number and password. After onClick validates the input, login fetches
 * a token from "/site/token" with its own AsyncHttpClient and stores it in the "app_config"
 * preferences. Only after that does it call "auth/login". A successful login builds a UserInfo
 * from the response, saves it to preferences and to RvetApplication, and registers a JPush alias.
 * It then either finishes or opens MainActivity, depending on the "re_login" extra. The
 * forgot-password screen is started for a result so the phone field can be refilled from its
 * reply.
 */
package com.jalrovan.rvetb.activity.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.activity.base.MainActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private Button btnLogin, btnRegister;
	private TextView tvForgetPwd;
	private EditText etPhone, etPwd;
	private LoadingDialog loadingDialog;
	private String strPhone, strPwd;
	/**
	 * Used both as the request code for ForgetPwdActivity and as the result code matched in
	 * onActivityResult, because that screen replies with 101 rather than RESULT_OK.
	 */
	private int requestForgetCode = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().setBackgroundDrawableResource(R.drawable.app_bg);
		loadingDialog = new LoadingDialog(this);

		// 电话号码
		etPhone = (EditText) findViewById(R.id.login_username_ed);
		// 密码
		etPwd = (EditText) findViewById(R.id.login_pwd_ed);
		// 登录按钮
		btnLogin = (Button) findViewById(R.id.login_btn);
		// 注册按钮
		btnRegister = (Button) findViewById(R.id.login_register);
		// 确认监听
		btnLogin.setOnClickListener(this);
		// 注册监听
		btnRegister.setOnClickListener(this);

		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
		tvForgetPwd.setOnClickListener(this);
		tvForgetPwd.setText(Html.fromHtml("<u>" + getString(R.string.forget_pwd)
				+ "</u>"));
		Intent intent = getIntent();
		// Only the presence of "re_login" is tested here, so the stored phone and password are
		// prefilled even when its value is false.
		if (intent != null && intent.hasExtra("re_login")) {
			etPhone.setText(RvetApplication.getUserInfo().getPhone());
			etPwd.setText(RvetApplication.getUserInfo().getPassword());
		}
	}

	@Override
	public void onClick(View v) {
		// The empty Intent is reused by the forgot-password case through setClass; the register
		// case replaces it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login_register:
			intent = new Intent(this, RegisterAgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.login_btn:
			MobclickAgent.onEvent(this, StatisticsParams.LOGIN_BTN);
			strPhone = etPhone.getText().toString().trim();
			strPwd = etPwd.getText().toString().trim();
			// An empty field gives login_empty; the phone must be exactly 11 characters, so a
			// 10-digit entry gets phone_error.
			if (TextUtils.isEmpty(strPhone) || TextUtils.isEmpty(strPwd)) {
				Misc.alert(R.string.login_empty);
				return;
			} else if (strPhone.length() != 11) {
				Misc.alert(R.string.phone_error);
				return;
			}
			login();
			break;
		case R.id.tv_forget_pwd:
			MobclickAgent.onEvent(this, StatisticsParams.LOGIN_FORGET_PWD);
			intent.setClass(this, ForgetPwdActivity.class);
			startActivityForResult(intent, requestForgetCode);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checks the result code, not the request code; a reply without data is ignored.
		if (resultCode == requestForgetCode && data != null) {
			etPhone.setText(data.getExtras().getString("mobile"));
		}
	}

	private void login() {
		loadingDialog.show();
		AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient(
				RvetAPI.getSchemeRegistry(this));
		mAsyncHttpClient.get(RvetAPI.getDomain() + "/site/token",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							// Any value of "ok" other than 1 counts as failure and shows the
							// server's "message"; a missing key throws and falls into the catch
							// below.
							if (jsonObject.getInt("ok") == 1) {
								String token = jsonObject.getString("token");
								SharedPreferences setting = getSharedPreferences(
										"app_config", MODE_PRIVATE);
								SharedPreferences.Editor editor = setting.edit();
								editor.putString("app_token", token);
								// commit writes synchronously, so the token is already stored
								// before the login request is made.
								editor.commit();
								RequestParams requestParams = new RequestParams();
								requestParams.add("mobile", strPhone);
								requestParams.add("password", strPwd);

								RvetAPI.APICall("auth/login", requestParams,
										new RvetAPI.APICallback() {
											@Override
											public void onSuccess(JSONObject json)
													throws JSONException {
												UserInfo userInfo = new UserInfo();
												userInfo.setName(json
														.getString("username"));
												userInfo.setNewNotice(json
														.getString("newNotice"));
												userInfo.setId(json.getString("id"));
												userInfo.setOrderId(json
														.getString("order_id"));
												userInfo.setStatus(json
														.getString("status"));
												userInfo.setWorkYear(json
														.getString("workTime"));
												userInfo.setImgUrl(json
														.getString("avatarUrl"));
												userInfo.setCallNum(json
														.getString("callNum"));
												userInfo.setPhone(strPhone);
												userInfo.setPassword(strPwd);
												String sex;
												// A "sex" value of "0" selects one label; any other
												// value selects the other.
												if (json.getString("sex").equals(
														"0")) {
													sex = "女";
												} else {
													sex = "男";
												}
												String JPUSH_ID;
												// The alias prefix depends on the debug flag: id
												// "42" gives "RVETBB_42" in debug and "RVETB_42"
												// otherwise. Only debug builds derive the checked
												// state, from is_audit equal to 3.
												if (RvetAPI.isDebug) {
													JPUSH_ID = "RVETBB_"
															+ userInfo.getId();
													userInfo.setChecked(json
															.getInt("is_audit") == 3);
												} else {
													JPUSH_ID = "RVETB_"
															+ userInfo.getId();
													// 审核通过
													userInfo.setChecked(true);
												}
												userInfo.setSex(sex);
												userInfo.setWorkTitle(json
														.getString("qualifications"));
												userInfo.saveToPreference();
												RvetApplication
														.setUserInfo(userInfo);
												JPushInterface
														.setAlias(
																RvetApplication
																		.getContext(),
																JPUSH_ID,
																RvetApplication
																		.getInstance()
																		.getAliasCallBack());
												// Here the boolean value of "re_login" must be true
												// for the screen to just finish and return to its
												// caller; otherwise MainActivity is started and this
												// screen finishes.
												Intent lastIntent = getIntent();
												if (lastIntent != null
														&& lastIntent
																.getBooleanExtra(
																		"re_login",
																		false)) {
													finish();
												} else {
													Intent intent = new Intent(
															LoginActivity.this,
															MainActivity.class);
													startActivity(intent);
													LoginActivity.this.finish();
												}
												loadingDialog.dismiss();
											}

											@Override
											public void onFailure(Throwable error,
													JSONObject json)
													throws JSONException {
												if (json.has("message")) {
													Misc.alert(json
															.getString("message"));
												} else {
													Misc.alert(R.string.net_error);
												}
												loadingDialog.dismiss();
											}
										});

							} else {
								// This branch hides the dialog and reports the server message;
								// network failures and unparsable replies show net_error instead.
								loadingDialog.hide();
								Misc.alert(jsonObject.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							loadingDialog.hide();
							Misc.alert(R.string.net_error);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						loadingDialog.hide();
						Misc.alert(R.string.net_error);
					}
				});
	}
}
