// Stand-in for Umeng analytics' com.umeng.analytics.AnalyticsConfig (not on Maven Central): a no-op.
package com.umeng.analytics;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean enable) {
	}
}
