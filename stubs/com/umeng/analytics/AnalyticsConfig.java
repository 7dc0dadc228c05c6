package com.umeng.analytics;

/**
 * Do-nothing stand-in for the Umeng analytics service's settings: the app key and channel are
 * not sent anywhere.
 */
public class AnalyticsConfig {
	public static void setAppkey(String appKey) {
	}

	public static void setChannel(String channel) {
	}
}
