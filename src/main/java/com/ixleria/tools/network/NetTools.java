/*
 * Reports which network is active and builds fixed temporary file paths. getNetStatus asks
 * ConnectivityManager about the mobile and Wi-Fi networks and ranks Wi-Fi above mobile. The three
 * path helpers call FileTools.checkDir on the directory and then append a fixed file name by plain
 * concatenation, so tmp_dir must end with a separator.
 */
package com.ixleria.tools.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import com.ixleria.tools.sys.FileTools;

public class NetTools {
	public static final int NET_STATUS_UNKNOWN = 0;
	public static final int NET_STATUS_WIFI = NET_STATUS_UNKNOWN + 1;
	public static final int NET_STATUS_3G = NET_STATUS_UNKNOWN + 2;
	public static final int NET_STATUS_NONE = NET_STATUS_UNKNOWN + 3;
	
	private static final String TAG = "NetTools";
	private static final boolean mDebug = false;
	
	private static final String ZIP_FILE = "tmp.zip";
	private static final String APK_FILE = "new.apk";
	private static final String XML_FILE = "update.xml";
	
	public static int getNetStatus(Activity ctx)
	{
		// Stays NONE when neither network is up and when any exception is thrown, for example a
		// null context.
		int status = NET_STATUS_NONE;
		State mobile = null;
		State wifi = null;
		
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mobileInfo != null) mobile = mobileInfo.getState();
			if (wifiInfo != null) wifi = wifiInfo.getState();
			// Wi-Fi is checked first, so when both are up the result is WIFI. CONNECTING counts as
			// available.
			if(wifi == State.CONNECTING || wifi == State.CONNECTED) {
				status = NET_STATUS_WIFI;
			} else if(mobile == State.CONNECTING || mobile == State.CONNECTED) {
				status = NET_STATUS_3G;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "get net status exception, now return status none");
		}
		
		return status;
	}
	
	public static String getTmpApkFile(String tmp_dir)
	{
		FileTools.checkDir(tmp_dir);
		
		// For example, "/data/t/" gives "/data/t/new.apk", but "/data/t" gives "/data/tnew.apk".
		return tmp_dir + APK_FILE;
	}
	
	public static String getTmpInfoFile(String tmp_dir)
	{
		FileTools.checkDir(tmp_dir);
		
		return tmp_dir + XML_FILE;
	}
	
	public static String getTmpZipFile(String tmp_dir)
	{
		FileTools.checkDir(tmp_dir);
		
		return tmp_dir + ZIP_FILE;
	}
}
