/*
 * Replaces the default uncaught-exception handler with one that shows a crash dialog and then
 * kills the process. init must be called with a Context before any dialog can appear; without one
 * the handler exits straight away. The message says whether the crash was an OutOfMemoryError,
 * judged by comparing the exception's text with that class name.
 */
package com.ixleria.tools.sys;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.ixleria.tools.R;
import com.ixleria.tools.ui.DialogBuilder;

public class CrashHandler implements Thread.UncaughtExceptionHandler { 
	
    public static final String TAG = "CrashHandler"; 
    /**
     * Created eagerly, so getInstance always returns the same handler.
     */
    private static CrashHandler INSTANCE = new CrashHandler();
    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * The exception's toString text, written by uncaughtException and read by the dialog thread.
     */
    private String mReason = null;
    private String mAppName = "";
    public static CrashHandler getInstance() { 
        return INSTANCE; 
    } 
  
    /**
     * A null appName becomes "", so the crash message formatting never receives null.
     */
    public void init(Context ctx, String appName) {
    	mContext = ctx;
    	mAppName = appName;
    	if (mAppName == null) {
    		mAppName = "";
    	}
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override 
    public void uncaughtException(Thread thread, Throwable ex) { 
    	if (ex != null) {
	    	mReason = ex.toString();
    	}
        // The dialog is built on a fresh thread that prepares its own Looper and then blocks in
        // Looper.loop, which keeps dialog events running until OK kills the process.
        new Thread() { 
              @Override 
              public void run() { 
                  if (mContext != null) {
                	  Looper.prepare(); 
                	  
                	  DialogBuilder dialogBuilder = new DialogBuilder(mContext);
                	  dialogBuilder.setTitle(mContext.getString(R.string.ltools_info));
                	  String msg;
                	  // Class.toString gives "class " followed by the full name. Stripping those 6
                	  // characters leaves the name that Throwable.toString starts with, so
                	  // contains() can detect an out-of-memory crash.
                	  String memory = OutOfMemoryError.class.toString();
                	  if (memory.indexOf("class ") == 0) {
                		  memory = memory.substring(6);
                	  }
                	  if (mDebug) {
	                	  Log.i(TAG, "aaaa ?? " + mReason);
	                	  Log.i(TAG, "aaaa ?? " + memory);
                	  }
                	  if (mReason != null && mReason.contains(memory)) {
                		  msg = mContext.getString(R.string.ltools_crash_memory, mAppName);
                	  } else {
                		  msg = mContext.getString(R.string.ltools_crash_unknown, mAppName);
                	  }
                	  dialogBuilder.setMessage(msg);
                	  dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
  						@Override
  						public void onClick(DialogInterface dialog, int which) {
  							exitApp();
  						}
  					});
                	  dialogBuilder.show();
                	  Looper.loop(); 
                  } else {
                	  exitApp();
                  }
              } 
        }.start(); 
    } 
  
    /**
     * Kills the process by pid; System.exit after it is a second way to end the process.
     */
    private void exitApp() { 
        android.os.Process.killProcess(android.os.Process.myPid()); 
		System.exit(10); 
    } 
}
