/*
 * Checks whether an image named by a URL is already stored under a cache directory. If it is not,
 * the image is downloaded on a background thread and the result is posted back through a Handler
 * to an ImageCallback. loadDrawable starts loadImageFromUrl, which works out the local name and
 * calls downloadImg. downloadImg fetches through NetClient into a temporary file and renames it
 * once the download is complete. getDrawable decodes a stored file into a Drawable.
 */
package com.ixleria.tools.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixleria.tools.network.NetClient;
import com.ixleria.tools.sys.FileTools;

import java.io.File;

/**
 * AsyncImageLoader
 * 
 * 指定缓存目录，异步加载图片
 */
public class AsyncImageLoader {
	/**
	 * Connection timeout in milliseconds, 30 seconds, handed to each NetClient that downloadImg
	 * creates.
	 */
	public static final int CONNECT_TIME_OUT = 30 * 1000;
	private static final String TAG = "ASyncImageLoader";
	private static boolean mDebug = false;
	/**
	 * Cache directory prefix. File names are appended to it by plain string concatenation with no
	 * separator added, so "/sdcard/img/" with "a.png" gives "/sdcard/img/a.png".
	 */
	private String mImgDir = null;
	
	/**
	 * Called only after a successful download, with the container and object handed to
	 * loadDrawable passed through unchanged.
	 */
	public interface ImageCallback {
		void imageLoaded(Object container, Object object);
	}
    
    public AsyncImageLoader(String dir){
    	mImgDir = dir;    	
    }
    /**
     * @return true-已读取到图片，false-未读到，需下载
     */
    public boolean loadDrawable(final Object container, final Object obj, 
    		final String imageUrl, final String imgPath, 
    		final ImageCallback imageCallback) {  
    	String localPath = imgPath;
    	if (localPath == null){
    		localPath = getImgPath() + getFileName(imageUrl);
    	}
    	
        if (FileTools.isExist(localPath)){
        	return true;
        } else {
        	// The Handler binds to the looper of the calling thread, so this method needs a thread
        	// that has one, normally the UI thread. arg1 carries 1 for success and 0 for failure.
        	final Handler handler = new Handler(){
        		public void handleMessage(Message message) {
        			super.handleMessage(message);
        			if (message.arg1 == 1){
        				imageCallback.imageLoaded(container, obj);
        			}
        		}
        	};
        	
            // 加载完图片发送消息
            new Thread() {
    			@Override
    			public void run() {
    				super.run();
    				boolean ret = loadImageFromUrl(imageUrl, imgPath);
    				
    				Message message = handler.obtainMessage(0, ret ? 1 : 0, 0);
    				handler.sendMessage(message);
    			}
    		}.start();
        	
        	return false;
        }
    }
    /**
     * Returns the text after the last slash, or the input unchanged when it has no slash or is
     * null.
     */
    public static String getFileName(String url){
		String fileName = url;
		if (fileName != null && (fileName.indexOf("/")) != -1){
    		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
    	}
		return fileName;
    }

    private String getImgPath(){
    	return mImgDir;
    }
    
    /**
     * 获得图片路径
     */
    public String getImgPath(String imgUrl) {
    	// Unlike getFileName, this cuts at the first slash, so "img/a/b.png" becomes mImgDir +
    	// "a/b.png". The cache directory is created if missing, and null input returns null.
    	String path = null;
    	if (imgUrl != null){
    		String fileName;
    		if ((imgUrl.indexOf("/")) != -1)
    			fileName = imgUrl.substring(imgUrl.indexOf("/")+1);
    		else
    			fileName = imgUrl;
    		
        	FileTools.checkDir(getImgPath());
        	path = getImgPath() + fileName;
        	if (mDebug)
        		Log.i(TAG, "getImgPath path "+path);
    	}
        return path;
    }
	
    /**
     * 从网络URL中读取图片
     */
    public boolean loadImageFromUrl(String url, String path) {
    	String localPath = path;
    	if (localPath == null){
    		localPath = getImgPath() + getFileName(url);
    	}
    	// Without a path only the file name is passed on, and downloadImg builds the target inside
    	// the image directory; a given path is passed on whole.
    	String filename = path == null ? getFileName(localPath) : path;
    	return downloadImg(filename, url) && FileTools.isExist(localPath);
    }
    
    /**
     * 下载文件
     */
    public boolean downloadImg(String fileName, String uri) {
        String fileLocation = null;
        boolean ret = false;
        if (fileName != null && uri != null) {
            FileTools.checkDir(getImgPath());
            // An absolute name is used as the target itself, while a relative one is placed in the
            // cache directory through getImgPath(String).
            fileLocation = new File(fileName).isAbsolute() ? fileName : getImgPath(fileName);
            File fExist = new File(fileLocation);
            // An existing file is not fetched again, and then the method returns true. A download
            // goes to a file named for its thread and is renamed when complete, so the image file
            // never exists half written.
            ret = fExist.exists();
            if (!ret) {
            	if (mDebug){
            		Log.i(TAG, "now imgpath "+fileName);
            		Log.i(TAG, "now download " + uri + ", to " + fileLocation);
            	}
                NetClient httpHelper = new NetClient(CONNECT_TIME_OUT);
                // The thread id suffix keeps concurrent downloads of the same file from writing
                // into one temporary file.
                String tmpLocation = fileLocation + "." + Thread.currentThread().getId();
                ret = httpHelper.doConnect(uri, null, null, 0, tmpLocation) && new File(tmpLocation).renameTo(fExist);
                
                //delete failed file
                if (!ret){
                	FileTools.deleteFile(tmpLocation, false);
                }
                httpHelper.shutdown();
            }
        }
        return ret;
    }
    
    /**
     * 加载图片，若为网络图片返回null
     */
    public static Drawable getDrawable(String name){
    	// Returns null for a null name or when decodeFile finds no readable image there, which
    	// includes a URL string.
    	Drawable d = null;
    	if (name != null){
    		Bitmap bm = BitmapFactory.decodeFile(name);
    		if (bm != null)
    			d = new BitmapDrawable(bm);
    	}
    	return d;
    }

}
