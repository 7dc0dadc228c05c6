/*
 * Stand-in for Baidu's OAuth SDK. There is no sign-in service here: the Baidu drive is a folder on
 * this machine (see BaiduPCSClient), and startOAuth signs in at once with a new token.
 */
package com.baidu.oauth;

import android.app.Activity;

import java.util.UUID;

public class BaiduOAuth {

	/** Told the outcome of startOAuth. */
	public interface OAuthListener {
		void onException(String msg);

		void onComplete(BaiduOAuthResponse response);

		void onCancel();
	}

	/** A completed sign-in. */
	public static class BaiduOAuthResponse {
		private final String mAccessToken;

		public BaiduOAuthResponse(String accessToken) {
			mAccessToken = accessToken;
		}

		public String getAccessToken() {
			return mAccessToken;
		}
	}

	/** Signs in at once for the given scopes. */
	public void startOAuth(Activity activity, String apiKey, String[] scopes, OAuthListener listener) {
		listener.onComplete(new BaiduOAuthResponse("baidu-" + UUID.randomUUID()));
	}

	/** Signs out; the caller forgets the token. */
	public boolean logout(String accessToken) {
		return accessToken != null;
	}
}
