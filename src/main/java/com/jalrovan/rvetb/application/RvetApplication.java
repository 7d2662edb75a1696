package com.jalrovan.rvetb.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.service.RvetbService;
import com.jalrovan.rvetb.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

/**
 * Application: holds the signed-in user (loaded from "app_config" at start), the local broadcast
 * manager, the activity in front (RvetAPI shows its 401 dialog on it) and the last location.
 */
public class RvetApplication extends Application {
	private static RvetApplication instance;
	private static UserInfo userInfo;

	public static LocalBroadcastManager localBroadcastManager;
	/** The activity in front, kept up to date by BaseActivity.onResume. */
	public static Activity currentActivity;
	/** Last position from the location client; null until one arrives. */
	public static BDLocation bdLocation;
	public static LocationClient mLocationClient;

	/** JPush answers 6002 on a time-out; the alias is then set again after a minute. */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, final String alias, Set<String> tags) {
			if (code == 0) {
				LogUtil.i("jpush", "alias set: " + alias);
			} else if (code == 6002) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						JPushInterface.setAlias(getContext(), alias, mAliasCallback);
					}
				}, 60 * 1000);
			} else {
				LogUtil.e("jpush", "alias failed, code " + code);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		userInfo = new UserInfo();
		userInfo.init();

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					bdLocation = location;
				}
			}
		});
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// the app's screens went to the background: after sign-in RvetbService announces new orders
		if (level == TRIM_MEMORY_UI_HIDDEN && !TextUtils.isEmpty(userInfo.getId())) {
			startService(new Intent(this, RvetbService.class).putExtra("is_run", true));
		}
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static RvetApplication getInstance() {
		return instance;
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	public TagAliasCallback getAliasCallBack() {
		return mAliasCallback;
	}
}
