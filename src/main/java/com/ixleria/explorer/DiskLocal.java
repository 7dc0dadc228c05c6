/*
 * Implements the explorer's disk operations for the device file system on top of DiskBase:
 * listing, going up, new folders, rename, delete, copy and move pastes, and search handed to
 * ExSearch. The real* methods do the work and report through mHandler messages,
 * MESSAGE_GET_LIST_COMPLETE for lists and MESSAGE_SHOW_TOAST for errors, while search results go
 * straight to mCallback from the ExSearch listener. mDir is the shared current directory: listing,
 * paste targets and new folders are built from it, doBack moves it up, and save stores it in
 * mParams for the next start. The delete and paste loops check mCanceled after each item, and
 * realCancel pairs that flag with the FileTools cancel calls.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixleria.tools.pinyin.PinyinTools;
import com.ixleria.tools.sys.FileTools;

import java.io.File;
import java.util.ArrayList;

/**
 * 功能<br>
 * 1. 本地列表的获取<br>
 * 2. 本地搜索<br>
 * 3. 退出时记忆当前路径<br>
 * 4. 本地路径记忆<br>
 * 5. 返回上级目录处理<br>
 * 6. 本地文件属性信息展示(大小,修改时间等)<br>
 * 7. 本地文件粘贴<br>
 * 8. 支持本地文件新建目录，重命名，删除等常用操作<br>
 */
class DiskLocal extends DiskBase {

	private static final String TAG = "DiskLocal";

	/**
	 * Only gates the Log.i traces in the copy paths; it is never set to true here.
	 */
	private boolean mDebug = false;

	/**
	 * Created once in the constructor and reused for every search; its result listener is the only
	 * path by which local search results reach the UI.
	 */
	private ExSearch mSearchTools = null;

	public DiskLocal(Activity activity, ExParams params, String defDir) {

		super(activity, params);

		// The starting directory is read from mParams, with defDir passed as its default, so a
		// path saved by save() on the previous exit is reused.
		mDir = mParams.getLocalDir(defDir);

		// The file-system root is the floor for doBack and the point where realGetList stops
		// adding the back entry.
		mBaseDir = "/";

		mSearchTools = new ExSearch(mActivity);
		// Caps how many hits one search collects, the same limit the network disks pass to their
		// own search calls.
		mSearchTools.setLimit(ExDefine.SEARCH_MAX_ITEMS);
		mSearchTools.setResultListener(new ExSearch.ResultListener() {

			@Override
			public void onComplete() {

				// The collected hits are sorted here, in the same way realGetList sorts a
				// directory listing.
				ArrayList<FileInfo> list = mSearchTools.getData();
				ExTools.sort(list);

				if (mCallback != null) {
					// The true flag marks the list as a search result; it goes straight to the
					// callback rather than through mHandler.
					mCallback.onGetListCompleted(list, true);
				}
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/** 登录(父类要求必须实现,但本地模式不需要实现) */
	@Override
	public void login() {

	}

	/** 登出(父类要求必须实现,但本地模式不需要实现) */
	@Override
	public void logout() {

	}

	/** 是否登录到网盘(父类要求必须实现,但本地模式始终返回 true) */
	@Override
	public boolean isLogged() {
		return true;
	}

	/** 在登录活动返回后的处理(父类要求必须实现,本地此函数直接返回 false) */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** 保存当前登录路径(父类 Activity 退出的时候调用) */
	@Override
	public void save() {
		mParams.setLocalDir(mDir);
	}

	/** 处理文件点击事件(父类交给每个模块解析处理，不同模块有自己不同的文件处理逻辑) */
	@Override
	public void optFile(FileInfo fileInfo) {

		if (mCallback != null) {
			mCallback.onFileOpened(fileInfo);
		}
	}

	/** 返回上级目录 */
	@Override
	public boolean doBack() {

		boolean bRet = false;

		// At the root, or with no directory set, there is nothing above, so false tells the caller
		// to handle back itself.
		if (mDir == null || (mDir.equals(mBaseDir))) {
			return bRet;
		}

		File file = new File(mDir);
		// If the directory has vanished, mDir is left unchanged and false is returned. For
		// "/sdcard/a", getParent gives "/sdcard", and getList then reloads that directory.
		if (file.exists()) {
			mDir = file.getParent();
			bRet = true;
			getList();
		}

		return bRet;
	}

	/** 搜索请求交由本地搜索模块进行处理 */
	@Override
	public void doSearch(String searchPath, String[] searchKeys, boolean ignoreCase, boolean searchSub, boolean extKey, String desc) {
		// All the options are passed through unchanged, so local search honours case and subfolder
		// settings; support() advertises these.
		mSearchTools.doSearch(searchPath, searchKeys, ignoreCase, searchSub, extKey, desc);
	}

	/**
	 *  是否支持指定的功能
	 * 	@param opt 要检查的功能代码
	 * 	@return 支持返回 true, 否则返回 false
	 */
	@Override
	public boolean support(int opt) {

		// 本地支持功能代码 0, 1, 2
		return  opt == TYPE_SEARCH_SUPPORT_CASE ||
				TYPE_SEARCH_SUPPORT_SUBDIR == opt ||
				TYPE_SUPPORT_MULTI_SELECT == opt;
	}

	/** 获取本地目录描述符(外部获取) */
	@Override
	public String getDirDesc() {
		// For example, a label followed by ": /sdcard/Music" when mDir is "/sdcard/Music".
		return mActivity.getString(R.string.lex_disk_local) + ": " + mDir;
	}

	/** 实际取消当前这种请求 */
	@Override
	protected void realCancel() {

		// 目前只有粘贴(1)或删除(3)操作可能存在取消的情况
		if (mOpt == OPT_PASTE_COPY) {
			FileTools.cancelCopy();
		} else if (mOpt == OPT_DELETE) {
			FileTools.cancelDelete();
		}
	}

	/** 实际删除列表中的文件 */
	@Override
	protected void realDelete() {

		if (mDeleteList != null) {
			// mCanceled is checked after each path, so the item in progress is always finished
			// before the loop stops.
			for (int i = 0; i < mDeleteList.size(); i++) {
				String delPath = mDeleteList.get(i).getRealPath();
				FileTools.deleteFile(delPath, true);
				// 外部取消，退出循环
				if (mCanceled) {
					break;
				}
			}
		}
	}

	/** 实际进行粘贴复制 */
	@Override
	protected void realPasteCopy() {

		if (mCopyList != null) {
			for (int i = 0; i < mCopyList.size(); i++) {
				String src = mCopyList.get(i).getRealPath();
				File file = new File(src);
				// A source that has vanished since it was marked gets a toast, and the loop moves
				// on without checking mCanceled.
				if (file != null && file.exists()) {
					if (mDebug) {
						Log.i(TAG, "copyDir, src " + src);
					}
					String des = mDir + "/" + file.getName();
					// A folder pasted into itself or one of its subfolders would copy its own copy
					// without end, so it is refused.
					if (des.startsWith(src + "/")) {
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_paste_failed)));
					} else if (file.isDirectory()) {
						copyDir(src, des);
					} else if (file.isFile()) {
						// An existing target is never overwritten; the file is skipped and a toast
						// names the reason.
						if (FileTools.isExist(des)) {
							String info = mActivity.getString(R.string.lex_paste_failed) + ", " +
									mActivity.getString(R.string.lex_error_file_exists);
							// 2: 显示错误信息
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, info));
						} else {
							FileTools.copyFile(src, des);
						}
					}
					if (mCanceled) {
						break;
					}
				} else {
					String info = mActivity.getString(R.string.lex_paste_failed) + ", " +
							mActivity.getString(R.string.lex_error_file_empty);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, info));
				}
			}
		}
	}

	/**
	 * Recursively copies the contents of s into d, creating d first. Files that already exist at
	 * the target are skipped with a toast, as in realPasteCopy.
	 */
	private void copyDir(String s, String d) {

		File desDir = new File(d);
		desDir.mkdirs();

		File srcDir = new File(s);
		// listFiles returns null when s is not a readable directory, in which case only the empty
		// target folder is left.
		File[] files = srcDir.listFiles();
		if (mDebug) {
			Log.i(TAG, "copyDir from " + s + " to " + d);
		}
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String src = files[i].getAbsolutePath();
					String des = new File(d).getAbsolutePath() + File.separator + files[i].getName();
					if (FileTools.isExist(des)) {
						String info = mActivity.getString(R.string.lex_paste_failed) + ", " +
								mActivity.getString(R.string.lex_error_file_exists);
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, info));
					} else {
						FileTools.copyFile(src, des);
					}
				}
				if (files[i].isDirectory()) {
					String sourceDir = s + "/" + files[i].getName();
					String destinationDir = d + "/" + files[i].getName();
					copyDir(sourceDir, destinationDir);
				}
				// The same flag is checked by each recursion level, so once a cancel is set the
				// inner loop breaks and every enclosing loop breaks in turn.
				if (mCanceled) {
					break;
				}
			}
		}
	}

	/** 实际进行粘贴移动 */
	@Override
	protected void realPasteCut() {

		// Each item is moved with File.renameTo into mDir under its own name. Missing sources and
		// existing targets are skipped with a toast and never overwritten.
		if (mCutList != null) {
			for (int i = 0; i < mCutList.size(); i++) {
				String srcPath = mCutList.get(i).getRealPath();
				File srcFile = new File(srcPath);
				if (srcFile == null || (!srcFile.exists())) {
					String info = mActivity.getString(R.string.lex_paste_failed) + ", " +
							mActivity.getString(R.string.lex_error_file_empty);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, info));
					continue;
				}
				String desPath = mDir + "/" + srcFile.getName();
				File desFile = new File(desPath);
				if (desFile.exists()) {
					String info = mActivity.getString(R.string.lex_paste_failed) + ", " +
							mActivity.getString(R.string.lex_error_file_exists);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, info));
					continue;
				}
				// renameTo moves the entry without copying it; when it returns false the item
				// stays where it was and only a generic failure toast is shown.
				boolean bSuccess = srcFile.renameTo(desFile);
				if (!bSuccess) {
					String info = mActivity.getString(R.string.lex_paste_failed);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, info));
				}
				if (mCanceled) {
					break;
				}
			}
		}
	}

	/** 下载文件(父类必须实现,但本地不需下载) */
	@Override
	protected void realDownloadFile() {

	}

	/** 取消下载(父类必须实现,但本地因不需下载) */
	@Override
	protected void realCancelDownload() {

	}

	/** 实际请求获取列表 */
	@Override
	protected void realGetList() {

		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		File dirFile = new File(mDir);
		// listFiles gives null for a missing or unreadable directory, which leads to the failure
		// branch below.
		File[] files = dirFile.listFiles();

		if (!mDir.equals(mBaseDir)) {
			// 返回上级目录项
			FileInfo info = new FileInfo();
			info.mName = mActivity.getString(R.string.lex_back);
			info.mLocalPath = dirFile.getParent();
			info.mType = ExDefine.FILETYPE_RETURN;
			// The back entry carries the key "." rather than a pinyin key, and it is sorted along
			// with the real entries.
			info.mKey = ".";
			list.add(info);
		}

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Entries that ExTools.isHidden rejects are left out of both the list and the
				// sort.
				if (!ExTools.isHidden(files[i])) {
					FileInfo info = new FileInfo();
					info.mName = files[i].getName();
					info.mLocalPath = files[i].getPath();
					info.mDate = ExTools.getDateString(files[i].lastModified());
					info.mSize = files[i].length();
					// Names are sorted by this pinyin-based key rather than by their raw string.
					info.mKey = PinyinTools.getSortKey(files[i].getName());
					// 1: 目录, 2: 文件
					if (files[i].isDirectory()) {
						info.mType = ExDefine.FILETYPE_DIR;
					} else {
						info.mType = ExDefine.FILETYPE_FILE;
					}
					list.add(info);
				}
			}
			ExTools.sort(list);

			// 1: 列表获取完成
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 1, 0, list));
		} else {
			// On failure the back entry is dropped as well, since arg1 = 0 and obj is null.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 0, 0, null));
		}
	}

	/** 啥也没搜索(父类要求实现,但本地不会走到这里，因为本地将搜索交给了另一个模块处理) */
	@Override
	protected void realSearch(String key, boolean bIgnoreCase, boolean bSearchSub) {

	}

	/** 新建文件夹 */
	@Override
	public void realAdd(String newdir) {

		// The new folder is always created inside the current directory. Success sends no message
		// of its own, and an existing name of any kind, file or folder, is refused.
		String fullpath = mDir + File.separatorChar + newdir;
		if (FileTools.isExist(fullpath)) {
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_add_exist)));
		} else {
			boolean bRet = FileTools.makeDir(fullpath);
			if (!bRet) {
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_add_failed)));
			}
		}
	}

	/**
	 *	对指定的文件(夹)进行重命名操作
	 * 	@param src 要改名的文件路径
	 * 	@param dst 新名称
	 */
	@Override
	public void realRename(String src, String dst) {

		File file = new File(src);
		String dirpath = file.getParent();
		// Empty or null names are rejected before any path is built.
		if (dst == null || dst.equals("")) {
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_rename_failed)));
		} else {
			String newpath = dirpath + "/" + dst;
			File newfile = new File(newpath);
			if (newfile.exists()) {
				// Renaming to the current name resolves to the same path, so nothing is changed
				// and no toast is shown. For example, src "/sdcard/a.txt" with dst "a.txt".
				if (!newfile.getPath().equals(file.getPath())) {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_rename_exists)));
				}
			} else {
				try {
					// renameTo can also throw, for example a SecurityException, which the catch
					// reports with the same failure toast.
					if (!file.renameTo(new File(newpath))) {
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_rename_failed)));
					}
				} catch (Exception e) {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_TOAST, mActivity.getString(R.string.lex_rename_failed)));
				}
			}
		}
	}
}
