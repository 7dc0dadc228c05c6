/*
 * Runs an app self-update check against a remote update service and drives the whole exchange from
 * one download callback. doUpdate fetches a server descriptor into the temp info file, getVersion
 * then fetches version info for this package into the same file, and parseInfo reads it to decide
 * between a "no update" notice, a confirm dialog or a failure dialog. Accepting the dialog
 * downloads the APK, and success hands it to the system installer. The integer passed as the last
 * argument of each doDownload comes back as data in the callback and picks the next step. mStatus
 * and the parsed flags are reported to the OnUpdateListener through callback().
 */
package com.ixleria.tools.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixleria.tools.R;
import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.JsonTools;
import com.ixleria.tools.ui.DialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Update {

	private static final String TAG = "Update";
	private static final boolean mDebug = false;
	
	/**
	 * Step tags passed to DownloadTools and returned as the callback's data, so one callback can
	 * tell which download finished.
	 */
	private static final int MESSAGE_DOWNLOAD_SERVER = 0;
	private static final int MESSAGE_DOWNLOAD_XML_COMPLETE = 1;
	private static final int MESSAGE_DOWNLOAD_APK_COMPLETE = 2;
	
	/**
	 * Status values reported to OnUpdateListener.updateStatus; mStatus holds one of them.
	 */
	public static final int STATUS_WAIT = -1;
	public static final int STATUS_OK = 0;
	public static final int STATUS_NEW = 1;
	public static final int STATUS_OUTDATE = 2;
	public static final int STATUS_INSTALLED = 3;
	
	private Activity mActivity = null;
	
	/**
	 * Holds the "package" value from the info reply, which the confirm dialog then uses as the APK
	 * download address.
	 */
	private String mApkName = null;

	private Dialog mConnectDlg = null;
	
	private OnUpdateListener mUpdateListener = null;
	
	private int mStatus = STATUS_OK;
	/**
	 * When set, a "no update" or failed check calls the listener directly instead of showing a
	 * dialog, unless the status is STATUS_OUTDATE.
	 */
	private boolean mSilence = false;
	private boolean mTest = false;
	/**
	 * Set from the info reply's flags; they only change one way (wall to true, ads and download
	 * dialog to false) and never reset on this instance.
	 */
	private boolean mWall = false;
	private boolean mUseAds = true;
	private boolean mShowDownloadDlg = true;
	
	private String mTmpDir = null;
	private DownloadTools mDownloadTools = null;
	
	private int mTimeOut = -1;
	
	public Update(Activity ac, String tmpDir, int timeout) {
		mActivity = ac;
		mTmpDir = tmpDir;
		mTimeOut = timeout;
		// Every download reports here with data set to one of the MESSAGE_ tags. A status of 0 on
		// the server and info steps means success.
		mDownloadTools = new DownloadTools(new DownloadTools.DownloadCallback() {
			
			@Override
			public void onCallback(int status, Object data) {
				if ((Integer)data == MESSAGE_DOWNLOAD_APK_COMPLETE) {
					if (status == DownloadTools.DOWNLOAD_CANCELED) {
						Update.this.callback();
					} else if (status == DownloadTools.DOWNLOAD_SUCCESS) {
						Update.this.updateApk();
						Update.this.mStatus = STATUS_INSTALLED;
						Update.this.callback();
					} else {
						Update.this.showDialog(Update.this.mActivity.getString(R.string.itools_net_update_failed), true);
					}
				} else if ((Integer)data == MESSAGE_DOWNLOAD_SERVER) {
					if (status == 0) {
						// A failed server-descriptor download still continues, with a null
						// address, so getVersion falls back to the listener's address or the
						// built-in one.
						Update.this.getVersion(Update.this.parseServer());
					} else {
						Update.this.getVersion(null);
					}
				} else if ((Integer)data == MESSAGE_DOWNLOAD_XML_COMPLETE) {
					if (status == 0) {
						Update.this.parseInfo();
					} else {
						if (Update.this.mSilence && Update.this.mStatus != Update.STATUS_OUTDATE) {
							Update.this.callback();
						} else {
							Update.this.showDialog(Update.this.mActivity.getString(R.string.itools_net_update_failed), true);
						}
					}
				}
			}
		});
		// Starts as STATUS_OUTDATE once the current time is past a fixed cutoff, and parseInfo
		// keeps that status when the reply gives no recognised value.
		if (getDefaultOutdate()) {
			mStatus = STATUS_OUTDATE;
		}
	}
	
	/**
	 * Removes only the temp info file; the downloaded APK is removed separately through
	 * deleteTmpApk.
	 */
	public void free() {
		deleteTmpInfo();
	}
	
	public void setSilence() {
		mSilence = true;
	}
	
	/**
	 * First step of the chain; completion comes back with tag MESSAGE_DOWNLOAD_SERVER.
	 */
	public void doUpdate() {
		mDownloadTools.doDownload(mActivity, "http://updates.example/update/update_server.php", NetTools.getTmpInfoFile(mTmpDir), mSilence ? 2 : 1, true, mTimeOut, false, 0);
	}
	
	/**
	 * Compares the current time with a fixed cutoff parsed from a yyyy-MM-dd string. A parse error
	 * is caught and gives false.
	 */
	public boolean getDefaultOutdate() {
		boolean b = false;
		try {
			SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd"); 
			Date dateCurrent = new Date();
			Date dateLimit;
			if (mTest) {
				dateLimit = sdfToDate.parse("2012-04-01");
			} else {
				dateLimit = sdfToDate.parse("2016-01-01");
			}
			if (dateCurrent.getTime() > dateLimit.getTime()) {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Picks the query address in order: the given one, then OnUpdateListener.getServAddr, then the
	 * built-in address. It appends the installed versionName and package name, and writes the
	 * reply over the same temp info file, tagged MESSAGE_DOWNLOAD_XML_COMPLETE.
	 */
	private void getVersion(String serv) {
		String version = "";
		if (serv == null || serv.length() == 0) {
			if (mUpdateListener != null) {
				serv = mUpdateListener.getServAddr();
			}
		}
		if (serv == null || serv.length() == 0) {
			serv = "http://updates.example/update/update.php";
		}
		try {   
			PackageManager pm = mActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            // If the package lookup fails, version stays empty and the request goes out with no
            // query string.
            version = "?version=" + pi.versionName + "&package=" + mActivity.getPackageName();
        } catch (Exception e) {   
            e.printStackTrace();
        }
		mDownloadTools.doDownload(mActivity, serv + version, NetTools.getTmpInfoFile(mTmpDir), 2, true, mTimeOut, false, 1);
	}
	
	/**
	 * Opens the downloaded APK with an ACTION_VIEW intent typed as an Android package, which lets
	 * the system installer handle it.
	 */
	void updateApk() {
	   	Intent intent = new Intent(Intent.ACTION_VIEW);   
	   	intent.setDataAndType(Uri.fromFile(new File(NetTools.getTmpApkFile(mTmpDir))), "application/vnd.android.package-archive");   
	   	mActivity.startActivity(intent);
	}
	
	private void callback() {
		if (mUpdateListener != null) {
			mUpdateListener.updateStatus(mStatus, mUseAds, mShowDownloadDlg, mWall);
		}
	}
	
	/**
	 * A null or "ok" value gives STATUS_OK, and "new" or "outdate" map to their statuses. Any
	 * other string, including the "" that JsonTools returns for a missing key, keeps the current
	 * mStatus, for example STATUS_OUTDATE set by the constructor.
	 */
	private int getStatus(String status) {
		int ret = mStatus;
		if (status != null && !status.equals("ok")) {
			if (status.equals("new")) {
				ret = STATUS_NEW;
			} else if (status.equals("outdate")) {
				ret = STATUS_OUTDATE;
			}
		} else {
			ret = STATUS_OK;
		}
		return ret;
	}
	
	private String parseServer() {
		String info = FileTools.readFileContent(NetTools.getTmpInfoFile(mTmpDir));
		String serv = JsonTools.getJsonValue(info, "server");
		return serv;
	}
	
	/**
	 * Reads the temp info file written by getVersion. It has to run only after that download
	 * succeeds, because it overwrites the status and flags with whatever the reply holds.
	 */
	private void parseInfo() {
		String info = FileTools.readFileContent(NetTools.getTmpInfoFile(mTmpDir));
		mStatus = getStatus(JsonTools.getJsonValue(info, "status"));
		String value = JsonTools.getJsonValue(info, "wall");
		if (value != null && value.toLowerCase().equals("true")) {
			mWall = true;
		}
		value = JsonTools.getJsonValue(info, "use_ads");
		if (value != null && value.toLowerCase().equals("false")) {
			mUseAds = false;
		}
		value = JsonTools.getJsonValue(info, "download_dlg");
		if (value != null && value.toLowerCase().equals("false")) {
			mShowDownloadDlg = false;
		}
		if (mStatus == STATUS_OK) {
			if (!mSilence) {
				showDialog(mActivity.getString(R.string.itools_net_update_none), true);
			} else {
				callback();
			}
		} else {
			String version = JsonTools.getJsonValue(info, "version");
				String desc = JsonTools.getJsonValue(info, "desc");
				String package_ = JsonTools.getJsonValue(info, "package");
				// A reply with no description or no package cannot offer an update, so it ends as
				// a failure unless silent and not outdated. The temp info is deleted on this path
				// only.
				if (desc == null || package_ == null || desc.length() <= 0 || package_.length() <= 0) {
					if (mSilence && mStatus != STATUS_OUTDATE) {
						callback();
					} else {
						showDialog(mActivity.getString(R.string.itools_net_update_failed), true);
					}
					deleteTmpInfo();
				} else {
					mApkName = package_;
					showConfirmDlg(desc, version);
				}
		}
	}
	
	/**
	 * Compares both version names as floats and returns true only when the new one is strictly
	 * greater, e.g. "2.1" against "2.0". Any parse or lookup error gives false.
	 */
	private boolean compareVersion(String new_version) {
		boolean ret = false;
		try {
			float fNew = Float.valueOf(new_version);
			PackageManager pm = mActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            float fOld = Float.valueOf(pi.versionName);
            if (fNew > fOld) {
            	ret = true;
            }
        } catch (Exception e) {   
            e.printStackTrace();
        }
		return ret;
	}
	
	/**
	 * Builds a non-cancelable dialog whose text starts with an outdated notice when mStatus is
	 * STATUS_OUTDATE. Update starts the APK download tagged MESSAGE_DOWNLOAD_APK_COMPLETE, and
	 * Cancel reports the current status to the listener.
	 */
	private void showConfirmDlg(String message, String version) {
		try {
			DialogBuilder dialogBuilder = new DialogBuilder(mActivity);
			dialogBuilder.setTitle(mActivity.getString(R.string.itools_net_update_new));
			String msg = "";
			if (mStatus == STATUS_OUTDATE) {
				msg = mActivity.getString(R.string.itools_net_update_outdate) + "\n\n" + mActivity.getString(R.string.itools_net_update_version) + version + "\n" + mActivity.getString(R.string.itools_net_update_desc) + "\n" + message;
			} else {
				msg = mActivity.getString(R.string.itools_net_update_version) + version + "\n" + mActivity.getString(R.string.itools_net_update_desc) + "\n" + message;
			}
			dialogBuilder.setMessage(msg);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.itools_net_update_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDownloadTools.doDownload(mActivity, mApkName, NetTools.getTmpApkFile(mTmpDir), DownloadTools.DOWNLOAD_SHOW_PERCENT, true, mTimeOut, true, MESSAGE_DOWNLOAD_APK_COMPLETE);
				}
			});
			dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Update.this.callback();
				}
			});
			dialogBuilder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void deleteTmpInfo() {
		FileTools.deleteFile(NetTools.getTmpInfoFile(mTmpDir), true);
	}
	
	static public void deleteTmpApk(String tmpDir) {
		FileTools.deleteFile(NetTools.getTmpApkFile(tmpDir), true);
	}
	
	public void setUpdateListener(OnUpdateListener l) {
		mUpdateListener = l;
	}
	
	/**
	 * The dialog is non-cancelable, so when cancel is true its Cancel button is the only path that
	 * reports back through callback().
	 */
	private void showDialog(String msg, boolean cancel) {
		try {
			DialogBuilder dialogBuilder = new DialogBuilder(mActivity);
			dialogBuilder.setTitle(mActivity.getString(R.string.itools_net_update_update));
			dialogBuilder.setMessage(msg);
			dialogBuilder.setCancelable(false);
			if (cancel) {
				dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Update.this.callback();
					}
				});
			}
			dialogBuilder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads an APK from a caller-supplied address directly, skipping the version check. It
	 * uses the same completion tag, so success still launches the installer and reports
	 * STATUS_INSTALLED.
	 */
	public void showDownloadDlg(String url) {
		mDownloadTools.doDownload(mActivity, url, NetTools.getTmpApkFile(mTmpDir), DownloadTools.DOWNLOAD_SHOW_PERCENT, true, mTimeOut, true, MESSAGE_DOWNLOAD_APK_COMPLETE);
	}
	
	/**
	 * updateStatus receives the final status with the reply's flags. getServAddr supplies a
	 * fallback query address when the server step gave none.
	 */
	public interface OnUpdateListener {
		public void updateStatus(int status, boolean useAds, boolean showDlg, boolean wall);
		public String getServAddr();
	}
}
