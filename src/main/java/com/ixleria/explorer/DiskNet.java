/*
 * Shared base for network disks. It turns a file click into a download-or-open choice, runs the
 * download on an OptThread, and shows its progress in a dialog. Subclasses implement
 * realDownloadFile and post progress, finish, cancel or failure messages to mNetHandler, which
 * updates or closes the dialog and hands the local copy to mCallback. mCurrentFile is the shared
 * state: optFile fills it, the dialogs set its local target path, and the download and handler
 * read it. Going up cuts the path string, and search passes only the first key to the worker
 * thread.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.TxtTools;
import com.ixleria.tools.ui.DialogBuilder;

/**
 * 提供网盘的基类实现<br>
 * 
 * 功能<br>
 * 1. 所有网盘列表的获取<br>
 */
abstract class DiskNet extends DiskBase {

	private static final String TAG = "DiskNet";

	///////////////////////////////////////////////////////////////////////////////////////////////
	/** 下载完成消息 */
	protected static final int MESSAGE_DOWNLOAD_FINISHED = 1;

	/** 下载取消消息 */
	protected static final int MESSAGE_DOWNLOAD_CANCELED = 2;

	/** 下载失败消息 */
	protected static final int MESSAGE_DOWNLOAD_FAILED = 3;

	/** 发送进度消息 */
	protected static final int MESSAGE_SEND_PROGRESS = 4;

	/** 下载进度 */
	private Dialog mProgressDlg = null;
	/**
	 * The bar and text are taken from the inflated layout inside showProgressDlg and are only
	 * updated through setProgress.
	 */
	private ProgressBar mBar = null;
	private TextView mTxtProgress = null;

	/** 当前正在处理的云端文件 */
	protected FileInfo mCurrentFile = new FileInfo();
	
	public DiskNet(Activity activity, ExParams params) {
		super(activity, params);
	}

	/** 显示进度的进度对话框 */
	protected void showProgressDlg() {
		// A dialog is built only when none exists, so repeated calls during one download reuse it;
		// destroyProgressDlg nulls it so the next download builds a fresh one.
		if (mProgressDlg == null) {
			DialogBuilder builder = new DialogBuilder(mActivity);

			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lex_dlg_progress, null);

			mBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
			mBar.setMax(100);
			mBar.setProgress(0);
			mTxtProgress = (TextView) layout.findViewById(R.id.txt_progress);

			builder.setMessage(mCurrentFile.mName);
			builder.setView(layout);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling asks the subclass to stop first and then closes the dialog at
					// once, without waiting for a cancel message.
					realCancel();
					destroyProgressDlg();
				}
			});
			mProgressDlg = builder.create();
			mProgressDlg.show();
		}
	}

	/** 销毁进度对话框 */
	protected void destroyProgressDlg() {
		try {
			if (mProgressDlg != null) {
				if (mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
				// Cleared even when the dialog was already hidden, so showProgressDlg will build a
				// new one.
				mProgressDlg = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置进度
	 * 
	 * @param bytes
	 *            已完成
	 * @param total
	 *            总长度
	 */
	private void setProgress(long bytes, long total) {
		Log.i(TAG, "now set progress " + bytes + "/" + total);
		try {
			if (total > 0) {
				// The product is computed in long before the cast. For example, 512 of 2048 bytes
				// gives 51200 / 2048 = 25 percent. A total of 0 or less leaves the bar unchanged,
				// though the text still updates.
				mBar.setProgress((int) (100 * bytes / total));
			}
			mTxtProgress.setText(TxtTools.getSizeStr(bytes) + "/" + TxtTools.getSizeStr(total));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回上级目录
	 * 
	 * @return true: 可以返回上级, false: 不可能返回上级
	 */
	@Override
	public boolean doBack() {
		boolean bRet = false;
		if (mDir == null || mDir.equals(mBaseDir)) {
			return bRet;
		}

		// The parent is derived from the path string, cut at its last "/", because remote paths
		// have no File to ask; mDir is below mBaseDir here, so the parent stays within it.
		mDir = ExTools.getParentPath(mDir, "/");
		bRet = true;
		getList();

		return bRet;
	}

	/**
	 * 下载提示对话框(用户点击文件后, 显示提示: 下载/浏览)
	 */
	protected void showDownloadDlg() {
		DialogBuilder builder = new DialogBuilder(mActivity);
		builder.setTitle(R.string.ltools_info);
		builder.setMessage(R.string.lex_download_or_open);
		builder.setPositiveButton(R.string.lex_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Download saves to the data folder under the file's name. If a file by that name
				// exists, the user is asked first instead of downloading.
				mCurrentFile.mLocalPath = ExTools.getDataPath() + mCurrentFile.mName;
				if (FileTools.isExist(mCurrentFile.mLocalPath)) {
					showCoverDlg();
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.lex_download_to) + mCurrentFile.mLocalPath, Toast.LENGTH_LONG).show();
					doDownload();
				}
			}
		});

		builder.setNegativeButton(R.string.lex_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Open always downloads into the temporary folder without asking, replacing any
				// earlier copy.
				mCurrentFile.mLocalPath = ExTools.getTmpDataPath() + mCurrentFile.mName;
				doDownload();
			}
		});
		builder.show();
	}

	/**
	 * 覆盖对话框(用户选择下载后，如果存在，询问用户是否覆盖)
	 */
	private void showCoverDlg() {
		DialogBuilder builder = new DialogBuilder(mActivity);
		builder.setMessage(mCurrentFile.mLocalPath + ", " + mActivity.getString(R.string.lex_cover_or_not));
		builder.setTitle(R.string.ltools_info);
		// The buttons are swapped. The positive "cancel" opens the existing local copy without
		// downloading, and the negative "ok" downloads again over it.
		builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCallback != null) {
					mCallback.onFileOpened(mCurrentFile);
				}
			}
		});
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDownload();
			}
		});
		builder.show();
	}

	/**
	 * 正式开始进行下载操作
	 */
	protected void doDownload() {
		// 6: 下载操作
		mOpt = OPT_DOWNLOAD;
		// mOpt is set before the thread starts, so a cancel from the dialog sees OPT_DOWNLOAD.
		mCurrentThread = new OptThread();
		mCurrentThread.start();
		showProgressDlg();
	}

	/**
	 * 执行搜索
	 * 
	 * @param searchPath
	 *            搜索路径
	 * @param searchKeys
	 *            搜索关键字
	 * @param ignoreCase
	 *            是否忽略大小写
	 * @param searchSub
	 *            是否搜索子目录
	 */
	@Override
	public void doSearch(String searchPath, String[] searchKeys, boolean ignoreCase, boolean searchSub, boolean extKey, String desc) {

		// With no keys the call does nothing, so no thread is started and no progress mask is
		// shown.
		if (searchKeys == null || searchKeys.length == 0) {
			return;
		}
		// 目前只使用第一个关键字进行搜索
		String key = searchKeys[0];
		// 5: 搜索操作
		mOpt = OPT_SEARCH;
		// The worker thread reads these fields back when it runs, so they are set before start().
		mSearchKey = key;
		mSearchCase = ignoreCase;
		mSearchSubDir = searchSub;
		mCurrentThread = new OptThread();
		mCurrentThread.start();
		showProgressMask();
	}

	/** 点击列表时的回调函数(父类交给每个模块解析处理，不同模块有自己不同的文件处理逻辑) */
	@Override
	public void optFile(FileInfo fileInfo) {
		showDownloadDlg();
		// The dialog only waits for a button, so mCurrentFile is filled in before any of its
		// handlers can read it.
		mCurrentFile.set(fileInfo);
	}

	/** 取消下载(父类必须实现,处理下载取消事件) */
	@Override
	protected void realCancelDownload() {
		mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_CANCELED));
	}

	/** 下载操作相关消息处理(供子类或其它线程投递消息) */
	protected Handler mNetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新下载进度
			case MESSAGE_SEND_PROGRESS:
				ProgressData data = (ProgressData) msg.obj;
				setProgress(data.mBytes, data.mTotal);
				break;
			// 下载完成
			case MESSAGE_DOWNLOAD_FINISHED:
				destroyProgressDlg();
				if (mCallback != null) {
					mCallback.onFileOpened(mCurrentFile);
				}
				break;
			// 下载取消
			case MESSAGE_DOWNLOAD_CANCELED:
				// A cancelled or failed download leaves no partial file behind, because the local
				// target is deleted before the dialog closes.
				FileTools.deleteFile(mCurrentFile.mLocalPath, true);
				destroyProgressDlg();
				break;
			// 下载失败
			case MESSAGE_DOWNLOAD_FAILED:
				FileTools.deleteFile(mCurrentFile.mLocalPath, true);
				destroyProgressDlg();
				Toast.makeText(mActivity, mActivity.getString(R.string.lex_download_failed), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Carries one progress report from the download thread to mNetHandler, with the bytes done so
	 * far and the total.
	 */
	protected class ProgressData {
		long mBytes = 0;
		long mTotal = 0;

		public ProgressData(long bytes, long total) {
			mBytes = bytes;
			mTotal = total;
		}
	}
}
