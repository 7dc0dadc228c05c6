/*
 * Connects the explorer to a Baidu PCS cloud disk. An OAuth login yields an access token, which is
 * kept in a static field and persisted through ExParams, and each listing, search or download
 * builds a fresh BaiduPCSClient with that token. The real* methods run on the worker thread that
 * DiskBase starts and report back only by posting messages: list and search results go to mHandler
 * as MESSAGE_GET_LIST_COMPLETE, while download progress and outcome go to mNetHandler. A download
 * stops cooperatively when the transfer listener polls mCanceled. Delete, paste, add and rename
 * have empty bodies here.
 */
package com.ixleria.explorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.baidu.oauth.BaiduOAuth;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.ixleria.tools.sys.FileTools;

import java.util.ArrayList;

class DiskBaidu extends DiskNet {
	private static final String TAG = "DiskBaidu";
			
	/**
	 * Access token, null when logged out. It is static, so every instance shares it, and each
	 * constructor reloads it from params.
	 */
	private static String mbOauth = null;
	// Replace it with your own key!
	private final static String mbApiKey = "YOUR_BAIDU_API_KEY";
	/**
	 * Bound to the looper of the constructing thread, so logout can clear the token back on that
	 * thread after revoking it in the background.
	 */
	private Handler mbUiThreadHandler = null;

	public DiskBaidu(Activity activity, ExParams params) {
		super(activity, params);
		
		// Fixed remote root; parseRet compares mDir with it to decide whether a listing gets a
		// back entry.
		mBaseDir = "/apps/pcstest_oauth";
		mbUiThreadHandler = new Handler();	
		mDir = mParams.getBaiduDir(mBaseDir);
		mbOauth = mParams.getBaiduAuth();
	}

	/**
	 * The outcome reaches the UI only through mCallback.onLoginCompleted. On success the token
	 * goes both into the field and into params, so the next constructor restores the session.
	 */
	public void login() {
		BaiduOAuth oauthClient = new BaiduOAuth();
		oauthClient.startOAuth(mActivity, mbApiKey,
				new String[] { "basic", "netdisk" },
				new BaiduOAuth.OAuthListener() {

					@Override
					public void onException(String msg) {						
						Toast.makeText(
								mActivity.getApplicationContext(),
								"Login failed " + msg,
								Toast.LENGTH_SHORT).show();	
										
						mCallback.onLoginCompleted(false);		
					}

					@Override
					public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
						if (null != response) {
							mbOauth = response.getAccessToken();	
							mParams.setBaiduAuth(mbOauth);
							mCallback.onLoginCompleted(true);
						}	
					}

					@Override
					public void onCancel() {
						mCallback.onLoginCompleted(false);
					}					
		});
	}
	
	/**
	 * Does nothing without a token. The revoke is a network call, so it runs on its own thread;
	 * clearing the token and sending MESSAGE_LOGOUT are posted back so onLogoutCompleted arrives
	 * through mHandler.
	 */
	public void logout() {
		if (mbOauth != null) {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BaiduOAuth oauth = new BaiduOAuth();
					oauth.logout(mbOauth);
					
					mbUiThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							mbOauth = null;
							mParams.setBaiduAuth(null);
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOGOUT));
						}	
					});
				}
			});		
			workThread.start();
		}
	}	
	
	public boolean isLogged() {
		return mbOauth != null;
	}
	
	public void save() {
		mParams.setBaiduDir(mDir);
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false; //So far not used
	}	
	
	/**
	 * toContinue in the download listener reads this flag, so the transfer stops at its next poll
	 * instead of being interrupted.
	 */
	protected void cancelDownload() {
		mCanceled = true;
	}
	
	protected void realDownloadFile() {		
		// Cleared first so a cancel left over from an earlier download does not abort this one at
		// once.
		mCanceled = false;
		
		if (mbOauth != null) {
			BaiduPCSClient api = new BaiduPCSClient();
			api.setAccessToken(mbOauth);
			
			String source = mCurrentFile.mServPath;		
			String target = mCurrentFile.mLocalPath;
			Log.i(TAG, "realDownloadFile " + source + " + to " + target);
			
			BaiduPCSActionInfo.PCSSimplefiedResponse ret = api.downloadFileFromStream(source, target, new BaiduPCSStatusListener() {
				@Override
				public void onProgress(long bytes, long total) {
			        mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_SEND_PROGRESS, new ProgressData(bytes, total)));
				}
				@Override
				public long progressInterval() {
					// Polling interval handed to the client library for progress reports and
					// toContinue checks.
					return 500;
				}
				@Override
				public boolean toContinue() {
					return !mCanceled;
				}				
			});	
				
			// A non-zero code is also returned when toContinue stopped the transfer, so mCanceled
			// separates a user cancel from a real failure.
			if (ret.errorCode == 0) { //Succeeded				
				mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_FINISHED));
			} else {
				if (mCanceled) {
					mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_CANCELED));
				} else {
					Log.i(TAG, "erroeCode is " + ret.errorCode + ", " + ret.message);
					mNetHandler.sendMessage(mNetHandler.obtainMessage(MESSAGE_DOWNLOAD_FAILED));
				}
			}		
		}
	}

	protected void realGetList() {
		if (mbOauth != null) {
			BaiduPCSClient api = new BaiduPCSClient();
			api.setAccessToken(mbOauth);			
			String path = mDir;
			
			// Sorted by name, ascending. arg1 is 1 on success and 0 on failure, and arg2 is 0 to
			// mark a plain listing rather than a search.
			BaiduPCSActionInfo.PCSListInfoResponse ret = api.list(path, "name", "asc");
			ArrayList<FileInfo> list = parseRet(ret, false);
			if (list == null) { //Failed
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 0, 0, null));
			} else { //Succeeded 			
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 1, 0, list));
			}
		}
	}

	public void realAdd(String path) {
	}
	
	protected void realSearch(String key, boolean bCase, boolean bSubDir) {
		BaiduPCSClient api = new BaiduPCSClient();
		api.setAccessToken(mbOauth);
		
		// bSubDir makes the search recursive below mDir; bCase is not passed on, matching
		// support() reporting no case-sensitive search. arg2 is 1 to mark search results.
		BaiduPCSActionInfo.PCSListInfoResponse ret = api.search(mDir, key, bSubDir);
		ArrayList<FileInfo> list = parseRet(ret, true);		
		if (list == null) { //Failed
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 0, 1, null));
		} else { //Succeeded 			
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_LIST_COMPLETE, 1, 1, list));
		}
	}	
	
	/**
	 * Returns null when the response is missing or carries an error code, which callers report as
	 * a failed listing. A listing below the root starts with a back entry pointing at the parent;
	 * search results never get one. Times arrive in seconds and are turned into milliseconds, e.g.
	 * 60 becomes 60000.
	 */
	private ArrayList<FileInfo> parseRet(BaiduPCSActionInfo.PCSListInfoResponse ret, boolean searching) {
		ArrayList<FileInfo> list = null;
		
		if (ret != null && ret.status.errorCode == 0) {
			list = new ArrayList<FileInfo>();
			if (!searching && !mDir.equals(mBaseDir)) { //Not at root path
				FileInfo item = new FileInfo();
				item.mName = mActivity.getString(R.string.lex_back);
				item.mServPath = ExTools.getParentPath(mDir, "/");
				item.mType = ExDefine.FILETYPE_RETURN;
				item.mKey = ".";
				list.add(item);
			}				
			for (int i = 0; i < ret.list.size(); i++) {
				FileInfo item = new FileInfo();
				item.mSize = ret.list.get(i).size;			
				item.mServPath = ret.list.get(i).path;
				item.mName = FileTools.getFileName(item.mServPath);
				item.mDate = ExTools.getDateString(ret.list.get(i).mTime * 1000L);
				if (ret.list.get(i).isDir) {
					item.mType = ExDefine.FILETYPE_DIR;
				} else {
					item.mType = ExDefine.FILETYPE_FILE;
				}				
				
				list.add(item);
			}										
		} 
		
		return list;	
	}
	
	/**
	 * Subdirectory search is the only capability reported; case-sensitive search, multi-select and
	 * any other type give false.
	 */
	public boolean support(int type) {
		if (type == TYPE_SEARCH_SUPPORT_CASE) {
			return false;
		} else if (TYPE_SEARCH_SUPPORT_SUBDIR == type) {
			return true;
		}
		
		return false;
	}

	@Override
	public String getDirDesc() {
		if (isLogged()) {
			return mActivity.getString(R.string.lex_disk_baidu) + ": " + mDir;
		} else {
			return mActivity.getString(R.string.lex_disk_baidu) + ": " + mActivity.getString(R.string.lex_not_logged);
		}
	}

	@Override
	protected void realCancel() {
		// Only a running download can be stopped; for other operations this is a no-op.
		if (mOpt == OPT_DOWNLOAD) {
			cancelDownload();
		}	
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
	public void realRename(String srcPath, String newName) {
	}	
}
