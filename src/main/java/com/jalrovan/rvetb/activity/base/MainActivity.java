/*
 * Home screen for a signed-in user. It logs in again with the stored phone and password to refresh
 * the shared UserInfo, then shows a free/busy toggle, a call-count badge, and a side menu that
 * opens other screens. checkStatus and changeStatus keep one StatuThread running only while the
 * user is free. They also send the current state to RvetForegroundService through intents. Two
 * local broadcast receivers call checkStatus or showBadge when status or call-count broadcasts
 * arrive. The isBussy, flag and mThread fields are shared by the network callbacks, receivers and
 * lifecycle methods, so they must be kept in step.
 */
package com.jalrovan.rvetb.activity.base;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.account.LoginActivity;
import com.jalrovan.rvetb.activity.collect.CollectListActivity;
import com.jalrovan.rvetb.activity.forum.ForumListActivity;
import com.jalrovan.rvetb.activity.order.OrderActivity;
import com.jalrovan.rvetb.activity.order.OrderListActivity;
import com.jalrovan.rvetb.activity.sidebar.AboutUsActivity;
import com.jalrovan.rvetb.activity.sidebar.AgreementActivity;
import com.jalrovan.rvetb.activity.sidebar.FeedBackActivity;
import com.jalrovan.rvetb.activity.sidebar.GrabOderActivity;
import com.jalrovan.rvetb.activity.sidebar.NotifitionActivity;
import com.jalrovan.rvetb.activity.sidebar.SettingActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.service.RvetForegroundService;
import com.jalrovan.rvetb.service.RvetbService;
import com.jalrovan.rvetb.thread.StatuThread;
import com.jalrovan.rvetb.utils.LogUtil;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetb.utils.ViewWrapper;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Action sent to RvetForegroundService from loadData when the account is not checked.
	 */
	private final String STOPFOREGROUND_ACTION = "com.jalrovan.rvetb.foregroundservice.action.stopforeground";
	private SharedPreferences preferences;
	private Button mBtnChange;
	private LoadingDialog mLoadingDialog;

	private ImageView mMenuIcon, mIcon;
	private DrawerLayout mDrawerLayout;
	private ViewGroup mMenuLayout;
	/**
	 * Chooses the direction of changeStatus: true sends a request to go free, false a request to
	 * go busy. It starts as true, so a toggle before the first login response tries to go free.
	 */
	private boolean isBussy = true;
	/**
	 * Set to true when checkStatus opens the order screen. While it is true, StatusReceiver skips
	 * checkStatus; onResume sets it back to false.
	 */
	private boolean flag = false;
	/**
	 * Stays false until the first onResume has run, so that first resume does not reload data
	 * right after onCreate has already called loadData.
	 */
	private boolean resumeFlag = false;
	/**
	 * Becomes true after the first login response whose "ok" field is "1"; onResume then reloads
	 * on every later resume.
	 */
	private boolean isInit = false;
	private TextView mTvChangeDes, mTvName;

	private BadgeView mBadgeView;
	/**
	 * Last call count text for the badge; showBadge sets it, capped as "99+".
	 */
	private String newCall = "0";
	private View mGrabView;
	/**
	 * Listens for the status broadcast action registered in onCreate; onDestroy unregisters it.
	 */
	private static StatusReceiver mReceiver;

	private final String SEND_MAIN_UI = "com.jalrovan.rvetb.main_ui_broadcastReceiver";
	private final String UpdateFOREGROUND_ACTION = "com.jalrovan.rvetb.foregroundservice.action.updateforeground";

	/**
	 * Status polling thread. A finished Thread cannot be restarted, so callers create a new one
	 * when both isRun() and isAlive() are false.
	 */
	private StatuThread mThread;
	private String maxversion;
	private String versions;
	private String downURL;
	/**
	 * maxversion, downURL and updataDoc are filled by VersionJson from the site/version response.
	 * versions holds this app's versionCode as a string.
	 */
	private String updataDoc;

	private ToastDialog toastDialog;
	private ImageLoader mImageLoader;
	/**
	 * Confirmation dialog whose OK button runs changeStatus.
	 */
	private ToastDialog mBussyToFreeDialog;
	private ToastDialog mReloadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			// If the package lookup fails, versions stays null.
			versions = String.valueOf(this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The field is null in each new instance, so each onCreate registers a new
		// MessageReceiver; onDestroy unregisters it.
		if (mMessageReceiver == null) {
			registerMessageReceiver();
		}
		mBtnChange = (Button) findViewById(R.id.btn_change);
		mTvChangeDes = (TextView) findViewById(R.id.tv_change_des);
		mBtnChange.setOnClickListener(this);

		// Started once here. checkStatus, changeStatus, onResume and onPause later switch its run
		// flag or replace it.
		mThread = new StatuThread(this);
		mThread.start();

		mImageLoader = ImageLoader.getInstance();
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(false);

		// Shown by loadData on a non-401, non-402 failure. Its button retries the whole login
		// refresh.
		mReloadDialog = new ToastDialog(this, getString(R.string.remind),
				getString(R.string.net_setting_error));
		mReloadDialog.setCancelable(false);
		mReloadDialog.addOkBtn(R.string.reload, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadData();
				dialog.cancel();
			}
		});

		loadData();

		mGrabView = findViewById(R.id.ll_order_rob);
		mGrabView.setOnClickListener(this);
		findViewById(R.id.ll_order).setOnClickListener(this);
		findViewById(R.id.ll_collect).setOnClickListener(this);
		findViewById(R.id.ll_forum).setOnClickListener(this);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mMenuIcon = (ImageView) findViewById(R.id.menu_icon);
		mMenuIcon.setOnClickListener(this);
		mMenuLayout = (ViewGroup) findViewById(R.id.menu_layout);
		mMenuLayout.findViewById(R.id.menu_about).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.menu_exit).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.menu_feedback).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.menu_msg).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.menu_protocol).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.menu_setting).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.menu_update)
				.setOnClickListener(this);
		mTvName = (TextView) mMenuLayout.findViewById(R.id.name);
		mTvName.setText(RvetApplication.getUserInfo().getName());
		mIcon = (ImageView) mMenuLayout.findViewById(R.id.left_menu_icon);

		// The rounded default head is shown first. The remote avatar below replaces it only if a
		// bitmap arrives, so a failed load keeps the default.
		mIcon.setImageBitmap(Misc.toRoundBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.default_head)));

		mImageLoader.loadImage(RvetApplication.getUserInfo().getImgUrl(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if (loadedImage != null) {
							mIcon.setImageBitmap(Misc.toRoundBitmap(loadedImage));
						}
					}
				});

		// The filter only matches the "com.jalrovan.rvetb.message.status" action on the app's
		// local broadcast manager.
		mReceiver = new StatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.jalrovan.rvetb.message.status");
		RvetApplication.localBroadcastManager.registerReceiver(mReceiver,
				filter);
		mBussyToFreeDialog = new ToastDialog(MainActivity.this);
		mBussyToFreeDialog.setTitle(R.string.remind);
		mBussyToFreeDialog.addCancelBtn(R.string.cancel, null);
		mBussyToFreeDialog.addOkBtn(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeStatus();
						dialog.cancel();
					}
				});

		LogUtil.e("aaa", "status:" + RvetApplication.getUserInfo().getStatus());

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Most menu and tile branches record an analytics event before acting.
		switch (v.getId()) {
		case R.id.menu_icon:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_lEFT_ICON);
			if (!mDrawerLayout.isDrawerOpen(mMenuLayout))
				mDrawerLayout.openDrawer(mMenuLayout);
			break;
		case R.id.ll_collect:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_COLLECT);
			intent.setClass(this, CollectListActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_forum:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_FORUM);
			intent.setClass(this, ForumListActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_order_rob:
			// Grab-order and order-history screens open only for a checked account; otherwise the
			// user sees an alert.
			if (RvetApplication.getUserInfo().isChecked()) {
				MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_GRAB);
				intent.setClass(this, GrabOderActivity.class);
				startActivity(intent);
			}else {
				Misc.alert(R.string.rvet_48);
			}
			break;
		case R.id.ll_order:
			if (RvetApplication.getUserInfo().isChecked()) {
				MobclickAgent.onEvent(MainActivity.this,StatisticsParams.HOME_HISTORY_ORDER);
				intent.setClass(this, OrderListActivity.class);
				startActivity(intent);
			}else {
				Misc.alert(R.string.rvet_48);
			}
			break;
		case R.id.btn_change:
			// Two-step toggle. The first press widens the description to dp_200. A press while it
			// is already that wide calls changeStatus. On success, changeStatus shrinks the width
			// back to 0, so the next press widens it first again.
			int width = getResources().getDimensionPixelSize(R.dimen.dp_200);
			ViewWrapper wrapper = new ViewWrapper(mTvChangeDes);
			if (mTvChangeDes.getWidth() == width) {
				changeStatus();
			} else {
				ObjectAnimator.ofInt(wrapper, "width", width)
						.start();
			}
			break;
		case R.id.menu_setting:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_SETTING);
			intent.setClass(this, SettingActivity.class);
			// onActivityResult switches on the result code, not on this request code, so the name
			// and avatar refresh only when the settings screen returns result code 33.
			startActivityForResult(intent, 33);
			break;
		case R.id.menu_msg:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_NOTIFICATION);
			intent.setClass(this, NotifitionActivity.class);
			startActivityForResult(intent, 203);
			break;
		case R.id.menu_feedback:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_ADVITISE);
			intent.setClass(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_protocol:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_PROTOCAL);
			intent.setClass(this, AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_about:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_ABOUT);
			intent.setClass(this, AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_update:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_UPDATE);
			getVersionInfo();
			break;
		case R.id.menu_exit:
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_EXIT);
			exit();
			break;
		default:
			break;
		}

	}

	/**
	 * 获取版本信息
	 */
	private void getVersionInfo() {

		// Fetches site/version and compares versionCode with maxversion as integers. For example,
		// local "12" and server "15" shows the update dialog, while "15" and "15" shows the
		// no-update alert.
		showLoadingDialog();
		RvetAPI.APICallGet("site/version", null, new RvetAPI.APICallback() {

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				cancelLoadingDialog();
				VersionJson(json);
				int vs = Integer.valueOf(versions);
				int maxvs = Integer.valueOf(maxversion);
				if (vs < maxvs) {
					// The dialog is built once and reused, so its text comes from the first
					// response that needed it.
					if (toastDialog == null) {
						toastDialog = new ToastDialog(MainActivity.this,
								"更新提示:", updataDoc);
						toastDialog.addOkBtn(R.string.menu_update,
								ToastOnClickListener);
						toastDialog.addCancelBtn(R.string.cancel, null);
					}
					toastDialog.show();
				} else {
					Misc.alert(R.string.setting_no_updata);
				}

			}

			@Override
			public void onFailure(Throwable error, JSONObject json)
					throws JSONException {
				Misc.alert(R.string.net_error);
				cancelLoadingDialog();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads when more than 600 s have passed since timeFlag; for example, 700000 ms elapsed
		// gives 700 > 600. Otherwise it reloads only after a successful first load and a previous
		// resume.
		long temp = System.currentTimeMillis();
		if ((temp - timeFlag) / 1000 > 600) {
			timeFlag = System.currentTimeMillis();
			loadData();
		} else {
			if (isInit && resumeFlag) {
				loadData();
			}
		}
		LogUtil.e("aaa", "resume");
		// The background RvetbService is stopped whenever this screen comes to the front.
		stopService(new Intent(this, RvetbService.class));
		// Cleared so receivers can run checkStatus again after the user returns from the order
		// screen.
		flag = false;
		resumeFlag = true;
		// Replaces the poller only for a checked account whose previous thread has fully stopped.
		if (RvetApplication.getUserInfo().isChecked()
				&& !mThread.isRun() && !mThread.isAlive()) {
			mThread = new StatuThread(this);
			mThread.setRun(true);
			mThread.start();
		}
	}

	@Override
	protected void onPause() {
		// Stops polling while the screen is not in front; onResume or checkStatus turns it back
		// on.
		mThread.setRun(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		RvetApplication.localBroadcastManager.unregisterReceiver(mMessageReceiver);
		mThread.setRun(false);
		LogUtil.e("aaa", RvetApplication.getUserInfo().getStatus());
		// Persists the shared user info, including the latest status, before the activity goes
		// away.
		RvetApplication.getUserInfo().saveToPreference();
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		try {
			if (mReceiver != null)
				RvetApplication.localBroadcastManager.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroy();

	}

	/**
	 * Re-authenticates with the stored phone and password through auth/login. When "ok" is "1", it
	 * copies order_id, status and callNum into the shared UserInfo and sets up the service, badge
	 * and toggle.
	 */
	private void loadData() {
		mLoadingDialog.show();
		final RequestParams params = new RequestParams();
		final UserInfo info = RvetApplication.getUserInfo();
		params.add("mobile", info.getPhone());
		params.add("password", info.getPassword());
		RvetAPI.APICall("auth/login", params, new RvetAPI.APICallback() {

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				mLoadingDialog.hide();
				if (json.getString("ok").equals("1")) {
					info.setOrderId(json.getString("order_id"));
					info.setStatus(json.getString("status"));
					info.setCallNum(json.getString("callNum"));
					// Work title and work years are taken from the server only when the local
					// value is empty, so local values are kept.
					if (TextUtils.isEmpty(RvetApplication.getUserInfo()
							.getWorkTitle()))
						info.setWorkTitle(json.getString("qualifications"));
					if (TextUtils.isEmpty(RvetApplication.getUserInfo()
							.getWorkYear()))
						info.setWorkYear(json.getString("workTime"));
					// Sex is overwritten when it is empty or still the raw code "1" or "0". A
					// server "sex" of "1" becomes 男 and anything else becomes 女; for example,
					// local "0" with server "1" gives 男.
					if (TextUtils.isEmpty(RvetApplication.getUserInfo()
							.getSex())
							|| RvetApplication.getUserInfo().getSex()
									.equals("1")
							|| RvetApplication.getUserInfo().getSex()
									.equals("0")) {
						String sex = null;
						if ("1".equals(json.getString("sex"))) {
							sex = "男";
						} else {
							sex = "女";
						}
						info.setSex(sex);
					}
					//is_audit审核状态
					if (RvetAPI.isDebug) {
						info.setChecked(json.getInt("is_audit") == 3);
					} else {
						info.setChecked(true);
					}
					if (info.isChecked()) {
						Intent startIntent = new Intent(MainActivity.this,
								RvetForegroundService.class);
						// Maps the server status to the service extra: "10" gives 0 and clears
						// isBussy, "11" gives 1, and any other value gives 2. Both of the last two
						// set isBussy.
						if ("10".equals(json.getString("status"))) {
							startIntent.putExtra("status", 0);
							isBussy = false;
						} else if ("11".equals(json.getString("status"))) {
							startIntent.putExtra("status", 1);
							isBussy = true;
						} else {
							startIntent.putExtra("status", 2);
							isBussy = true;
						}
						startIntent.setAction(UpdateFOREGROUND_ACTION);
						startService(startIntent);
						// checkStatus then updates the toggle text and may open the order screen,
						// using the status just stored.
						showBadge(MainActivity.this, mGrabView);
						checkStatus();
					} else {
						Intent startIntent = new Intent(MainActivity.this,
								RvetForegroundService.class);
						startIntent.setAction(STOPFOREGROUND_ACTION);
						startService(startIntent);
						// An unchecked account gets no free/busy toggle, and the foreground
						// service is told to stop.
						mBtnChange.setVisibility(View.GONE);
					}
					isInit = true;
					Intent intent=getIntent();
					// A launch intent carrying "url" opens a prompt only when the user is free
					// ("10"). Its OK button opens the URL with ACTION_VIEW.
					if (intent.hasExtra("url")&&"10".equals(info.getStatus())) {
						final String url=intent.getStringExtra("url");
						String des=intent.getStringExtra("des");
						ToastDialog dialog=new ToastDialog(MainActivity.this, getString(R.string.rvet_11), des);
						dialog.addOkBtn(R.string.rvet_12, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								Uri content_url = Uri.parse(url);
								intent.setData(content_url);
								startActivity(intent);
								dialog.dismiss();
							}
						});
						dialog.addCancelBtn(R.string.rvet_13, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}

			}

			@Override
			public void onFailure(Throwable error, JSONObject json)
					throws JSONException {
				// Code "402" offers a new login that finishes this screen, and code "401" shows
				// nothing. Any other failure shows the reload dialog.
				mLoadingDialog.hide();
				// a transport failure brings an empty object: no "code", so the reload dialog
				if (json.optString("code").equals("402")) {
					ToastDialog toast = new ToastDialog(MainActivity.this,
							getString(R.string.remind),
							getString(R.string.user_error));
					toast.addOkBtn(R.string.remin_login,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											MainActivity.this,
											LoginActivity.class);
									startActivity(intent);
									finish();

								}
							});
					toast.show();
				} else if (!json.optString("code").equals("401")) {
					mReloadDialog.show();
				}
			}
		});

	}

	/**
	 * Time of the last back press that showed the exit hint.
	 */
	long mBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second back press within 2000 ms finishes the activity. A later press only shows
			// the hint, restarts the window and consumes the key by returning false.
			if (System.currentTimeMillis() - mBackTime >= 2000) {
				Misc.alert(R.string.exit_app);
				mBackTime = System.currentTimeMillis();
				return false;
			} else
				finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Applies the shared UserInfo status to the screen. "10" (free) makes sure polling runs, and
	 * "11" (busy) stops it. Any other value also stops polling, opens OrderActivity for the stored
	 * order id, and records is_into_order in the app_config preferences.
	 */
	private void checkStatus() {
		String status = RvetApplication.getUserInfo().getStatus();
		if ("10".equals(status)) {// 空闲
			mBtnChange.setText(R.string.free);
			mTvChangeDes.setText(R.string.free_des);
			isBussy = false;
			// A new thread is created only if the old one is both flagged off and dead. The run
			// flag is set again below in case the live thread was merely paused.
			if (!mThread.isRun() && !mThread.isAlive()) {
				mThread = new StatuThread(this);
				mThread.setRun(true);
				mThread.start();
			}
			mThread.setRun(true);
		} else if ("11".equals(status)) { // 繁忙
			mThread.setRun(false);
			isBussy = true;
			mBtnChange.setText(R.string.bussy);
			mTvChangeDes.setText(R.string.bussy_des);

		} else { // 订单
			mThread.setRun(false);
			isBussy = true;
			mBtnChange.setText(R.string.bussy);
			mTvChangeDes.setText(R.string.bussy_des);
			Intent intent = new Intent(this, OrderActivity.class);
			intent.putExtra("order_id", RvetApplication.getUserInfo()
					.getOrderId());
			startActivity(intent);
			// Stops StatusReceiver from calling checkStatus again and reopening the order screen
			// until onResume clears it.
			flag = true;
			if (preferences == null)
				preferences = RvetApplication.getContext()
						.getSharedPreferences("app_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("is_into_order", flag);

			editor.commit();

		}
		// The badge is refreshed in all three branches.
		showBadge(this, mGrabView);
	}

	/**
	 * Toggles the server-side state through auth/state: status "1" asks to go free and "0" asks to
	 * go busy, with the doctor id and coordinates. Local state, service and text change only in
	 * the success callback.
	 */
	private void changeStatus() {
		if (isBussy) {// 改变成空闲
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_BUSSY);
			mLoadingDialog.show();
			RequestParams params = new RequestParams();
			params.put("status", "1");
			params.put("is_baidu", "1");
			// With no location fix, the go-free request goes without lat/lng. The location client
			// is started and asked for a fix so a later request can include it.
			if (RvetApplication.bdLocation != null) {
				params.put(
						"lat",
						RvetApplication.bdLocation.getLatitude() + "");
				params.put(
						"lng",
						RvetApplication.bdLocation.getLongitude() + "");
			} else {
				if (RvetApplication.mLocationClient != null) {
					if (!RvetApplication.mLocationClient.isStarted()) {
						RvetApplication.mLocationClient.start();
					}
					RvetApplication.mLocationClient.requestLocation();
				}
			}
			params.put("doctor_id", RvetApplication.getUserInfo().getId());
			RvetAPI.APICall("auth/state", params, new RvetAPI.APICallback() {

				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					mLoadingDialog.hide();
					// Stored status becomes "10", matching the free branch of checkStatus.
					isBussy = false;
					if (!mThread.isRun() && !mThread.isAlive()) {
						mThread = new StatuThread(MainActivity.this);
						mThread.setRun(true);
						mThread.start();
					}
					mThread.setRun(true);
					Intent startIntent = new Intent(MainActivity.this,
							RvetForegroundService.class);
					startIntent.putExtra("status", 0);
					startIntent.setAction(UpdateFOREGROUND_ACTION);
					startService(startIntent);

					mBtnChange.setText(R.string.free);
					mTvChangeDes.setText(R.string.free_des);
					int width = getResources().getDimensionPixelSize(
							R.dimen.dp_200);
					ViewWrapper wrapper = new ViewWrapper(mTvChangeDes);
					// Shrinks the description back to width 0 so the next btn_change press widens
					// it before toggling.
					ObjectAnimator.ofInt(wrapper, "width",
							width, 0).start();
					RvetApplication.getUserInfo().setStatus("10");
				}

				@Override
				public void onFailure(Throwable error, JSONObject json)
						throws JSONException {
					mLoadingDialog.hide();
					// Prefers the server's "message"; otherwise shows a generic network error. The
					// toggle state stays unchanged.
					if (json.has("message"))
						Misc.alert(json.getString("message"));
					else
						Misc.alert(R.string.net_error);
				}
			});
		} else { // 改变成繁忙
			mLoadingDialog.show();
			MobclickAgent.onEvent(MainActivity.this, StatisticsParams.HOME_FREE);
			RequestParams params = new RequestParams();
			params.put("status", "0");
			params.put("is_baidu", "1");
			if (RvetApplication.bdLocation != null) {
				params.put(
						"lat",
						RvetApplication.bdLocation.getLatitude() + "");
				params.put(
						"lng",
						RvetApplication.bdLocation.getLongitude() + "");
			} else {
				// The go-busy request sends "1" for both coordinates when no fix exists, and does
				// not start the location client.
				params.put("lat", "1");
				params.put("lng", "1");
			}
			params.put("doctor_id", RvetApplication.getUserInfo().getId());
			RvetAPI.APICall("auth/state", params, new RvetAPI.APICallback() {
				@Override
				public void onSuccess(JSONObject json) throws JSONException {
					mLoadingDialog.hide();
					isBussy = true;
					Intent startIntent = new Intent(MainActivity.this,
							RvetForegroundService.class);
					startIntent.putExtra("status", 1);
					mThread.setRun(false);
					startIntent.setAction(UpdateFOREGROUND_ACTION);
					startService(startIntent);

					mBtnChange.setText(R.string.bussy);
					mTvChangeDes.setText(R.string.bussy_des);
					int width = getResources().getDimensionPixelSize(
							R.dimen.dp_200);
					ViewWrapper wrapper = new ViewWrapper(mTvChangeDes);
					ObjectAnimator.ofInt(wrapper, "width",
							width, 0).start();
					// Stored status becomes "11", matching the busy branch of checkStatus.
					RvetApplication.getUserInfo().setStatus("11");
				}

				@Override
				public void onFailure(Throwable error, JSONObject json)
						throws JSONException {
					mLoadingDialog.hide();
					if (json.has("message"))
						Misc.alert(json.getString("message"));
					else
						Misc.alert(R.string.net_error);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches on resultCode, so any request that returns code 33 refreshes the name and
		// avatar.
		switch (resultCode) {
		case 33:

			mTvName.setText(RvetApplication.getUserInfo().getName());
			mImageLoader.loadImage(RvetApplication.getUserInfo().getImgUrl(),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							if (loadedImage != null) {
								mIcon.setImageBitmap(Misc.toRoundBitmap(loadedImage));
							}
						}
					});
			break;
		default:
			break;
		}

	}

	/**
	 * Calls auth/logout. Only on success does it clear the user data, reset the push alias through
	 * the application's callback, and return to the login screen. On failure the user stays signed
	 * in and sees a message.
	 */
	private void exit() {
		mLoadingDialog.show();
		RvetAPI.APICall("auth/logout", null, new RvetAPI.APICallback() {
			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				mLoadingDialog.dismiss();
				RvetApplication.getUserInfo().clearData();
				JPushInterface.setAlias(RvetApplication.getContext(), "",
						RvetApplication.getInstance().getAliasCallBack());
				Intent intent = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(Throwable error, JSONObject json)
					throws JSONException {
				mLoadingDialog.dismiss();
				if (json.has("message"))
					Misc.alert(json.getString("message"));
				else
					Misc.alert(R.string.net_error);
			}
		});
	}

	/**
	 * Reads callNum from the shared UserInfo and does nothing when it is null. The badge is
	 * created once on the first call, attached to the given view. "0" hides it and larger counts
	 * are shown, with anything above 99 shown as "99+"; for example, "120" becomes "99+". A
	 * non-numeric count makes Integer.valueOf throw.
	 */
	public void showBadge(Context context, View view) {
		LogUtil.e("showBadgeview",
				RvetApplication.getUserInfo().getCallNum());
		if (null == RvetApplication.getUserInfo()
				|| null == RvetApplication.getUserInfo()
						.getCallNum()) {
		} else {
			newCall = (null == RvetApplication.getUserInfo()
					.getCallNum() ? "0"
					: RvetApplication.getUserInfo().getCallNum());
			LogUtil.e("LW", newCall);
			if (null == mBadgeView) {
				mBadgeView = new BadgeView(context, view);
				mBadgeView.setBadgeBackgroundColor(Color.RED);
				mBadgeView.setTextColor(Color.WHITE);
				mBadgeView.setTextSize(12);
				mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
				int bg_w_size = getResources().getDimensionPixelSize(
						R.dimen.gd_w_size);
				int bg_h_size = getResources().getDimensionPixelSize(
						R.dimen.gd_h_size);
				mBadgeView.setBadgeMargin(bg_w_size, bg_h_size);
			}
			if (!"0".equals(newCall)) {
				if (Integer.valueOf(newCall) > 99) {
					newCall = "99+";
				}
				mBadgeView.setText(newCall);
				mBadgeView.show();
			} else {
				mBadgeView.hide();
			}
		}
	}

	/**
	 * Copies only the keys present in the response; a missing key keeps the value from an earlier
	 * check.
	 */
	private void VersionJson(JSONObject jsonObject) {
		if (jsonObject != null) {
			if (jsonObject.has("maxversion")) {
				maxversion = jsonObject.optString("maxversion");
			}
			if (jsonObject.has("down_url")) {
				downURL = jsonObject.optString("down_url");
			}
			if (jsonObject.has("doc")) {
				updataDoc = jsonObject.optString("doc");
			}
		}
	}

	/**
	 * OK button of the update dialog: opens downURL with ACTION_VIEW.
	 */
	private DialogInterface.OnClickListener ToastOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(downURL);
			intent.setData(content_url);
			startActivity(intent);
		}
	};

	/**
	 * A non-empty "callNum" extra only refreshes the badge. Otherwise a non-empty "status" extra
	 * runs checkStatus unless flag is set, and an intent with no extras does the same. Extras with
	 * both values empty do nothing.
	 */
	public class StatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.e("aaa111", "status receive");

			if (intent.getExtras() != null) {
				if (!(intent.getExtras().getString("callNum", "").equals(""))) {
					if (mGrabView != null)
						showBadge(MainActivity.this, mGrabView);
				} else if (!TextUtils.isEmpty(intent.getExtras().getString(
						"status", ""))
						&& !flag) {
					checkStatus();
				}
			} else {
				if (!flag)
					checkStatus();
			}
		}
	}

	/**
	 * Registers MessageReceiver for SEND_MAIN_UI on the local broadcast manager; onDestroy
	 * unregisters it.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(SEND_MAIN_UI);
		RvetApplication.localBroadcastManager.registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Re-applies the stored status through checkStatus on each SEND_MAIN_UI broadcast, even while
	 * flag is set.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(SEND_MAIN_UI)) {
				checkStatus();
			}
		}
	}

	/**
	 * Set when the activity is built and reset by onResume when it reloads; it is the start of the
	 * 600 s reload window.
	 */
	private long timeFlag = System.currentTimeMillis();
	private MessageReceiver mMessageReceiver;
}
