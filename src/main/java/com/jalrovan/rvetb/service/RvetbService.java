/*
 * Polls the "auth/status" endpoint every 3 seconds on one background thread and posts a
 * notification when the reported status first turns to "12". onStartCommand reads the is_run extra
 * and the stored user id, then calls startpost, which starts a thread only when none is alive. The
 * polling thread compares each reply with the static status field; on a change to "12" it fetches
 * "order/detail" and hands the reply to showNotification. showNotification compares the order id
 * with the one held in UserInfo, so the same order is announced only once. onDestroy clears
 * is_run, and the loop stops when it next checks the flag.
 */
package com.jalrovan.rvetb.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.MainActivity;
import com.jalrovan.rvetb.application.RvetApplication;
import com.jalrovan.rvetb.model.user.UserInfo;
import com.jalrovan.rvetb.network.RvetAPI;
import com.jalrovan.rvetb.utils.LogUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RvetbService extends Service {

	private SharedPreferences preferences;
	/**
	 * Read by the polling thread and written by onStartCommand and onDestroy, so it is volatile;
	 * the loop checks it once per pass, up to 3 seconds after a change.
	 */
	private volatile boolean is_run = true;
	private Thread thread = null;
	private boolean is_send_broast = false;
	private String doctor_Id = "";
	/**
	 * Static, so the last seen status outlives one service instance; while it is empty, the first
	 * "12" reply triggers a detail fetch.
	 */
	private static String status = "";
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			// An intent with extras but no "is_run" key reads as false and stops the loop after
			// its current pass.
			is_run = intent.getExtras().getBoolean("is_run");
		}

		if (preferences == null) {
			preferences = RvetApplication.getContext().getSharedPreferences(
					"app_config", Context.MODE_PRIVATE);
		}
		// Re-read on every start command and used as the doctor_id of later detail requests; it is
		// empty when no "user_id" is stored.
		doctor_Id = preferences.getString("user_id", "");
		startpost();
		return super.onStartCommand(intent, START_STICKY, startId);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onDestroy() {
		// The thread is not interrupted, so a poll already running finishes and sleeps before the
		// loop sees the flag.
		is_run = false;
		thread = null;
		LogUtil.e("LW", "service destroy");
	}

	public void startpost() {
		// Only one polling thread per service instance at a time. Further start commands just
		// refresh is_run and doctor_Id, or start a new thread once a stop has ended the last one.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (is_run) {
						try {
							String result = RvetAPI.APISyncCall("auth/status", null).toString();
							if (result != null) {
								Log.e("LW", "result" + result +"   id:   "+ thread.getId() +"???"+status);
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getInt("ok") == 1) {
									String mStatu = jsonObject.getString("status");
									String orderId = jsonObject.getString("order_id");
									Log.e("LW", "??????"+mStatu);
									// Example: replies "5", "12", "12" fetch the detail only on
									// the second reply, because status becomes "12" right after
									// it; this check must run before that update.
									if ("12".equals(mStatu)&&!status.equals(mStatu)) {
										RequestParams params = new RequestParams();
										params.add("order_id", orderId);
										params.add("doctor_id", doctor_Id);
										String orderInfo = RvetAPI.APISyncCallGet("order/detail", params).toString();
										showNotification(getApplicationContext(), orderInfo);
									}
									if (!status.equals(mStatu)) {
										status = mStatu;
										Log.e("LW", "状态改变了"+mStatu);
									}
								}
							}
							// Both a good pass and a failed one wait 3 seconds, so the server is
							// polled at most about once every 3 seconds.
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed poll waits as long before the next one.
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});

			thread.start();
		}
	}
	
	private void showNotification(final Context context , String orderInfo) {
		UserInfo userInfo = RvetApplication.getUserInfo();
		if (!TextUtils.isEmpty(orderInfo)) {
			try {
				JSONObject jsonObject = new JSONObject(orderInfo);
				if (jsonObject.has("id")) {
					// Skips the order already stored in UserInfo and the id "0"; the new id and
					// status are saved before notifying, so a later "12" for the same order stays
					// silent.
					if (!jsonObject.getString("id").equals(userInfo.getOrderId()) && !jsonObject.getString("id").equals("0")) {
						Log.e("LW", "SERVICE播报语音提示");
						userInfo.setOrderId(jsonObject.getString("id"));
						userInfo.setStatus(jsonObject.getString("status"));
						userInfo.saveToPreference();
						
						Intent intent = new Intent(context, MainActivity.class);
						
						PendingIntent pendingIntent = PendingIntent.getActivity(context,
								-1, intent, Notification.FLAG_AUTO_CANCEL);
						
						NotificationManager manager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
						builder.setAutoCancel(true)
								.setContentIntent(pendingIntent)
								.setContentTitle("RVET")
								.setContentText("您好,在"+jsonObject.getString("address")+"位置，有用户需要您的帮助")
								.setTicker("您好,在"+jsonObject.getString("address")+"位置，有用户需要您的帮助")
								.setWhen(System.currentTimeMillis())
								.setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false)
								.setSmallIcon(R.drawable.logo_icon)
								.setDefaults(Notification.DEFAULT_VIBRATE)
								.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification));
						
						Notification notification = builder.build();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// NotificationCompat 25.3.1 knows no channels; from Android 8 the
							// notification needs one, and the channel carries the sound.
							NotificationChannel channel = new NotificationChannel("rvetb_order", "RVET",
									NotificationManager.IMPORTANCE_HIGH);
							channel.setSound(notification.sound, notification.audioAttributes);
							manager.createNotificationChannel(channel);
							notification = Notification.Builder.recoverBuilder(context, notification)
									.setChannelId("rvetb_order").build();
						}
						// FLAG_INSISTENT makes the sound repeat until the notification is
						// cancelled or opened.
						notification.flags |= Notification.FLAG_INSISTENT;
						// The fixed id 3 makes each new order replace the previous notification
						// instead of stacking.
						manager.notify(3, notification);
					}
				
				}
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
	}
}
