/*
 * Static helpers for device storage, screen size, and copying bundled raw resources to files. The
 * external storage path and a computed screen diagonal are cached in static fields after the first
 * lookup. clearData resets only the diagonal, so the next isPad call measures again.
 * installZipData hands a raw resource stream to ZipTools.unzipStream, while installFileData copies
 * a raw resource byte for byte into one file.
 */
package com.ixleria.tools.sys;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.ixleria.tools.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SysTools {
    
    private static final String TAG = "SysTools";
    private static final boolean mDebug = false;
    
    private static final String SDCARD_DEFAULT_PATH = "/sdcard/";
    
    private static String mSdPath = null;
    /**
     * Holds the screen diagonal in inches; 0 means it has not been measured yet.
     */
    private static double mScreenSize = 0;
    
    public static String getSdPath() {
        
        if (mSdPath == null) {
            mSdPath = Environment.getExternalStorageDirectory().getPath();
        }
        
        // The fallback path applies only if getPath returned null. Once a path is cached, it is
        // never refreshed.
        return mSdPath == null ? SDCARD_DEFAULT_PATH : mSdPath;
    }
    
    public static boolean isPad(Activity activity) {

        if (mScreenSize == 0) {
            getScreenSize(activity);
        }
        
        // A diagonal over 6 inches counts as a tablet. For example, 1920x1200 pixels at density
        // 2.0 gives sqrt(1920²+1200²) ≈ 2264, divided by 160*2, which is about 7.08, so the result
        // is true.
        return mScreenSize > 6.0;
    }
    
    private static void getScreenSize(Activity activity) {
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  
        double x = Math.pow(displayMetrics.widthPixels, 2);
        double y = Math.pow(displayMetrics.heightPixels, 2);
        // Divides the pixel diagonal by 160 times the density factor. That factor is the
        // generalized density bucket rather than the measured xdpi or ydpi, so the inches are
        // approximate.
        mScreenSize = Math.sqrt(x + y) / (DisplayMetrics.DENSITY_DEFAULT * displayMetrics.density);
    }
    
    public static void clearData() {
        
        mScreenSize = 0;
    }

    public static boolean checkSdcard(Context context) {
        
        boolean ret = true;
        
        // Any state other than mounted, including read-only, shows a toast and returns false.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, context.getString(R.string.ltools_without_sdcard), 
                    Toast.LENGTH_LONG).show();
            ret = false;
        }
        
        return ret;
    }

    public static boolean installZipData(Context context, int id, String dataDir) {

        boolean ret = false;
        
        try {
            Resources res = context.getResources();
            AssetFileDescriptor fd = res.openRawResourceFd(id);
            InputStream stream = fd.createInputStream();
            // The result is whatever unzipStream reports; an IOException while opening the
            // resource leaves false.
            ret = ZipTools.unzipStream(stream, dataDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return ret;
    }

    public static void installFileData(Context context, int rawid, String desFile) {

        InputStream is = context.getResources().openRawResource(rawid);
        try {
            FileOutputStream fos = new FileOutputStream(desFile);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            // Failures are only printed, since the method has no return value to report them.
            e.printStackTrace();
        }
    }
}
