package com.umeng.update;

/**
 * Do-nothing stand-in for the Umeng update-check service's settings: the app key is not sent
 * anywhere.
 */
public class UpdateConfig {
	public static void setAppkey(String appKey) {
	}
}
