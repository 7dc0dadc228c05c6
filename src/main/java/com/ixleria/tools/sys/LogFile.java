/*
 * Appends tagged, timestamped lines to a pair of log files in mDir that rotate at 1 MiB each. A
 * line is written only when mDebug is set and mDebugLevel equals the exact level of the call, not
 * a minimum level.
 */
package com.ixleria.tools.sys;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
    private static final int LEVEL_NONE = 1;
    private static final int LEVEL_ERROR = 0;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_DEBUG = 3;
    
    public static final String LOG1_FILE_PATH = "log_1.txt";
    public static final String LOG2_FILE_PATH = "log_2.txt";
    
    private static final int MAX_LENGTH = 1 * 1024 * 1024;
    
    private static final int LEVEL_NULL = -1;
    private static final boolean mDebug = false;
    private static final int mDebugLevel = LEVEL_NULL;

    /**
     * Defaults to the SD path from SysTools; setDir replaces it but ignores null.
     */
    private static String mDir = SysTools.getSdPath();
    
    public static void setDir(String dir) {
    	if (dir != null) {
    		mDir = dir;
    	}
    }
    
    /**
     * Uses log_1 until it reaches MAX_LENGTH, then log_2. When both are full, the older one by
     * modification time is deleted and reused; e.g. a full log_1 older than a full log_2 is
     * deleted and log_1 is returned.
     */
    public static String getLogFile() {
    	String path1 = mDir + File.separatorChar + LOG1_FILE_PATH;
    	String path2 = mDir + File.separatorChar + LOG2_FILE_PATH;
    	File f1 = new File(path1);
    	String ret = path1;
    	if (f1.exists()) {
    		if (f1.length() >= MAX_LENGTH) {
    			File f2 = new File(path2);
    			if (f2.exists()) {
    				if (f2.length() >= MAX_LENGTH) {
    					if (f1.lastModified() < f2.lastModified()) {
    						f1.delete();
    					} else {
    						f2.delete();
    						ret = path2;
    					}
    				} else {
    					ret = path2;
    				}
    			} else {
    				ret = path2;
    			}
    		} 
    	}
    	return ret;
    }
    
    public static void info(String TAG, String sLogStr) {
    	if (mDebug && mDebugLevel == LEVEL_INFO) {
    		log(TAG, sLogStr);
    	}
    }

    public static void debug(String TAG, String sLogStr) {
    	if (mDebug && mDebugLevel == LEVEL_DEBUG) {
    		log(TAG, sLogStr);
    	}
    }
    
    public static void error(String TAG, String sLogStr) {
    	if (mDebug && mDebugLevel == LEVEL_ERROR) {
    		log(TAG, sLogStr);
    	}
    }

    /**
     * Opens the chosen file in append mode for each line and ends the line with CRLF. Write errors
     * are ignored, and the writer is closed in finally.
     */
    private static void log(String TAG, String sLogStr) {
    	String path = getLogFile();
        FileWriter fw = null;
		try {
			fw = new FileWriter(path, true);
			fw.write(getCurrentTime() + " (" + TAG + ") " + sLogStr + "\r\n");
			fw.flush();
		} catch (Exception e) {
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch(Exception e) {
					
				}
			}
		}
    }
    
    public static String getCurrentTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }
}
