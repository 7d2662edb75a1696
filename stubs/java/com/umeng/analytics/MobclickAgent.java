// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (not on Maven Central): no
// analytics service here, so events are dropped.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}

	public static void setDebugMode(boolean debug) {
	}
}
