/*
 * Shows one service order to the current user, loads its details from the server, and lets the
 * user accept it, call the customer, switch to consultation or an out visit, or go on to fill in a
 * case. The status string read from the shared user info ("12" to "15") picks which buttons show
 * in onCreate. Clicks then move that status forward through server calls, and a local broadcast
 * receiver reacts to status "10" and "15" sent from elsewhere. A flag recording whether a call was
 * made is kept in the "app_config" preferences and gates the consult and visit actions. A
 * StatuThread runs while the screen is visible.
 */
package com.jalrovan.rvetb.activity.order;

import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.dialog.LoadingDialog;
import com.jalrovan.rvetb.dialog.ToastDialog;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.thread.StatuThread;
import com.jalrovan.rvetb.utils.LogUtil;
import com.jalrovan.rvetb.utils.Misc;
import com.jalrovan.rvetc.statistics.StatisticsParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 订单处理
 * 
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mIcon;
	private TextView mTvName;
	private TextView mTvPhone, mTvAddress;
	private Button mBtnOutVisit, mBtnConsult, mBtnStartService;
	private LinearLayout mLlBtn;
	/**
	 * Read once in onCreate from the shared user info and sent as "order_id" in every order
	 * request made here.
	 */
	private String mOrderId;
	private SharedPreferences preferences;
	/**
	 * Stored under "call_phone" in app_config: set true by either call option, cleared when the
	 * order leaves this screen through consult, status "10" or a fill-case result, and written
	 * back in onDestroy.
	 */
	private boolean isCall;// 是否拨打过医生电话
	private OrderReciever mReceiver;
	private ImageLoader mImageLoader;
	private ToastDialog mCallDialog;
	private LoadingDialog mLoadingDialog;
	private ToastDialog mToastDialog;
	private StatuThread mThread;
	/**
	 * Compared only as a string, so a null status falls through every branch and leaves the
	 * layout's default visibility.
	 */
	private String mStatus;
	/**
	 * Comes from "registration" in the detail and visit responses, and is passed to
	 * FillCaseActivity as "fee".
	 */
	private double fee;
	/**
	 * Null until loadData succeeds, so tapping the phone before that reports that there is no
	 * data.
	 */
	private String mStrPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		// Slides the container from y = -600 down to the order_move dimension over 2000 ms.
		ObjectAnimator anim = ObjectAnimator.ofFloat(findViewById(R.id.container),"Y", -600,getResources().getDimensionPixelSize(R.dimen.order_move)).setDuration(2000);
		anim.start();
		preferences = getSharedPreferences("app_config",
				MODE_PRIVATE);
		// Restores a call made in an earlier session, so consult and visit stay unlocked after the
		// screen is recreated.
		isCall = preferences.getBoolean("call_phone", false);

		mCallDialog = new ToastDialog(this);
		mCallDialog.setContentView(R.layout.view_call);
		mCallDialog.findViewById(R.id.call_doc).setOnClickListener(this);
		mCallDialog.findViewById(R.id.call_rvet).setOnClickListener(this);

		// 图片加载器单例
		mImageLoader = ImageLoader.getInstance();
		mLoadingDialog = new LoadingDialog(this);
		// The user cannot dismiss it, so every request path hides or dismisses it in both
		// callbacks.
		mLoadingDialog.setCancelable(false);
		mToastDialog = new ToastDialog(this, getString(R.string.remind),
				getString(R.string.dialog_service));
		mIcon = (ImageView) findViewById(R.id.icon);
		mTvName = (TextView) findViewById(R.id.tv_name);
		mTvPhone = (TextView) findViewById(R.id.tv_phone);
		mTvPhone.setOnClickListener(this);
		mTvAddress = (TextView) findViewById(R.id.tv_address);
		mBtnOutVisit = (Button) findViewById(R.id.btn_out);
		mBtnOutVisit.setOnClickListener(this);
		mBtnConsult = (Button) findViewById(R.id.btn_consult);
		mBtnConsult.setOnClickListener(this);
		mBtnStartService = (Button) findViewById(R.id.btn_start);
		mBtnStartService.setOnClickListener(this);

		mLlBtn = (LinearLayout) findViewById(R.id.ll_btn);
		// Default round avatar, shown until the server image arrives.
		mIcon.setImageBitmap(Misc.toRoundBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.default_head)));
		mOrderId = RvetApplication.getUserInfo().getOrderId();
		mStatus = RvetApplication.getUserInfo().getStatus();
		// "12" shows only the start button; "13" shows the visit/consult row; "14" shows a
		// disabled start button with dialog_str4; "15" enables it with dialog_str3.
		if ("12".equals(mStatus)) {
			mLlBtn.setVisibility(View.GONE);
			mBtnStartService.setVisibility(View.VISIBLE);
		} else if ("13".equals(mStatus)) {
			mLlBtn.setVisibility(View.VISIBLE);
			mBtnStartService.setVisibility(View.GONE);
		} else if ("14".equals(mStatus)) {
			mLlBtn.setVisibility(View.GONE);
			mBtnStartService.setVisibility(View.VISIBLE);
			mBtnStartService.setClickable(false);
			mBtnStartService.setBackgroundResource(R.color.black);
			mBtnStartService.setText(R.string.dialog_str4);
		} else if ("15".equals(mStatus)) {
			mLlBtn.setVisibility(View.GONE);
			mBtnStartService.setVisibility(View.VISIBLE);
			mBtnStartService.setClickable(true);
			mBtnStartService.setBackgroundResource(R.color.black);
			mBtnStartService.setText(R.string.dialog_str3);
		}

		mReceiver = new OrderReciever();
		IntentFilter intentFilter = new IntentFilter();
		/**
		 * 修改receiver优先级
		 */
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

		// Same action string is checked again in OrderReciever.onReceive before the status extra
		// is read.
		intentFilter.addAction("com.jalrovan.rvetb.message.status");
		RvetApplication.localBroadcastManager.registerReceiver(mReceiver,
				intentFilter);

		// Started here once; onResume builds a new thread only when this one has stopped running
		// and is no longer alive.
		mThread = new StatuThread(this);
		mThread.start();
		loadData();
	}

	/**
	 * Set when the detail reports is_wx == 1; it blocks the out-visit action.
	 */
	private boolean isFromWechat = false;

	/**
	 * GETs order/detail for mOrderId. Success fills the views; failure offers a retry dialog that
	 * calls loadData again, so retries repeat for as long as the user keeps choosing them.
	 */
	private void loadData() {
		mLoadingDialog.show();
		RequestParams params = new RequestParams();
		params.add("order_id", mOrderId);
		RvetAPI.APICallGet("order/detail", params,
				new RvetAPI.APICallback() {

					@Override
					public void onSuccess(JSONObject json)
							throws JSONException {
						mLoadingDialog.hide();
						// Loads asynchronously and replaces the avatar only with a non-null
						// bitmap, so a failed load keeps the default head.
						mImageLoader.loadImage(json.getString("avatarUrl"),
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view,
												loadedImage);
										if (loadedImage != null) {
											mIcon.setImageBitmap(Misc
													.toRoundBitmap(loadedImage));
										}
									}
								});
						if (json.getInt("is_wx") == 1) {// 是从微信端过来的
							Misc.alert(R.string.from_wechat);
							isFromWechat = true;
						}
						mTvAddress.setText(json.getString("address"));
						mTvName.setText(json.getString("username"));
						mStrPhone = json.getString("mobile");
						fee = json.getDouble("registration");
						// A detail status of "4" closes the screen right after the fields are
						// filled.
						if ("4".equals(json.getString("status"))) {
							finish();
						}
					}

					@Override
					public void onFailure(Throwable error, JSONObject json)
							throws JSONException {
						// A server "message" takes precedence over the generic network error text.
						if (json.has("message")) {
							Misc.alert(json.getString("message"));
						} else {
							Misc.alert(R.string.net_error);
						}
						mLoadingDialog.hide();
						ToastDialog dialog = new ToastDialog(
								OrderActivity.this, "温馨提示：",
								"v_v,,加载数据超时,请重新加载");
						dialog.addOkBtn("重新加载",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										loadData();
									}
								});
						dialog.show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_phone:
			// Does nothing until a status is known.
			if (TextUtils.isEmpty(mStatus)) {
				return;
			}
			// Calling is refused while status is "12". Otherwise the number must be exactly 11
			// characters to open the call dialog; a 10-character number shows the no-data toast.
			if ("12".equals(mStatus)) {
				Misc.alert(R.string.call_phone_toast);
			} else {
				if (!TextUtils.isEmpty(mStrPhone)) {
					if (mStrPhone.length() == 11) {
						mCallDialog.show();
					} else {
						Misc.alert(R.string.call_phone_nodata_toast);
					}
					return;
				}
				Misc.alert(R.string.call_phone_nodata_toast);
			}
			break;
		case R.id.btn_start:
			MobclickAgent.onEvent(this, StatisticsParams.ORDER_START);
			// "12" accepts the order, "15" opens the case form, and any other status only records
			// the analytics event.
			if ("12".equals(mStatus)) {
				mLoadingDialog.show();
				RequestParams params = new RequestParams();
				params.add("order_id", mOrderId);
				RvetAPI.APICall("order/accept", params,
						new RvetAPI.APICallback() {

							@Override
							public void onSuccess(JSONObject json)
									throws JSONException {
								if (OrderActivity.this != null
										&& !OrderActivity.this.isFinishing()) {
									mLoadingDialog.dismiss();
								}
								mLlBtn.setVisibility(View.VISIBLE);
								mBtnStartService.setVisibility(View.GONE);
								// Updates both the shared user info and the local field, so
								// screens that read user info also see "13".
								RvetApplication.getUserInfo().setStatus("13");
								mStatus = "13";
								mToastDialog.show();
							}

							@Override
							public void onFailure(Throwable error,
									JSONObject json) throws JSONException {
								if (json.has("message")) {
									Misc.alert(json.getString("message"));
								} else {
									Misc.alert(R.string.net_error);
								}
								mLoadingDialog.dismiss();
							}
						});
				// Clears notifications as soon as the request is sent, without waiting for its
				// result.
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.cancelAll();
			} else if ("15".equals(mStatus)) {
				Intent intent = new Intent(this, FillCaseActivity.class);
				intent.putExtra("fee", fee);
				// onActivityResult switches on the result code 10, not on this request code.
				startActivityForResult(intent, 10);
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.cancelAll();
			}
			break;
		case R.id.btn_consult:
			MobclickAgent.onEvent(this, StatisticsParams.ORDER_CONSULT);
			// Consultation needs a prior call; without one, the reminder dialog is shown instead.
			if (isCall) {
				mLoadingDialog.show();
				RequestParams params = new RequestParams();
				params.add("order_id", mOrderId);
				RvetAPI.APICall("order/consult", params,
						new RvetAPI.APICallback() {

							@Override
							public void onSuccess(JSONObject json)
									throws JSONException {
								if (OrderActivity.this != null
										&& !OrderActivity.this.isFinishing()) {
									mLoadingDialog.dismiss();
								}
								mLlBtn.setVisibility(View.VISIBLE);
								mBtnStartService.setVisibility(View.GONE);
								// Moves the order to "10" and closes the screen; clearing isCall
								// makes onDestroy persist false.
								RvetApplication.getUserInfo().setStatus("10");
								mStatus = "10";
								isCall = false;
								finish();

							}

							@Override
							public void onFailure(Throwable error,
									JSONObject json) throws JSONException {
								if (json.has("message")) {
									Misc.alert(json.getString("message"));
								} else {
									Misc.alert(R.string.net_error);
								}
								mLoadingDialog.dismiss();
							}
						});
			} else {
				mToastDialog.setMessage(R.string.dialog_str1);
				mToastDialog.show();
			}
			break;
		case R.id.btn_out:
			MobclickAgent.onEvent(this, StatisticsParams.ORDER_VISIT);
			// Orders flagged from WeChat cannot be switched to an out visit.
			if (isFromWechat) {
				Misc.alert(R.string.from_wechat);
				return;
			}
			if (isCall) {
				// Asks for confirmation before the visit request is sent.
				ToastDialog visitToast = new ToastDialog(this);
				visitToast.setMessage(R.string.order_visi_toast);
				visitToast.addCancelBtn(R.string.cancel, null);
				visitToast.addOkBtn(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 确认上门服务
								dialog.cancel();
								mLoadingDialog.show();
								RequestParams param = new RequestParams();
								param.add("order_id", mOrderId);
								RvetAPI.APICall("order/visit",
										param, new RvetAPI.APICallback() {

											@Override
											public void onSuccess(
													JSONObject json)
													throws JSONException {
												mLoadingDialog.dismiss();
												// The layout ends up like status "14", but with the
												// can_false_btn drawable. mStatus is left unchanged,
												// so start clicks do nothing further.
												mLlBtn.setVisibility(View.GONE);
												mBtnStartService
														.setVisibility(View.VISIBLE);
												mBtnStartService
														.setClickable(false);
												mBtnStartService
														.setBackgroundResource(R.drawable.can_false_btn);
												mBtnStartService
														.setText(R.string.dialog_str4);

												// Takes the fee from the visit response; it is later
												// passed to the case form.
												fee = json
														.getDouble("registration");

											}

											@Override
											public void onFailure(
													Throwable error,
													JSONObject json)
													throws JSONException {
												if (json.has("message")) {
													Misc.alert(json
															.getString("message"));
												} else {
													Misc.alert(R.string.net_error);
												}
												mLoadingDialog.dismiss();
											}

										});

							}
						});
				visitToast.show();
			} else {
				mToastDialog.setMessage(R.string.dialog_str1);
				mToastDialog.show();
			}
			break;
		case R.id.call_doc:
			MobclickAgent.onEvent(this, StatisticsParams.ORDER_CALL_PHONE);
			mCallDialog.cancel();
			// The flag is committed before dialing, so it survives even if the process is killed
			// during the call.
			isCall = true;
			if (preferences == null) {
				preferences = getSharedPreferences("app_config", MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("call_phone", isCall);
			editor.commit();
			// ACTION_CALL dials the customer's number directly, without going through the dialer
			// screen.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ mStrPhone));
			startActivity(intent);
			break;
		case R.id.call_rvet:
			MobclickAgent.onEvent(this, StatisticsParams.ORDER_CALL);
			mCallDialog.cancel();
			isCall = true;
			if (preferences == null) {
				preferences = getSharedPreferences("app_config", MODE_PRIVATE);
			}
			SharedPreferences.Editor editor2 = preferences.edit();
			editor2.putBoolean("call_phone", isCall);
			editor2.commit();
			// Asks the external webcall service to connect the user's own phone with the
			// customer's number, tagging the call with the order id as uniqueId.
			RequestParams params = new RequestParams();
			params.add("appId", "YOUR_APP_ID");
			params.add("tel", RvetApplication.getUserInfo().getPhone());
			// Seconds since the epoch: for example, 1234567890123 ms gives 1234567890.
			long time = System.currentTimeMillis() / 1000;
			LogUtil.e("aaa", "time:"+time+"");
			params.add("timestamp", time+"");
			// 签名：MD5(签名密钥 + 时间戳)
			String sign = Misc.getMd5Value("YOUR_SIGN_KEY" + time);
			params.add("sign", sign);
			params.add("transferNumber", mStrPhone);
			params.add("uniqueId", RvetApplication.getUserInfo().getOrderId());
			// Uses a plain client built with RvetAPI's scheme registry, so the response arrives as
			// a raw string instead of going through the APICallback parsing.
			AsyncHttpClient client = new AsyncHttpClient(RvetAPI.getSchemeRegistry(this));
			mLoadingDialog.show();
			client.get("https://api.vlink.cn/interface/open/v1/webcall", params, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					LogUtil.e("aaa", content+"");
					mLoadingDialog.cancel();
					Misc.alert(R.string.rvet_38);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					mLoadingDialog.cancel();
					Misc.alert(R.string.net_error);
				}
				
			});
			break;

		default:
			break;
		}

	}

	/**
	 * Inner class, so it can change the activity's fields and views directly when a status
	 * broadcast arrives.
	 */
	class OrderReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.jalrovan.rvetb.message.status".equals(intent.getAction())) {
				// "10" closes the screen with the call flag cleared; "15" enables the start button
				// for case filling and records the new status.
				if ("10".equals(intent.getStringExtra("status"))) {
					isCall = false;
					LogUtil.e("LW_status=10", "LW_status=10");
					finish();

				} else if ("15".equals(intent.getStringExtra("status"))) {
					mBtnStartService.setText(R.string.dialog_str3);
					mBtnStartService.setClickable(true);
					mBtnStartService.setBackgroundResource(R.color.black);
					mStatus = "15";
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the thread flag and persists the call flag. Unregistering is wrapped in a try
		// block because it throws IllegalArgumentException for a receiver that is not registered.
		mThread.setRun(false);
		if (preferences == null) {
			preferences = getSharedPreferences("app_config", MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("call_phone", isCall);
		editor.commit();
		try {
			if (mReceiver != null)
				RvetApplication.localBroadcastManager
						.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.e("aaa", "resultcode:" + RvetApplication.getUserInfo().getStatus());
		// Only result code 10 from the case form is handled; it closes this screen. Any other
		// result is ignored.
		switch (resultCode) {
		
			case 10:// 填写信息
				isCall = false;
				finish();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// A finished Thread cannot be started again, so a fresh StatuThread is created when the
		// old one is stopped and dead.
		if (!mThread.isRun() && !mThread.isAlive()) {
			mThread = new StatuThread(this);
			mThread.setRun(true);
			mThread.start();
		} else {
			if (mThread != null && mThread.isRun() && mThread.isAlive()) {
				mThread.start();
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Clears the run flag each time the screen leaves the foreground; onResume decides whether
		// to start a new thread.
		mThread.setRun(false);
		super.onPause();
	}
}
