/*
 * Extracts ZIP archives into a directory, either synchronously through static methods or on a
 * background thread through an instance. unzipStream walks the entries, rejects any entry whose
 * canonical path leaves the target, creates parent folders through getRealFileName and copies the
 * bytes. One static volatile mCanceled flag is shared by all calls: unzipFile and installZipData
 * clear it, while cancelUnzip and the progress mask's listener set it. The copy loops check it
 * between entries and chunks. The instance path runs UnzipThread and posts the outcome to a
 * Handler, which calls ZipCallback and hides the dialog.
 */
package com.ixleria.tools.sys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ixleria.tools.ui.ProgressMask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTools {
    
    private static String UNZIP_CODE = "UTF-8";
    private static final String TAG = "ZipTools";
    private static boolean mDebug = false;

    public static final int ZIP_TYPE_SUCCESS = 0;
    public static final int ZIP_TYPE_CANCELED = 1;
    public static final int ZIP_TYPE_FAILED = 2;

    /**
     * The flag is static, so one cancel stops whichever extraction is running. It is volatile, so
     * the worker thread sees writes made on the UI thread.
     */
    private static volatile boolean mCanceled = false;
    
    public static void cancelUnzip() {
        // Calling unzipStream directly does not clear this flag. After a cancel, it returns false
        // at its first entry until unzipFile or installZipData clears the flag.
        mCanceled = true;
    }
    
    /**
     * ZipInputStream hands the name over already decoded, so every path segment is used as is.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        
        // For example, "a/b/c.txt" under "/data/x" creates /data/x/a/b and returns
        // /data/x/a/b/c.txt. A name without a slash is joined straight to baseDir.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        
        if (mDebug) {
            Log.d(TAG, "dirs.length " + dirs.length);
        }
        if ( dirs.length > 1 ) {
            for (int i = 0; i < dirs.length - 1; i++) {
                String substr = dirs[i];
                ret = new File(ret, substr);
            }
            if (mDebug) {
                Log.d(TAG, "1. ret = "+ret);
            }
            if (!ret.exists()) {
                // The mkdirs result is not checked. If it fails, the later FileOutputStream
                // throws, and unzipStream returns false.
                ret.mkdirs();
            }
            String substr = dirs[dirs.length - 1];
            if (mDebug) Log.d(TAG, "substr = "+substr);
            ret = new File(ret, substr);
            if (mDebug) Log.d(TAG, "2. ret = "+ret);
        } else {
            ret = new File(baseDir, absFileName);
        }
        return ret;
    }

    public static boolean unzipFile(File file, String path) {
        
        boolean ret = false;
        
        // Clearing the shared flag first stops an earlier cancel from ending this run.
        mCanceled = false;
        try {
            InputStream in = new FileInputStream(file);
            ret = unzipStream(in, path);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (!ret) {
            // Any failure or cancellation passes the whole target path to FileTools.deleteFile.
            FileTools.deleteFile(path, true);
        }
        
        return ret;
    }
    
    @SuppressWarnings("resource")
    public static boolean unzipStream(InputStream in, String path) {
        
        boolean ret = false;
        
        if (mDebug) Log.d(TAG, "createData to " + path);
        
        int numread;
        byte[] buf = new byte[1024];
        String absFileName;
        try {
            // Entry names are decoded as UTF-8 through the charset constructor.
            ZipInputStream zin = new ZipInputStream(in, Charset.forName(UNZIP_CODE));
            ZipEntry ze = zin.getNextEntry();
            
            // An archive with no entries returns false and creates no directory.
            if (ze != null) {
                File rootDir = new File(path);
                if (!rootDir.exists()) {
                    rootDir.mkdir();
                }
                do {
                    // A cancel between entries returns false and leaves the files already written
                    // in place.
                    if (mCanceled) {
                        return ret;
                    }
                    
                    if (!ze.isDirectory()) {
                        absFileName = ze.getName();
                        // The raw name is checked before getRealFileName creates any directories,
                        // so an entry such as "../x" is rejected first. It is checked again on the
                        // file that getRealFileName builds.
                        if (!isInsideDir(rootDir, new File(rootDir, absFileName))) {
                            throw new IOException("Zip entry outside target directory: " + absFileName);
                        }
                        File outFile = getRealFileName(path, absFileName);
                        if (!isInsideDir(rootDir, outFile)) {
                            throw new IOException("Zip entry outside target directory: " + absFileName);
                        }
                        FileOutputStream out = new FileOutputStream(outFile);
                        if (mDebug) Log.d(TAG, "now unzip " + path+"/"+ze.getName());
                        while (true) {
                            
                            // A cancel partway through a file closes the partial output and
                            // returns false, leaving that file truncated.
                            if (mCanceled) {
                                out.close();
                                return ret;
                            }
                            // read returns -1 at the end of the current entry, which ends this
                            // file's copy.
                            numread = zin.read(buf);
                            if (numread > 0) {
                                out.write(buf, 0, numread);
                            } else {
                                break;
                            }
                        }
                        out.close();
                    } else {
                        // Only the last level is created here and the mkdir result is ignored.
                        // Files inside still get their parents through getRealFileName.
                        String dirstr = path + "/" + ze.getName();
                        File f = new File(dirstr);
                        if (!isInsideDir(rootDir, f)) {
                            throw new IOException("Zip entry outside target directory: " + ze.getName());
                        }
                        f.mkdir();
                    }
                    ze = zin.getNextEntry();
                } while (ze != null);
                // This is reached only after every entry is handled without a cancel or an
                // exception.
                ret = true;
            }
            
        } catch (IOException e) {
            // A rejected entry also lands here, so the method returns false with the earlier
            // entries already written.
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Canonical paths resolve "..", so an entry "../evil" under /data/out becomes /data/evil and
     * fails the check. Adding the separator to the prefix keeps a sibling such as /data/outside
     * from matching /data/out.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        String target = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * The code is one of the ZIP_TYPE_ constants, delivered on the thread whose Looper created
     * this ZipTools instance.
     */
    public interface ZipCallback {
        public void onUnzipFinished(int nError);
    }

    private Dialog mProgressMask = null;
    private ZipCallback mCallback = null;

    public void installZipData(Activity activity, String zipfile, String desDir, boolean cancelable) {
        
        // This returns at once. mCallback is read only when the result message is handled, so a
        // callback set after this call but before completion is still used.
        mCanceled = false;
        showProgress(activity, cancelable);
        UnzipThread th = new UnzipThread(zipfile, desDir);
        th.start();
    }

    class UnzipThread extends Thread {

        String mSrcPath = null;
        String mDstDir = null;
        
        public UnzipThread(String zipfile, String desDir) {
            mSrcPath = zipfile;
            mDstDir = desDir;
        }

        public void run() {
            try {
                InputStream fis = new FileInputStream(mSrcPath);
                // The worker calls the static unzipStream, which, unlike unzipFile, does not
                // delete the target on failure.
                boolean rst = unzipStream(fis, mDstDir);
                fis.close();
                if (rst) {
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UNZIP_SUCCESS));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UNZIP_FAILED));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A file that cannot be opened is reported the same way as a failed extraction.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UNZIP_FAILED));
            }
        }
    }

    protected static final int MESSAGE_UNZIP_SUCCESS = 0;
    protected static final int MESSAGE_UNZIP_FAILED = 1;
    
    @SuppressLint("NewApi")
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            
            if (mDebug) Log.d(TAG, "msg " + msg.what + ", arg1 " + msg.arg1 + ", arg2 " + msg.arg2);
            
            switch (msg.what) {
            case MESSAGE_UNZIP_SUCCESS:
                
                if (mCallback != null) {
                    // The callback runs before the dialog is hidden.
                    mCallback.onUnzipFinished(ZIP_TYPE_SUCCESS);
                }
                hideProgress();
                break;
            case MESSAGE_UNZIP_FAILED:
                if (mCallback != null) {
                    // A cancel and a real error both arrive as MESSAGE_UNZIP_FAILED and are told
                    // apart by the flag.
                    if (mCanceled) {
                        mCallback.onUnzipFinished(ZIP_TYPE_CANCELED);
                    } else {
                        mCallback.onUnzipFinished(ZIP_TYPE_FAILED);
                    }
                }
                hideProgress();
                break;
            default:
                break;
            }
        }
    };

    public void hideProgress() {
        try {
            if (mProgressMask != null) {
                if (mProgressMask.isShowing()) {
                    mProgressMask.dismiss();
                }
                // Clearing the reference lets the next showProgress create a new mask.
                mProgressMask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgress(Activity activity, boolean cancelable) {

        // If a mask already exists, it is kept and the cancelable argument is ignored.
        if (mProgressMask == null) {
            mProgressMask = ProgressMask.showProgressMask(activity, cancelable, false, new View.OnClickListener() {
                public void onClick(View v) {
                    // This only sets the shared flag. The worker stops at its next check, and the
                    // result arrives as ZIP_TYPE_CANCELED.
                    mCanceled = true;
                }
            });
        }
    }

    public void setCallback(ZipCallback callback) {
        mCallback = callback;
    }
}
