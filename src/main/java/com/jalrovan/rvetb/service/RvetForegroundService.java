/*
 * A started, never bound, service that keeps one foreground notification showing the doctor's
 * state. onStartCommand reads the intent's action. The update action builds a notification from
 * the "status" extra through buildNotification and passes it to startForeground under a fixed id,
 * so each update replaces the one shown. The stop action takes the notification down and stops the
 * service. The notification is built with NotificationCompat and, on Android 8 and later, rebuilt
 * onto a low-importance channel.
 */
package com.jalrovan.rvetb.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.MainActivity;

/**
 * Keeps a foreground notification (layout notification_view) with the doctor's state. The update
 * action's "status" extra picks the text: 0 free, 1 busy, 2 in an order. The stop action removes
 * the notification and ends the service.
 */
public class RvetForegroundService extends Service {
	public static final String UPDATE_FOREGROUND_ACTION = "com.jalrovan.rvetb.foregroundservice.action.updateforeground";
	public static final String STOP_FOREGROUND_ACTION = "com.jalrovan.rvetb.foregroundservice.action.stopforeground";
	private static final String CHANNEL_ID = "rvetb_status";
	/**
	 * One fixed id, so every startForeground call replaces the same notification instead of adding
	 * one.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		// No client can bind; the service is driven only by the intents it is started with.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent counts as no action; like any unknown action, it changes nothing and just
		// returns.
		String action = intent != null ? intent.getAction() : null;
		if (STOP_FOREGROUND_ACTION.equals(action)) {
			stopForeground(true);
			stopSelf();
			return START_NOT_STICKY;
		}
		if (UPDATE_FOREGROUND_ACTION.equals(action)) {
			// A missing status extra defaults to 0, which shows the free state.
			startForeground(NOTIFICATION_ID, buildNotification(intent.getIntExtra("status", 0)));
		}
		return START_NOT_STICKY;
	}

	private Notification buildNotification(int status) {
		int title;
		int des;
		int stateIcon;
		if (status == 0) {
			title = R.string.foregroundservice_topstatus_free;
			des = R.string.foregroundservice_topstatus_free_des;
			stateIcon = R.drawable.notification_on;
		} else if (status == 1) {
			title = R.string.foregroundservice_topstatus_bussy;
			des = R.string.foregroundservice_topstatus_bussy_des;
			stateIcon = R.drawable.notification_off;
		} else {
			title = R.string.foregroundservice_topstatus_bussy_no;
			des = R.string.foregroundservice_topstatus_bussy_no_des;
			stateIcon = R.drawable.notification_off;
		}
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_view);
		views.setImageViewResource(R.id.notification_left_icon, R.drawable.ic_launcher);
		views.setTextViewText(R.id.notification_top_tv, getString(title));
		views.setTextViewText(R.id.notification_show_tv, getString(des));
		views.setImageViewResource(R.id.notification_right_imag, stateIcon);

		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses the
		// PendingIntent for request code 0 and refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		// setOngoing keeps the user from swiping the notification away while the service runs.
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContent(views)
				.setContentTitle(getString(title))
				.setContentText(getString(des))
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setWhen(System.currentTimeMillis());
		Notification notification = builder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// NotificationCompat 25.3.1 knows no channels; from Android 8 a notification without
			// one is not shown, so make the channel and put the notification on it.
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists makes no second channel, so running this
			// on every update is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			notification = Notification.Builder.recoverBuilder(this, notification)
					.setChannelId(CHANNEL_ID).build();
		}
		return notification;
	}
}
