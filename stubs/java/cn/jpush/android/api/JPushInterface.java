// Stand-in for JPush's cn.jpush.android.api.JPushInterface (JPush push SDK, not on Maven Central).
// No push service here: the registration id is a random id made once per install, and setAlias
// only records the alias (preferences "jpush_standin", key "alias") and reports success to the
// callback on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class JPushInterface {
	private static final String PREFS = "jpush_standin";

	public static String getRegistrationID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString("registration_id", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			sp.edit().putString("registration_id", id).commit();
		}
		return id;
	}

	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("alias", alias).commit();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, alias, null);
				}
			});
		}
	}
}
