/*
 * Stand-in for the VDisk SDK's sign-in session. There is no sign-in service here: the drive is a
 * folder on this machine (see VDiskAPI.getRoot), and authorize signs in at once with a new token.
 */
package com.vdisk.android;

import android.app.Activity;
import android.content.Context;

import com.vdisk.net.VDiskAPI;
import com.vdisk.net.session.AppKeyPair;
import com.vdisk.net.session.Session;

import java.io.File;
import java.util.UUID;

public class VDiskAuthSession extends Session {

	/** Told the outcome of authorize. */
	public interface AuthListener {
		void onComplete(String accessToken);

		void onError(String message);
	}

	private static VDiskAuthSession sInstance = null;

	private String mAccessToken = null;

	private VDiskAuthSession() {
	}

	/** One session per app, as a phone keeps one sign-in. */
	public static synchronized VDiskAuthSession getInstance(Context context, AppKeyPair keyPair, AccessType type) {
		if (sInstance == null) {
			sInstance = new VDiskAuthSession();
		}
		return sInstance;
	}

	/**
	 * Signs in to the drive folder at once; a token from a Weibo account is marked as such. Fails
	 * when the folder can't be had.
	 */
	public void authorize(Activity activity, boolean useWeiboToken, AuthListener listener) {
		File root = VDiskAPI.getRoot();
		if (!root.isDirectory() && !root.mkdirs()) {
			listener.onError("no drive folder " + root);
			return;
		}
		mAccessToken = (useWeiboToken ? "weibo-" : "vdisk-") + UUID.randomUUID();
		listener.onComplete(mAccessToken);
	}

	/** Signs in again with a token kept from an earlier sign-in. */
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	@Override
	public boolean isLinked() {
		return mAccessToken != null;
	}

	/** Signs out: the token is forgotten. */
	public void unlink() {
		mAccessToken = null;
	}
}
