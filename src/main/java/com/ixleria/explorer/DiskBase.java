/*
 * Base for the explorer's disks, holding the shared state and the threading pattern. Each do* or
 * getList call stores its arguments and an OPT_* code in mOpt, then starts a new OptThread, which
 * dispatches to the matching abstract real* method that subclasses implement. Results come back
 * through mHandler, which runs on the looper of the thread that built the object and forwards them
 * to the Callback; mutating operations post MESSAGE_GET_LIST afterwards so the listing refreshes.
 * One progress mask dialog is shown during work, and clicking it cancels. mPosList remembers the
 * scroll position for each directory as the user moves deeper.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ixleria.tools.network.NetTools;
import com.ixleria.tools.ui.DialogBuilder;
import com.ixleria.tools.ui.ProgressMask;

import java.util.ArrayList;
import java.util.List;

public abstract class DiskBase {	
	/**
	 * Receives results on the handler's thread; onGetListCompleted gets a null list when a listing
	 * or search fails.
	 */
	public interface Callback {
		abstract public void onLoginCompleted(boolean success);
		abstract public void onLogoutCompleted();
		abstract public void onGetListCompleted(ArrayList<FileInfo> list, boolean bSearch);
		abstract public void onFileOpened(FileInfo file);
		abstract public void onNetError();
	}
	
	/**
	 * One listing entry. For network disks mServPath is the remote path and mLocalPath the
	 * download target; mKey "." marks the synthetic back entry.
	 */
	public static class FileInfo {
		String mName = null;
		String mKey = null;
		String mLocalPath = null;
		String mServPath = null;
		String mDate = null;
		long mSize = 0;
		int mType = 0;	
		boolean mChecked = false;
		
		public FileInfo() {
			
		}
		
		public FileInfo(FileInfo src) {
			set(src);
		}
		
		/**
		 * Copies every field except mChecked, so the copy constructor yields an unchecked entry
		 * and set keeps the target's own check state.
		 */
		public void set(FileInfo src) {
			mName = src.mName;
			mKey = src.mKey;
			mLocalPath = src.mLocalPath;
			mServPath = src.mServPath;
			mDate = src.mDate;
			mSize = src.mSize;
			mType = src.mType;
		}
		
		/**
		 * Prefers the server path, so network entries resolve remotely and local entries fall back
		 * to mLocalPath.
		 */
		public String getRealPath() {
			return mServPath == null ? mLocalPath : mServPath;
		}
	}

	/**
	 * Reads mOpt when it runs, so a caller must set mOpt and any argument fields before starting
	 * the thread.
	 */
	class OptThread extends Thread {
		@Override
        public void run() {
        	// The connectivity check applies only to DiskNet subclasses; local disks always go
        	// straight to the operation.
        	if (DiskBase.this instanceof DiskNet && NetTools.getNetStatus(mActivity) == NetTools.NET_STATUS_NONE) { //No network
            	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NET_ERROR));
            	// A failed-list message is sent so the handler hides the mask and the callback
            	// still hears back with a null list.
            	if (OPT_GET_LIST == mOpt) {
            		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 0, 0, null));
            	} else if (OPT_DOWNLOAD == mOpt) {
            		realCancelDownload();
            	}
        	} else {
        		if (OPT_DELETE == mOpt) {
        			realDelete();
        			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST));            	
        		} else if (OPT_PASTE_COPY == mOpt) {
        			realPasteCopy();
        			// The clipboard is emptied after a paste, so canPaste turns false until the
        			// next copy or cut.
        			mCopyList = null;
        			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST));            	
        		} else if (OPT_PASTE_CUT == mOpt) {
        			realPasteCut();
        			mCutList = null;
        			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST));            	
        		} else if (OPT_DOWNLOAD == mOpt) {
        			realDownloadFile();
        		} else if (OPT_GET_LIST == mOpt) {
        			realGetList();  
        		} else if (OPT_SEARCH == mOpt) {
        			realSearch(mSearchKey, mSearchCase, mSearchSubDir);
        		} else if (OPT_ADD == mOpt) {
        			realAdd(mAddPath);
        			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST));            	
        		} else if (OPT_RENAME == mOpt) {
        			realRename(mRenameSrcPath, mRenameNewName);
        			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST));            	
        		}
        	}
        }
	}
	
	private static final boolean mDebug = false;
	private static final String TAG = "DiskBase";
	
	/**
	 * Capability keys passed to support().
	 */
	public static final int TYPE_SEARCH_SUPPORT_CASE = 0;
	public static final int TYPE_SEARCH_SUPPORT_SUBDIR = 1;
	public static final int TYPE_SUPPORT_MULTI_SELECT = 2;
				
	/**
	 * Codes handled by mHandler; subclasses post these from worker threads.
	 */
	protected static final int MESSAGE_GET_LIST = 0;
	protected static final int MESSAGE_GET_LIST_COMPLETE = 1;
	protected static final int MESSAGE_SHOW_TOAST = 2;
	protected static final int MESSAGE_LOGOUT = 3;
	protected static final int MESSAGE_NET_ERROR = 4;
	
	/**
	 * Values of mOpt; OptThread dispatches on them, and the cancel click uses them to decide
	 * whether to wait or refresh.
	 */
	protected static final int OPT_NONE = 0;
	protected static final int OPT_PASTE_COPY = 1;
	protected static final int OPT_PASTE_CUT = 2;
	protected static final int OPT_DELETE = 3;
	protected static final int OPT_GET_LIST = 4;
	protected static final int OPT_SEARCH = 5;
	protected static final int OPT_DOWNLOAD = 6;
	protected static final int OPT_ADD = 7;
	protected static final int OPT_RENAME = 8;
		
	protected Activity mActivity = null;
	protected Callback mCallback = null;
	protected ExParams mParams = null;
	
	protected String mDir = null;	
	protected String mBaseDir = null;	
	/**
	 * Stack of remembered positions ordered from the shallowest to the deepest directory visited.
	 */
	protected List<DirPosition> mPosList = new ArrayList<DirPosition>();
	protected String mSearchKey = null;
	protected boolean mSearchCase = false;
	protected boolean mSearchSubDir = false;
	
	protected ArrayList<FileInfo> mCopyList = null;
	protected ArrayList<FileInfo> mCutList = null;
	protected ArrayList<FileInfo> mDeleteList = null;
	protected Thread mCurrentThread = null;
	protected Dialog mProgressMask = null;
	/**
	 * Cancel flag shared with the worker thread; showProgressMask clears it and the cancel click
	 * sets it.
	 */
	protected boolean mCanceled = false;
	protected int mOpt = OPT_PASTE_COPY;		
	private String mAddPath = null;
	private String mRenameSrcPath = null;
	private String mRenameNewName = null;
	/**
	 * For MESSAGE_GET_LIST_COMPLETE, arg1 0 means failure and shows a toast, arg2 1 marks search
	 * results, and obj holds the list or null.
	 */
	protected Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MESSAGE_GET_LIST_COMPLETE:
	        	hideProgressMask();
	        	if (msg.arg1 == 0) {
					Toast.makeText(mActivity, mActivity.getString(R.string.lex_get_list_failed), Toast.LENGTH_LONG).show();		
				}	
	        	if (mCallback != null) {
	        		mCallback.onGetListCompleted((ArrayList<FileInfo>) msg.obj, msg.arg2 == 1);	        
	        	}		
	            break;	        
	        case MESSAGE_GET_LIST:
	        	getList();
	        	break;
	        case MESSAGE_SHOW_TOAST:
	        	String info = (String) msg.obj;
	        	Toast.makeText(mActivity, info, Toast.LENGTH_LONG).show();	
				break;
	        case MESSAGE_LOGOUT:
	        	if (mCallback != null) {
	        		mCallback.onLogoutCompleted();	        
	        	}
	        	break;
	        case MESSAGE_NET_ERROR:
	        	hideProgressMask();
	        	if (mCallback != null) {
	        		mCallback.onNetError();	        
	        	}
	        	break;
	        default:
	        	break;
	        }
	    }
	};

	class DirPosition {
		String mPath = null;
		int mPosition = 0;
		
		public DirPosition(String path, int position) {
			mPath = path;
			mPosition = position;
		}
	}
	
	public DiskBase(Activity activity, ExParams params) {
		mActivity = activity;
		mParams = params;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	public abstract void login();
	public abstract void logout();
	public abstract boolean isLogged();
	public abstract boolean doBack();
	public abstract void save();
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract boolean support(int type);	
	public abstract void doSearch(String searchPath, String[] searchKeys, boolean ignoreCase, boolean searchSub, boolean extKey, String desc);
	public abstract String getDirDesc();
	public abstract void optFile(FileInfo item);
	protected abstract void realCancelDownload();	
	
	protected abstract void realGetList();	
	protected abstract void realDelete();
	protected abstract void realPasteCopy();
	protected abstract void realPasteCut();
	protected abstract void realDownloadFile();
	protected abstract void realCancel();
	protected abstract void realSearch(String searchKey, boolean enableCase, boolean enableSub);
	public abstract void realAdd(String newPath);
	public abstract void realRename(String srcPath, String newName);
	
	public void setDir(String dir) {
		mDir = dir;
	}
	
	public String getDir() {
		return mDir;
	}
	
	/**
	 * Truncates the stack from start to the end; an out-of-range start leaves it untouched.
	 */
	private void removePosList(int start) {
		if (start < 0 || start >= mPosList.size()) {
			return;
		}
		
		for (int i = mPosList.size() - 1; i >= start; i--) {
			mPosList.remove(i);
		}
	}
	
	/**
	 * Drops the entry for the current directory and everything deeper, then pushes the new
	 * position. E.g. with [/a, /a/b, /a/b/c] and mDir /a/b, indexes 1 and 2 go and (/a/b, pos) is
	 * appended. The shrinking size ends the loop after a removal.
	 */
	public void savePosition(int pos) {
		for (int i = 0; i < mPosList.size(); i++) {
			String path = mPosList.get(i).mPath;
			if (path != null && path.equals(mDir)) {
				removePosList(i);
			}
		}	
		mPosList.add(new DirPosition(mDir, pos));
	}	
		
	/**
	 * Returns -1 when the current directory has no entry. A match is consumed along with
	 * everything deeper, so each saved position is restored at most once.
	 */
	public int loadPosition() {
		int result = -1;
				
		if (mPosList.size() > 0) {			
			for (int i = mPosList.size() - 1; i >= 0; i--) {
				String path = mPosList.get(i).mPath;
				if (path != null && path.equals(mDir)) {
					result = mPosList.get(i).mPosition;
					removePosList(i);
					return result;
				}
			}				
		}	
		
		return result;
	}	
	
	public void doDelete(FileInfo file) {
		ArrayList<FileInfo> files = new ArrayList<DiskBase.FileInfo>();
		files.add(file);
		doDelete(files);
	}
	
	/**
	 * Only stores the list here; the worker starts after the user confirms, and cancelling the
	 * dialog leaves mDeleteList set but unused.
	 */
	public void doDelete(ArrayList<FileInfo> files) {
		if (files == null || files.size() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.lex_file_null), Toast.LENGTH_LONG).show();	
			return;
		}	
		
		mDeleteList = files;
		DialogBuilder builder = new DialogBuilder(mActivity);
		builder.setTitle(mActivity.getString(R.string.ltools_delete));
		builder.setMessage(mActivity.getString(R.string.lex_delete_or_not));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				showProgressMask();
				mOpt = OPT_DELETE;
				mCurrentThread = new OptThread();
				mCurrentThread.start();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();			
	}
	
	public void doCopy(FileInfo file) {
		ArrayList<FileInfo> files = new ArrayList<DiskBase.FileInfo>();
		files.add(file);
		doCopy(files);
	}
	
	/**
	 * Copy and cut are exclusive: setting one clears the other, and empty input clears both.
	 */
	public void doCopy(ArrayList<FileInfo> files) {		
		mCutList = null;
		
		if (files == null || files.size() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.lex_file_null), Toast.LENGTH_LONG).show();	
			mCopyList = null;
			return;
		}
		
		mCopyList = files;
	}
	
	/**
	 * Rejects a null or empty path or name before any thread starts.
	 */
	public void doRename(String srcPath, String newName) {
		if (srcPath == null || srcPath.length() == 0 
				|| newName == null || newName.length() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.lex_rename_failed), Toast.LENGTH_LONG).show();	
			return;
		}
		
		mRenameSrcPath = srcPath;
		mRenameNewName = newName;
		mOpt = OPT_RENAME;
		mCurrentThread = new OptThread();
		mCurrentThread.start();
	}
	
	public void doAdd(String path) {
		if (path == null || path.length() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.lex_add_null), Toast.LENGTH_LONG).show();	
			return;
		}
		
		mAddPath = path;
		mOpt = OPT_ADD;
		mCurrentThread = new OptThread();
		mCurrentThread.start();
	}
	
	public void doCut(FileInfo file) {
		ArrayList<FileInfo> files = new ArrayList<DiskBase.FileInfo>();
		files.add(file);
		doCut(files);
	}
	
	public void doCut(ArrayList<FileInfo> files) {
		mCopyList = null;
		
		if (files == null || files.size() == 0) {
			Toast.makeText(mActivity, mActivity.getString(R.string.lex_file_null), Toast.LENGTH_LONG).show();	
			mCutList = null;
			return;
		}		
				
		mCutList = files;
	}
	
	public boolean canPaste() {
		return mCutList != null || mCopyList != null;
	}
	
	/**
	 * The copy list wins when set; otherwise a cut paste runs.
	 */
	public void doPaste() {
		showProgressMask();
		
		if (mCopyList != null) {
			mOpt = OPT_PASTE_COPY;
		} else {
			mOpt = OPT_PASTE_CUT;
		}
		
		mCurrentThread = new OptThread();
		mCurrentThread.start();
	}
	
	/**
	 * Creates the mask only when none is shown, so repeated calls keep a single dialog.
	 */
	protected void showProgressMask() {
		mCanceled = false;
		if (mProgressMask == null) { //Show the progress
			mProgressMask = ProgressMask.showProgressMask(mActivity, true, false, new View.OnClickListener() {				
				@Override
				public void onClick(View v) {		
					// The worker is told to stop before the flag is set, then joined on this
					// thread, which blocks until it finishes. A listing or search cannot be
					// stopped, so it is not waited for; its result still arrives when it ends.
					realCancel();
					mCanceled = true;
	
					try {
						if (mCurrentThread != null) {
							if (mOpt != OPT_GET_LIST && mOpt != OPT_SEARCH) {
								mCurrentThread.join();
							}
							mCurrentThread = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					hideProgressMask();	
					
					// Operations that change files reload the listing, since they may have partly
					// completed before the cancel.
					if (mOpt == OPT_DELETE || mOpt == OPT_PASTE_COPY 
							|| mOpt == OPT_PASTE_CUT || mOpt == OPT_ADD
							|| mOpt == OPT_RENAME) {
						getList();
					}
					// Reset so a later cancel click does not act on this finished operation.
					mOpt = OPT_NONE;
				}
			});
		}
	}
	
	/**
	 * Clears the field even if dismissing fails, so the next showProgressMask builds a fresh
	 * dialog.
	 */
	protected void hideProgressMask() {
		try {
			if (mProgressMask != null && mProgressMask.isShowing()) {
				mProgressMask.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		mProgressMask = null;	
	}
	
	/**
	 * The worker is started before the mask is shown, and showProgressMask then clears mCanceled.
	 */
	public void getList() {
		mOpt = OPT_GET_LIST;
		mCurrentThread = new OptThread();
		mCurrentThread.start();
		showProgressMask();
	}	
	
	/**
	 * Returns to the root; callers must fetch a new listing to show it.
	 */
	public void setBaseDir() {
		mDir = mBaseDir;
	}
}
