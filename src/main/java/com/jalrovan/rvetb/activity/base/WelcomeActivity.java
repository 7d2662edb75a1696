/*
 * Shows a splash image, then after 2000 ms sends the user to the guide, login or main screen,
 * chosen from the "first_login" and "user_id" values in the "app_config" preferences. When a user
 * id is stored, it also asks "site/version" for the newest version number and keeps the download
 * url and description if that number is higher than the installed one. The delayed task reads
 * those fields, so only a version response that arrives before the delay ends adds the update
 * extras to the MainActivity intent.
 */
package com.jalrovan.rvetb.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.guide.GuideActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.LogUtil;
import com.jalrovan.rvetb.utils.Misc;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends BaseActivity {

	/**
	 * Read twice: once in onCreate to decide on the version check, and again inside the delayed
	 * task for routing.
	 */
	private SharedPreferences mPreferences; // 配置
	private ImageView bgImageView;
	/**
	 * Both stay null unless the version response reports a newer version; a non-empty url selects
	 * the update branch.
	 */
	private String url,des;
	/**
	 * Stays 0 if the package lookup below fails, so any positive "maxversion" then counts as
	 * newer.
	 */
	private int vercode;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.setDebugMode(true);//方便调试的
		
		setContentView(R.layout.activity_welcome);

		bgImageView = (ImageView) findViewById(R.id.img);
		Bitmap image = Misc.readBitMap(this, R.drawable.splash);
		bgImageView.setImageBitmap(image);
		LogUtil.e("aaa", "jpush id:" + JPushInterface.getRegistrationID(WelcomeActivity.this));
		mPreferences = getSharedPreferences("app_config",Context.MODE_PRIVATE);
		
		// The version check runs only for a stored user id, because only the main-screen branch
		// uses url.
		if (!TextUtils.isEmpty(mPreferences.getString("user_id", ""))) {
			try {
				vercode =getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		RvetAPI.APICall("site/version", null, new RvetAPI.APICallback() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				int ver = json.getInt("maxversion");
				// Example: maxversion 12 with vercode 10 stores url and des; maxversion 10 leaves
				// both null.
				if (ver > vercode) {
					url = json.getString("down_url");
					des = json.getString("doc");
				}
			}

			@Override
			public void onFailure(Throwable error, JSONObject content) {
				
			}
		});
		}
		
		RvetApplication.mLocationClient.start();
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A missing key defaults to 1, so a fresh install with no stored value opens the
				// guide first.
				if (1 == mPreferences.getInt("first_login", 1)) {
					Intent mIntent = new Intent(WelcomeActivity.this, GuideActivity.class);
					startActivity(mIntent);
					Misc.ShowPageAnimation(WelcomeActivity.this);
					finish();
				} else if (TextUtils.isEmpty(mPreferences.getString("user_id", ""))) {
					Intent mIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
					startActivity(mIntent);
					Misc.ShowPageAnimation(WelcomeActivity.this);
					finish();
				} else {
					// url is set only if the version response arrived before this task ran.
					if (!TextUtils.isEmpty(url)) {//设置更新
						Intent mIntent = new Intent(WelcomeActivity.this, MainActivity.class);
						mIntent.putExtra("url", url);
						mIntent.putExtra("des", des);
						startActivity(mIntent);
						Misc.ShowPageAnimation(WelcomeActivity.this);
						finish();	
					}else{//不用设置更新
						Intent mIntent = new Intent(WelcomeActivity.this, MainActivity.class);
						startActivity(mIntent);
						Misc.ShowPageAnimation(WelcomeActivity.this);
						finish();
					}
				}
			}
		}, 2000L);
	};

	/**
	 * Returns false without calling the superclass, so the activity's default key handling is
	 * skipped while the splash shows.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return false;
	}
}
