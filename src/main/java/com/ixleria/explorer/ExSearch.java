/*
 * Searches a directory tree for files whose names or extensions match given keywords, while a
 * progress dialog shows the count found and the folder being scanned. doSearch stores the options,
 * shows the dialog and starts a background thread that walks the tree recursively and adds matches
 * to mData. The walker posts messages to mHandler so the dialog is updated on the handler's
 * thread. mDoSearch is shared by both threads: the Stop and Cancel buttons clear it and join the
 * thread, and a limit reached during the walk clears it too. When the walk ends, the handler
 * dismisses the dialog and calls onComplete unless the run was cancelled, after which getData
 * returns the results.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleria.tools.pinyin.PinyinTools;
import com.ixleria.tools.ui.DialogBuilder;

import java.io.File;
import java.util.ArrayList;

public class ExSearch {

	private static final String TAG = "ExSearch";
	private static final boolean mDebug = false;

	/**
	 * Message codes that the search thread posts to mHandler.
	 */
	private static final int MESSAGE_SEARCH_COMPLETE = 1;
	private static final int MESSAGE_SEARCH_FOUND = 2;
	private static final int MESSAGE_SEARCH_DIR = 3;

	private Activity mContext;
	private SearchThread mSearchThread = null;
	/**
	 * The thread replaces this with a new list at the start of each run, so a reference taken from
	 * getData before a run keeps the earlier results.
	 */
	private ArrayList<DiskBase.FileInfo> mData = new ArrayList<DiskBase.FileInfo>();
	
	private boolean mDoSearch = false; // 用于判断操作状态
	private TextView mSearchTxt = null; // 用于显示找到文件的个数
	private TextView mSearchPathTxt = null; // 用于显示扫描的路径
	private String mSearchPath = null; // 用于扫描过程中保存当前扫描路径
	private String mTopPath = null; // 搜索的起始路径
	private String mJumpDirs[] = null; // 搜索时跳过的路径
	private String mKeywords[] = null; // 搜索时的关键字
	private Dialog mSearchDlg = null; // 搜索对话框
	private ResultListener mListener = null; // 扫描结果回调

	private boolean mSearchSubdir = true; // 搜索是否要包含子目录
	private boolean mSearchIgnoreCase = true; // 搜索时是否忽略大小写
	/**
	 * When true, keywords must equal the whole extension; when false, they only need to appear
	 * anywhere in the name.
	 */
	private boolean mExtKey = false;
	/**
	 * Set only by the Cancel button, and it stops onComplete from being called for that run.
	 */
	private boolean mCanceled = false;
	private int mIconId = -1;  //搜索对话框中显示的图标
    /**
     * -1 means no limit. With 5, the walk stops at the sixth match, so the list holds at most 5
     * entries.
     */
    private int mLimit = -1;   //限制返回的结果数量
	
	public ExSearch(Activity context) {
		mContext = context;
	}

    public void setLimit(int limit) {
        mLimit = limit;
    }
	
	public void setIcon(int id) {
		mIconId = id;
	}
	
	public void setJumpDirs(String[] dirs) {
		mJumpDirs = dirs;
	}

	/**
	 * keywords must not be null, because fixRules reads its length for every file it checks.
	 */
	public void doSearch(String topPath, String[] keywords, boolean ignoreCase, boolean subdir, boolean extKey, String desc) {
		mSearchSubdir = subdir;
		mSearchIgnoreCase = ignoreCase;
		mExtKey = extKey;
		mTopPath = topPath;
		mKeywords = keywords;

		// Reset here, before the thread starts, so each run starts uncancelled even if the
		// previous run was cancelled, and a stop or cancel pressed before the run begins holds.
		mCanceled = false;
		mDoSearch = true;
		showSearchingDlg(desc);
		mSearchThread = new SearchThread();
		mSearchThread.start();
	}

	private class SearchThread extends Thread {
		@Override
		public void run() {
			mData = new ArrayList<DiskBase.FileInfo>();
			// A null dirName means the dot-name check never skips the top path, even if its last
			// folder starts with a dot.
			getFilePath(mTopPath, null);
			mDoSearch = false;

			// Posted after Stop and Cancel as well, so the dialog is always dismissed through the
			// handler.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SEARCH_COMPLETE));
		}
	}
	
	// 显示扫描等待对话框
	private void showSearchingDlg(String desc) {
        DialogBuilder build = new DialogBuilder(mContext);

        build.setTitle(R.string.lex_search);
        LayoutInflater factory = (LayoutInflater)mContext.getSystemService(
        		Activity.LAYOUT_INFLATER_SERVICE);    	 
        LinearLayout searchingDlgLayout = (LinearLayout)factory
		.inflate(R.layout.lex_dlg_searching, null);
    	
    	mSearchTxt =(TextView)searchingDlgLayout.findViewById(R.id.search_desc);
    	// mSearchTxt was assigned just above, so this sets the dialog to show zero found.
    	setSearchCount(0);
    	mSearchPathTxt = (TextView)searchingDlgLayout.findViewById(R.id.search_path);
    	TextView txtTitle = (TextView)searchingDlgLayout.findViewById(R.id.search_title);
    	txtTitle.setText(desc);
    	// -1 keeps the icon from the layout.
    	if(mIconId != -1) {
			ImageView imageIcon = (ImageView) searchingDlgLayout
			.findViewById(R.id.searching_icon);
			imageIcon.setImageResource(mIconId);
    	}
        build.setView(searchingDlgLayout);
        /**
         * 取消按钮回调
         */
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// join runs on the UI thread, so the COMPLETE message the thread posts is handled only
			// after this click returns and onCancel has run. mCanceled then suppresses onComplete.
			public void onClick(DialogInterface dialog, int whichButton) {
				mCanceled = true;
				mDoSearch = false;
				if (mSearchThread != null) {
					try {
						mSearchThread.join();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mSearchThread = null;
				}
				if(mListener != null)
					mListener.onCancel();
			}
		});
        /**
         * 停止按钮回调
         */
        build.setPositiveButton(R.string.lex_search_stop, new DialogInterface.OnClickListener() {
			// Unlike Cancel, this leaves mCanceled false, so the completion message still calls
			// onComplete with the partial results.
			public void onClick(DialogInterface dialog, int whichButton) {
				mDoSearch = false;
				if (mSearchThread != null) {
					try {
						mSearchThread.join();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mSearchThread = null;
				}
			}
		});
        mSearchDlg = build.create();    
    	// The back key cannot close the dialog, so only the two buttons or the end of the walk
    	// dismiss it.
    	mSearchDlg.setCancelable(false);
        mSearchDlg.show();    
	}

	/**
	 * 传入要遍历的路径path,扫描所有的子目录
	 * 
	 * @param path
	 *            起始目录
	 */
	private void getFilePath(String path, String dirName) {
		if(path == null)
			return;
		// A subfolder whose name starts with a dot is skipped together with everything beneath it.
		if(dirName == null || dirName.length() <= 0 || dirName.charAt(0) != '.') {
			mSearchPath = path;
			// The handler reads mSearchPath only when the message is handled, so the path it shows
			// may already be a later folder.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SEARCH_DIR));

			// A path whose ninth character is a dot is not scanned, while paths of 8 characters or
			// fewer always pass. A cleared mDoSearch also stops any further descent.
			if (mDoSearch && path != null && (path.length() <= 8 || path.charAt(8) != '.')) {
				// 跳过指定路径
				if(mJumpDirs != null) {
					for(int i=0; i<mJumpDirs.length; i++) {
						if(mJumpDirs[i] == null)
							continue;
						// This is an exact string match, so "/a/b/" does not skip "/a/b". When a
						// folder matches, its children are never reached.
						if(path.equals(mJumpDirs[i]))
							return;
					}
				}
				File f = new File(path);
				if (f.exists()) {// 返回path是否存在
					File[] files = f.listFiles();// 列出path下的文件目录
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							// The stop flag is checked only at entries 0, 10, 20, and so on, so up
							// to nine more entries in the folder may be handled after a stop.
							if(i%10==0 && !mDoSearch) { // 停止
								return;
							}
							File file = files[i];
							if (file.isFile()) { // 如果是文件
								String name = file.getName();
								if(fixRules(file)) {
									// The limit is checked before the add, when one more match is
									// found beyond it.
									if(mLimit != -1 && mData.size() >= mLimit) {//超过最大数
										mDoSearch = false;
										return;
									}
									DiskBase.FileInfo fi = new DiskBase.FileInfo();
									fi.mName = file.getName();
									fi.mLocalPath = file.getPath();
									// ExTools.sort orders results by mKey.
									fi.mKey = PinyinTools.getSortKey(name);
									fi.mType = ExDefine.FILETYPE_FILE;
									fi.mDate = ExTools.getDateString(files[i].lastModified());// 文件最后一次被修改的时间
									fi.mSize = files[i].length(); // 文件长度
									mData.add(fi);

									// The handler shows mData.size() at the time it handles this,
									// so the count may already include later matches.
									mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SEARCH_FOUND));
								}
							} else if (mSearchSubdir) { // 如果是目录
								// Recursion depth equals the folder depth below the top path.
								getFilePath(file.getPath(), file.getName());
							}
						}
						System.gc();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the name matches any keyword. Names starting with a dot never match.
	 */
	private boolean fixRules(File file) {
		if(file == null || file.isDirectory())
			return false;
		
		String filename = file.getName();
		if(filename == null || (filename.length() > 0 && filename.charAt(0) == '.'))
			return false;
		
		if(mSearchIgnoreCase)
			filename = filename.toUpperCase();

		String ext = null;
		if(mExtKey) {
			// With a name such as "PHOTO.JPG" this gives "JPG". With no dot, lastIndexOf returns
			// -1, so ext is the whole name: "README" matches the keyword "readme" when case is
			// ignored.
			ext = filename.substring(filename.lastIndexOf(".")+1, filename.length());
		}
		
		for(int j=0; j<mKeywords.length; j++) {
			String keyword = mKeywords[j];
			
			if(mSearchIgnoreCase)
				keyword = keyword.toUpperCase();
			
			if(mExtKey) {
				if(ext != null && ext.equals(keyword)) {
					return true;
				}
			}else {
				// An empty keyword matches every name, because indexOf returns 0 for it.
				if (filename.indexOf(keyword) != -1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 显示扫描的文件数
	 * @param count 已经找到的文件数
	 */
	private void setSearchCount(int count) {
		// The handler nulls mSearchTxt when a run completes, and this check guards against that.
		if (mSearchTxt != null) 
			mSearchTxt.setText(mContext.getString(R.string.lex_search_desc1) + " "	+ count + " "+ mContext.getString(R.string.lex_search_desc2));
	}
	
    public void setResultListener(ResultListener listener) {
    	mListener = listener;
    }
    
    public ArrayList<DiskBase.FileInfo> getData() {
    	return mData;
    }

	/**
	 * The default Handler constructor binds to the looper of the thread that builds ExSearch, and
	 * that thread is where the dialog updates run.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SEARCH_COMPLETE:
				// Drops references to the views of the dismissed dialog, and the FOUND and DIR
				// branches check for null.
				mSearchTxt = null;
				mSearchPathTxt = null;
				try {
					if (mSearchDlg != null) {
						mSearchDlg.dismiss();
						mSearchDlg = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(mListener != null && !mCanceled)
					mListener.onComplete();
				
				break;
			case MESSAGE_SEARCH_FOUND:
				setSearchCount(mData.size());
				break;
			case MESSAGE_SEARCH_DIR:
				if(mSearchPathTxt != null) 
					mSearchPathTxt.setText(mSearchPath);
				break;
			}
		}
	};

	public interface ResultListener {
		public void onComplete();
		public void onCancel();
	}
}
