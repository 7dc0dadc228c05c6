/*
 * Fetches a recommended-app description in the background and hands the parsed result to a
 * listener. get starts DownloadThread, which downloads mUri to the temporary info file, reads its
 * JSON fields, and fetches the image into mTmpDir under the last segment of its address unless
 * that file already exists. The listener runs on the worker thread and gets null when the download
 * fails or the name is empty.
 */
package com.ixleria.tools.network;

import android.app.Activity;

import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.JsonTools;

public class Recommend {
	public static class AppInfo {
		public String name = null;
		public String desc = null;
		public String imgPath = null;
		public String addr = null;
		public String pkg = null;
	}
	
	public static interface RecommendListener {
		void onFinished(AppInfo info);
	}
    
	private RecommendListener mListener = null;
	private String mTmpDir = null;
	private String mUri = null;
	
	public Recommend(Activity ctx, String tmpDir, String uri)
	{
		mTmpDir = tmpDir;
		mUri = uri;
	}
	
	public void setListener(RecommendListener listener)
	{
		mListener = listener;
	}
	
	public void get()
	{
		DownloadThread thread = new DownloadThread();
		thread.start();
	}
	
	/**
	 * Keeps the text after the last slash: "a/b/icon.png" gives "icon.png". Text without a slash
	 * is returned as is, and a trailing slash gives an empty string.
	 */
	public static String getImgPath(String addr)
	{
		String ret = null;
		
		if (addr == null) return null;
		
		if (addr.indexOf("/") != -1) {
			ret = addr.substring(addr.lastIndexOf("/") + 1);
		} else {
			ret = addr;
		}
		
		return ret;
	}
	
	class DownloadThread extends Thread {
		@Override
		public void run()
		{
			AppInfo info = null;
			// Force is true, so an info file from an earlier run is always overwritten.
			boolean ret = DownloadTools.downloadToFile(mUri, NetTools.getTmpInfoFile(mTmpDir), true);
			if (ret) {
				String recContent = FileTools.readFileContent(NetTools.getTmpInfoFile(mTmpDir));
				String rName = JsonTools.getJsonValue(recContent, "name");
				if (rName != null && rName.length() > 0) {
					info = new AppInfo();
					info.name = rName;
					info.addr = JsonTools.getJsonValue(recContent, "addr");
					info.desc = JsonTools.getJsonValue(recContent, "desc");
					info.pkg = JsonTools.getJsonValue(recContent, "package");
					String rImg = JsonTools.getJsonValue(recContent, "img");
					if (rImg != null && rImg.length() > 0) {
						info.imgPath = mTmpDir + Recommend.getImgPath(rImg);
						if (!FileTools.isExist(info.imgPath)) {
							// The image download's result is not checked; imgPath is filled in
							// either way, and an image already on disk is reused.
							DownloadTools.downloadToFile(rImg, info.imgPath, false);
						}
					}
				}
			}
			
			// Called on this worker thread, not the UI thread, so a listener that touches views
			// must post back to the UI thread itself.
			if (mListener != null) mListener.onFinished(info);
		}
	};

}
