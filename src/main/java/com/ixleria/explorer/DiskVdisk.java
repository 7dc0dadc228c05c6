/*
 * Connects the explorer to the VDisk cloud service through its VDiskAPI client. Login runs in
 * OAuthActivity, and onActivityResult then builds the session and mApi, so the API calls depend on
 * a successful login first. Listing and search call mApi and turn each Entry into a FileInfo, then
 * post the result to mHandler as in the local disk. Downloads stream into a FileOutputStream,
 * reporting progress and the outcome to the inherited mNetHandler. mDir is restored from and saved
 * to mParams, and the write operations are empty.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.content.Intent;

import com.ixleria.explorer.vdisk.AccessTokenKeeper;
import com.ixleria.explorer.vdisk.OAuthActivity;
import com.ixleria.tools.sys.FileTools;
import com.vdisk.android.VDiskAuthSession;
import com.vdisk.net.ProgressListener;
import com.vdisk.net.VDiskAPI;
import com.vdisk.net.VDiskAPI.Entry;
import com.vdisk.net.exception.VDiskException;
import com.vdisk.net.exception.VDiskPartialFileException;
import com.vdisk.net.session.AppKeyPair;
import com.vdisk.net.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 提供微盘的实现<br>
 * 
 * 功能<br>
 * 1. 微盘列表的获取<br>
 */

class DiskVdisk extends DiskNet {

	private static final String TAG = "DiskVdisk";

	private static final boolean mDebug = false;

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 100;

	/**
	 * Stays null until a login result comes back with RESULT_OK, so isLogged is false before then.
	 */
	private VDiskAuthSession session;

	private VDiskAPI<VDiskAuthSession> mApi = null;

	/**
	 * Kept as a field so that cancelDownload can close it from another thread while getFile is
	 * still writing.
	 */
	private FileOutputStream mOutStream = null;

	public DiskVdisk(Activity activity, ExParams params) {

		super(activity, params);

		mBaseDir = "/";

		// The last saved remote directory is restored, with the root as its default.
		mDir = mParams.getVDiskDir(mBaseDir);
	}

	/** 登录微盘 */
	@Override
	public void login() {

		Intent intent = new Intent(mActivity, OAuthActivity.class);
		mActivity.startActivityForResult(intent, REQUEST_LOGIN);
	}

	/** 登出微盘 */
	@Override
	public void logout() {
		session.unlink();
		AccessTokenKeeper.clear(mActivity);
		// 3: 登出完成
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOGOUT));
	}

	/** 是否登录到了微盘 */
	@Override
	public boolean isLogged() {
		return (session != null) && session.isLinked();
	}

	/** 实际请求微盘列表 */
	@Override
	protected void realGetList() {
		try {
			// The call blocks until the service answers. A VDiskException is reported as a list
			// failure, and any other exception is not caught here.
			Entry ents = mApi.metadata(mDir, null, true, false);

			parseRet(ents);

		} catch (VDiskException e) {
			e.printStackTrace();

			doGetListFail();
		}
	}

	/** 实际获取列表失败 */
	private void doGetListFail() {

		// 1: 列表获取完成
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 0, 0, null));
	}

	/** 实际下载微盘文件 */
	@Override
	protected void realDownloadFile() {
		// The flag is reset first so a cancel from an earlier download does not affect this one.
		mCanceled = false;
		try {
			// 删除原来存在的文件，再重新进行下载
			FileTools.deleteFile(mCurrentFile.mLocalPath, true);

			File file = mApi.createDownloadDirFile(mCurrentFile.mLocalPath);
			mOutStream = new FileOutputStream(file, false);

			// Each progress callback posts a fresh ProgressData to mNetHandler, which updates the
			// dialog on its own thread.
			mApi.getFile(mCurrentFile.mServPath, null, mOutStream, file, new ProgressListener() {
				@Override
				public void onProgress(long bytes, long total) {

					mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_SEND_PROGRESS, new ProgressData(bytes, total)));
				}
			});
			mOutStream.close();

			mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_FINISHED));

		} catch (VDiskPartialFileException e) {
			e.printStackTrace();
			mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_CANCELED));
		} catch (Exception e) {
			e.printStackTrace();
			mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_FAILED));
		} finally {
			// Closes the stream after a failure too; closing it again does nothing.
			cancelDownload();
		}
	}

	/** 处理登录结果 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returns true for any login result, whatever the outcome, and false only for request
		// codes this class did not start.
		boolean bRet = true;
		switch (requestCode) {
		case REQUEST_LOGIN:
			if (mCallback != null) {
				if (resultCode == Activity.RESULT_OK) {

					AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
					// The session and API client are only built when a callback is set and the
					// login succeeded; onLoginCompleted then reports the outcome.
					session = VDiskAuthSession.getInstance(mActivity, appKeyPair, Session.AccessType.VDISK);
					mApi = new VDiskAPI<VDiskAuthSession>(session);

					mCallback.onLoginCompleted(true);
				} else {
					mCallback.onLoginCompleted(false);
				}
			}
			break;
		default:
			bRet = false;
			break;
		}

		return bRet;
	}

	/** 保存当前目录，以便退出重进的时候不需要回溯到根目录 */
	@Override
	public void save() {
		mParams.setVDiskDir(mDir);
	}

	/** 处理微盘点击事件 */
	@Override
	public void optFile(FileInfo fileInfo) {

		showDownloadDlg();

		mCurrentFile.set(fileInfo);
	}

	/** 实际取消 */
	@Override
	protected void realCancel() {

		// 6: 下载操作
		if (mOpt == OPT_DOWNLOAD) {
			cancelDownload();
		}
	}

	/** 取消下载 */
	protected void cancelDownload() {

		// Closing the stream here is also how a cancel stops a running getFile. The field is not
		// reset to null, so later closes see the already closed stream.
		if (mOutStream != null) {
			try {
				mOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 解析微盘返回的列表 */
	protected void parseRet(Entry ents) {

		List<Entry> contents = ents.contents;
		// A null contents list, as when the path names a file, is treated as a failed listing.
		if (contents == null) {
			doGetListFail();
		} else {
			ArrayList<FileInfo> result = new ArrayList<FileInfo>();
			if (!mDir.equals(mBaseDir)) {
				// 返回上级目录项
				FileInfo info = new FileInfo();
				info.mName = mActivity.getString(R.string.lex_back);
				// The back entry's server path is the parent of mDir; the local list uses
				// File.getParent for the same entry.
				info.mServPath = ExTools.getParentPath(mDir, mBaseDir);
				info.mType = ExDefine.FILETYPE_RETURN;
				info.mKey = ".";
				result.add(info);
			}
			for (int i = 0; i < contents.size(); i++) {
				FileInfo info = new FileInfo();
				info.mSize = contents.get(i).bytes;
				info.mDate = convertDate(contents.get(i).modified);
				info.mName = contents.get(i).fileName();
				info.mServPath = contents.get(i).path;
				// 1: 目录, 2: 文件
				if (contents.get(i).isDir) {
					info.mType = ExDefine.FILETYPE_DIR;
				} else {
					info.mType = ExDefine.FILETYPE_FILE;
				}
				result.add(info);
			}
			// Unlike the local listing, these entries get no sort key and are not sorted before
			// being posted.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 1, 0, result));
		}
	}

	@Override
	public void realAdd(String newPath) {
	}

	@Override
	protected void realDelete() {
	}

	@Override
	protected void realPasteCopy() {
	}

	@Override
	protected void realPasteCut() {
	}

	@Override
	public void realRename(String strSrc, String strDst) {
	}

	@Override
	protected void realSearch(String key, boolean bCase, boolean bSubDir) {
		try {
			// Searches under mDir for the first key only, with at most ExDefine.SEARCH_MAX_ITEMS
			// hits. The case and subfolder arguments are not passed on.
			List<Entry> results = mApi.search(mDir, key, ExDefine.SEARCH_MAX_ITEMS, false);
			ArrayList<FileInfo> list = new ArrayList<FileInfo>();
			for (Entry entry : results) {
				FileInfo info = new FileInfo();
				info.mServPath = entry.path;
				info.mName = entry.fileName();
				if (entry.isDir) {
					info.mType = ExDefine.FILETYPE_DIR;
				} else {
					info.mType = ExDefine.FILETYPE_FILE;
				}
				info.mDate = convertDate(entry.modified);
				info.mSize = entry.bytes;
				list.add(info);
			}
			// arg2 = 1 marks the list as search results; arg1 = 1 or 0 marks success or failure,
			// as in listing.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 1, 1, list));
		} catch (VDiskException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 0, 1, null));
		}
	}

	/**
	 * 对时间进行格式化转换
	 * 
	 * @param old
	 *            原来的格式, 例如: Mon, 18 Feb 2013 03:30:38
	 * @return 格式化后的日期, 例如: 2013-02-18
	 */
	private String convertDate(String old) {

		String ret = null;

		// A null input returns null, while text that fails to parse returns an empty string.
		if (old == null)
			return null;
		try {
			// Locale.US is needed so that the English day and month names parse on devices with
			// any default language.
			SimpleDateFormat oldFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
			Date d = oldFormat.parse(old);

			SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");
			ret = newFormat.format(d);
		} catch (Exception e) {
			e.printStackTrace();

			ret = "";
		}

		return ret;
	}

	/**
	 * 是否支持指定的扩展功能
	 *	@param opt 要查询的扩展功能
	 * 	@return 如果支持则返回 true
	 */
	@Override
	public boolean support(int opt) {
		// No optional feature is offered, whatever opt is.
		return false;
	}

	/** 获取路径描述符 */
	@Override
	public String getDirDesc() {

		return isLogged() ? 
				(mActivity.getString(R.string.lex_disk_vdisk) + ": " + mDir) : 
				(mActivity.getString(R.string.lex_disk_vdisk) + ": " + mActivity.getString(R.string.lex_not_logged));
	}
}
