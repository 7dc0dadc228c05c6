/*
 * Keeps decoded bitmaps in memory keyed by file path, in a list ordered from most to least
 * recently used. getBitmap moves a hit to the front, or decodes the file into a BitmapItem and
 * inserts it through resetCache. resetCache evicts and recycles the last item when the other items
 * total 8 MiB or more. The instance is shared through getInstance, which creates it on first call.
 */
package com.ixleria.tools.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class BitmapCache {
	public static final String TAG = "BitmapCache";
	public static final boolean mDebug = false;
	/**
	 * 8 MiB, that is 8388608 bytes, compared against the sum of the estimated item sizes.
	 */
	private static final int CACHE_MAX = 0x800000;//8M
	private static BitmapCache mCache = null;
	
	public static BitmapCache getInstance(){
		if (mCache == null){
			mCache = new BitmapCache();
		}
		return mCache;
	}
	
	public ArrayList<BitmapItem> mList = new ArrayList<BitmapItem>();
	
	public BitmapCache(){
	}
	
	/**
	 * re-deploy the cache list
	 * @param item - new/current item
	 */
	public void resetCache(BitmapItem item){
		// An item already at the front needs no move. At most one item is evicted per call, and
		// the check is made before the new item is counted: two 4 MiB bitmaps sum to 8 MiB, so
		// adding a third evicts the oldest.
		int pos = mList.indexOf(item);
		if (pos == 0)
			return;
		
		if (pos != -1)
			mList.remove(pos);

		int sum = 0;
		for (int i=0;i<mList.size();i++){
			sum += mList.get(i).mSize;
		}
		
		if (sum >= CACHE_MAX){
			//remove the last
			BitmapItem ibmp = mList.get(mList.size()-1);
			ibmp.clear();
			mList.remove(ibmp);
		}
		mList.add(0, item);
	}
	
	/**
	 * get bitmap from the cache list
	 */
	public Bitmap getBitmap(String path){
		Bitmap bmp = null;
		if (path != null){
			int i = 0;
			boolean find = false;
			for (i=0;i<mList.size();i++){
				if (path.equals(mList.get(i).mPath)){
					find = true;
					break;
				}
			}
			
			if (find){
				bmp = mList.get(i).mBmp;
				resetCache(mList.get(i));
			} else {
				//read bitmap from file
				File f = new File(path);
				if (!f.exists() || f.isDirectory()){
					return bmp;
				} else {
					BitmapItem item = new BitmapItem(path);
					// Files that fail to decode are not cached, so they are read from disk again
					// on the next request.
					if (item.mBmp != null){
						resetCache(item);
					}
					bmp = item.mBmp;
				}
			}
		}
		return bmp;
	}
	
	public void remove(String path){
		if (path != null){
			for (int i=0;i<mList.size();i++){
				BitmapItem item = mList.get(i);
				if (path.equals(item.mPath)){
					// The entry leaves the list without its bitmap being recycled, unlike an
					// eviction.
					mList.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Bitmap Item
	 */
	public class BitmapItem {
		String mPath = null;
		Bitmap mBmp = null;
		int mSize = 0;
		public BitmapItem(String path){
			mPath = path;
			File file = new File(path);
			if (file.exists()){
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					// If the file begins with the ImgTools.ENC_IMG marker, the image data after it
					// is decoded from the stream; otherwise the whole file is decoded from its
					// path. A file shorter than the marker leaves mBmp null.
					byte[] head = new byte[ImgTools.ENC_IMG.length()];
					//read the magic code
					if (fis.read(head) == ImgTools.ENC_IMG.length()){
						String magic = new String(head);
						if (magic.contains(ImgTools.ENC_IMG)){
							mBmp = BitmapFactory.decodeStream(fis);
						} else {
							mBmp = BitmapFactory.decodeFile(path);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					if (fis != null){
						try {
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (mBmp != null){
					// Estimate of 4 bytes per pixel, e.g. 100x50 counts as 20000.
					mSize = mBmp.getWidth() * mBmp.getHeight() * 4;
				}
			}
		}
		public void clear(){
			if (mBmp != null && !mBmp.isRecycled())
				mBmp.recycle();
			mBmp = null;
			mPath = null;
			mSize = 0;
			// mPath is cleared so that an evicted item can no longer match a lookup.
			System.gc();
		}
	}
}
