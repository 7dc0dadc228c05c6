/*
 * Downloads one URL to a file on a worker thread and reports the outcome to a callback on the
 * thread that created the instance, since the no-argument Handler binds to that thread's looper.
 * doDownload checks its arguments, stores the settings in fields, optionally shows a percent
 * dialog or a mask, then starts DownloadThread. That thread runs httpGet and posts a finished
 * message. The Handler redraws the dialog from length and percent messages, and on finish it
 * dismisses the UI and reports success, failure or cancel. The dialog and mask set the volatile
 * cancel flag that the read loop polls. One instance holds one download's state, so a second
 * doDownload before the first finishes overwrites it.
 */
package com.ixleria.tools.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixleria.tools.R;
import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.ui.DialogBuilder;
import com.ixleria.tools.ui.ProgressMask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTools {
	/**
	 * Result codes handed to DownloadCallback.onCallback together with the caller's data object.
	 */
	public static final int DOWNLOAD_SUCCESS = 0;
	public static final int DOWNLOAD_FAILED = DOWNLOAD_SUCCESS + 1;
	public static final int DOWNLOAD_CANCELED = DOWNLOAD_SUCCESS + 2;
	
	/**
	 * Values for the type argument of doDownload: a dialog with a bar and a KB count, a progress
	 * mask, or no UI at all.
	 */
	public static final int DOWNLOAD_SHOW_PERCENT = 0;
	public static final int DOWNLOAD_SHOW_MASK = 1;
	public static final int DOWNLOAD_SHOW_NONE = 2;
	
	private static final String TAG = "DownloadTools";
	private static final int DEFAULT_TIME_OUT = 30000;
	
	/**
	 * Private Handler message codes: arg1 carries the total length, the bytes read so far, or 1 or
	 * 0 for the finished result.
	 */
	private static final int MESSAGE_DOWNLOAD_PERCENT = 3;
	private static final int MESSAGE_DOWNLOAD_LENGTH = 4;
	private static final int MESSAGE_DOWNLOAD_FINISHED = 5;
	
	private static boolean mDebug = false;
	
	public static interface DownloadCallback {
		void onCallback(int result, Object data);
	}

	private Dialog mProgressMask = null;
	private Dialog mDownloadDlg = null;
	private TextView mTxtProgress = null;
	private ProgressBar mBarProgress = null;

	/**
	 * Written by the dialog and mask listeners on the UI thread and read by the worker's read
	 * loop, so volatile makes the change visible without locking.
	 */
	private volatile boolean mCancel = false;
	private int mTimeOut = DEFAULT_TIME_OUT;
	/**
	 * Set only by the length message; it stays 0 when the server sends no length, and then the
	 * percent message changes nothing.
	 */
	private int mTotalSize = 0;
	private int mType = 0;
	private String mUri = null;
	private String mPath = null;
	private Object mData = null;
	private boolean mCancelable = true;
    private DownloadCallback mCallback;

	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg)
		{
			if (mDebug) Log.d(TAG, "msg " + msg.what + ", arg1 " + msg.arg1 + ", arg2 " + msg.arg2);

			switch(msg.what) {
			case MESSAGE_DOWNLOAD_LENGTH:
				if (mDownloadDlg != null) {
					mTotalSize = msg.arg1;
					mBarProgress.setProgress(0);
					mTxtProgress.setText("0K / " + mTotalSize / 1024 + "K");
				}
				break;
			case MESSAGE_DOWNLOAD_PERCENT:
				if (mDownloadDlg != null && mTotalSize > 0) {
					// The long cast keeps arg1 * 100 from overflowing int past about 21 MB; for
					// example 512000 of 1024000 bytes gives 50.
					mBarProgress.setProgress((int)((long)msg.arg1 * 100 / mTotalSize));
					mTxtProgress.setText(msg.arg1 / 1024 + "K / " + mTotalSize / 1024 + "K");
				}
				break;
			case MESSAGE_DOWNLOAD_FINISHED:
				if (mType == DOWNLOAD_SHOW_PERCENT) {
					dismissDownloadDlg();
				} else if (mType == DOWNLOAD_SHOW_MASK) {
					hideProgress();
				}
				
				// Cancel is checked first, so a canceled download is reported as canceled whatever
				// arg1 says.
				if (mCancel == true) {
					if (mCallback != null) mCallback.onCallback(DOWNLOAD_CANCELED, mData);
				} else if (msg.arg1 == 1) {
					if (mCallback != null) mCallback.onCallback(DOWNLOAD_SUCCESS, mData);
				} else {
					if (mCallback != null) mCallback.onCallback(DOWNLOAD_FAILED, mData);
				}
				break;
				
			default:
				break;
			}
		}
	};

	public DownloadTools(DownloadCallback callback)
	{
		mCallback = callback;
	}
	
	/**
	 * Streams the GET response for mUri into mPath. It returns true only on a 200 response whose
	 * byte count matches the declared length, or any bytes at all when the length is unknown.
	 * Otherwise it deletes the file.
	 */
	private boolean httpGet()
	{
		boolean ret = false;
		int length = 0;
		DefaultHttpClient client = null;
		HttpResponse response = null;
		HttpGet httpGetMethod = null;
		HttpEntity entity = null;
		InputStream is = null;
		FileOutputStream os = null;

		client = NetClient.getHttpClient(mTimeOut);
		
		httpGetMethod = new HttpGet(mUri);
		if (mDebug) Log.d(TAG, "HttpGet " + mUri);
		
		try {
			response = client.execute(httpGetMethod);
			entity = response.getEntity();
			long entityLength = entity.getContentLength();
			is = entity.getContent();
			
			if (entityLength > 0) {
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DOWNLOAD_LENGTH, (int)entityLength, 0));
			}
			
			// A non-200 status or a null stream leaves ret false and creates no file.
			if (is != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				File file = new File(mPath);
				os = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int percent = 0;
				while (true) {
					int retLength = is.read(buf);
					// The cancel flag is checked after each read and before the write, so the
					// chunk just read is dropped.
					if (retLength == -1 || mCancel == true) break;
					os.write(buf, 0, retLength);
					length += retLength;
					if (entityLength > 0 && mType == DOWNLOAD_SHOW_PERCENT) {
						int new_percent = (int)((long)length * 100 / entityLength);
						// Messages go out only when the whole percent changes, so there are at
						// most about 100. For a 300-byte body read in 1024-byte buffers, one read
						// jumps straight from 0 to 100.
						if (new_percent != percent) {
							percent = new_percent;
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DOWNLOAD_PERCENT, length, 0));
						}
					}
				}
				
				// For example, a declared 2048 bytes with only 1024 received after a cancel fails;
				// a length of -1 with 500 bytes received succeeds.
				if (length == entityLength || (length > 0 && entityLength == -1)) {
					ret = true;
				} else {
					if (mDebug) {
						Log.d(TAG, "count " + length + ", length " + entityLength);
					}
				}
			}
			
			if (os != null) {
				os.flush();
				os.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is shut down on every path, including after a caught exception.
			NetClient.shutdownHttpClient(client);
		}
		
		// Removes a partial or empty file so a failed download leaves nothing at mPath.
		if (ret == false) {
			FileTools.deleteFile(mPath, false);
		}
		
		return ret;
	}
	
	/**
	 * Dismisses the mask if it is showing and clears the field, so the next showProgress builds a
	 * new one.
	 */
	public void hideProgress()
	{
		try {
			if (mProgressMask != null) {
				if (mProgressMask.isShowing()) {
					mProgressMask.dismiss();
				}
				mProgressMask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the mask only once. mCancelable is read here, so it must be set first, as doDownload
	 * does.
	 */
	public void showProgress(Activity ctx)
	{
		if (mProgressMask == null) {
			mProgressMask = ProgressMask.showProgressMask(ctx, mCancelable, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCancel = true;
				}
			});
		}
	}
	
	/**
	 * Builds the percent dialog from the progress layout and keeps its text view and bar for the
	 * Handler. Touching outside never cancels it. When it can be cancelled, cancelling it sets
	 * mCancel, and the worker sees this at its next read.
	 */
	public void showDownloadDlg(Activity ctx)
	{
		if (mDownloadDlg == null) {
			DialogBuilder build = new DialogBuilder(ctx);
			
			build.setTitle(ctx.getString(R.string.itools_net_download));
			build.setMessage(ctx.getString(R.string.itools_net_update_download));
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout_progress = (LinearLayout) inflater.inflate(R.layout.ltools_dlg_update_progress, null);
			mTxtProgress = (TextView) layout_progress.findViewById(R.id.progress_info);
			mBarProgress = (ProgressBar) layout_progress.findViewById(R.id.progress_bar);
			mBarProgress.setProgress(0);
			build.setView(layout_progress);
			mDownloadDlg = build.create();
			mDownloadDlg.setCanceledOnTouchOutside(false);
			mDownloadDlg.setCancelable(mCancelable);
			
			mDownloadDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mCancel = true;
				}
			});
			
			mDownloadDlg.show();
		}
	}
	
	/**
	 * Nulling the field also stops later length and percent messages from touching the old views.
	 */
	public void dismissDownloadDlg()
	{
		if (mDownloadDlg != null) {
			if (mDownloadDlg.isShowing()) {
				mDownloadDlg.dismiss();
			}
			mDownloadDlg = null;
		}
	}
	
	class DownloadThread extends Thread {
		@Override
		public void run()
		{
			boolean ret = httpGet();
			// Always posts exactly one finished message, which ends the UI and fires the callback.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DOWNLOAD_FINISHED, ret == true ? 1 : 0, 0));
		}
	}

	/**
	 * Null uri or path, or an existing file without force, reports failure right away on the
	 * calling thread, and no thread starts. A timeout of -1 selects the 30-second default.
	 */
	public void doDownload(Activity ctx, String uri, String path, int type, 
						boolean force, int timeout, boolean cancelable, Object data)
	{
		mData = data;
		if (path == null || uri == null) {
			if (mCallback != null) mCallback.onCallback(DOWNLOAD_FAILED, mData);
			return;
		}
		
		File file = new File(path);
		if (!force && file.exists()) {
			if (mCallback != null) mCallback.onCallback(DOWNLOAD_FAILED, mData);
			return;
		}
		
		if (timeout != -1) {
			mTimeOut = timeout;
		} else {
			mTimeOut = DEFAULT_TIME_OUT;
		}

		mType = type;
		mPath = path;
		mUri = uri;
		// Must be assigned before the dialog or mask is shown, because both read it when they are
		// built.
		mCancelable = cancelable;
		// Clears any cancel left over from a previous download on this instance.
		mCancel = false;
		if (mType == DOWNLOAD_SHOW_PERCENT) {
			showDownloadDlg(ctx);
		} else if (mType == DOWNLOAD_SHOW_MASK) {
			showProgress(ctx);
		}

		DownloadThread thread = new DownloadThread();
		thread.start();		
	}
	
	/**
	 * Blocking path with no UI or callback, run through NetClient with the default timeout. It
	 * returns false without downloading when the file exists and force is false, and deletes the
	 * file if the download fails.
	 */
	public static boolean downloadToFile(String uri, String path, boolean force)
	{
		boolean ret = false;
		if (path == null || uri == null) {
			return ret;
		}
		
		File file = new File(path);
		if (force || !file.exists()) {
			if (mDebug) Log.i(TAG, "now download " + uri + ", to " + path);
			
			NetClient client = new NetClient(DEFAULT_TIME_OUT);
			ret = client.doConnect(uri, null, null, 0, path);
			if (!ret) {
				FileTools.deleteFile(path, false);
			}
			
			client.shutdown();
		}
		
		return ret;
	}
	
}
