/*
 * Answers questions about installed packages through the PackageManager. It can check whether a
 * package is installed, whether a fully qualified activity class is declared by the package named
 * by its prefix, and what a package's user-visible label is. Each method turns
 * NameNotFoundException into a false or null result instead of passing it on.
 */
package com.ixleria.tools.sys;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageTools {
    
    public static boolean checkPackage(Context context, String packageName) {
        
        boolean ret = true;
        
        // Null or empty names return false without touching the PackageManager.
        if (packageName == null || "".equals(packageName)) {
            ret = false;
        } else {
            try {
                // Only whether this call throws matters; the returned info is discarded.
                context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                ret = false;
            }
        }
        
        return ret;
    }
    
    public static boolean isClassExist(Context context, String className) {
        
        boolean ret = false;
        try {
            // The package name is everything before the last dot, so "a.b.C" gives package "a.b".
            // A name with no dot makes substring throw StringIndexOutOfBoundsException, which is
            // not caught here.
            PackageInfo packageInfos = context.getPackageManager().getPackageInfo(
                    className.substring(0, className.lastIndexOf(".")),
                    PackageManager.GET_ACTIVITIES);
            // activities is null when the package declares none, so the loop is skipped and false
            // is returned.
            if (packageInfos.activities != null) {
                for (int i=0; i<packageInfos.activities.length; i++) {
                    // This is an exact match on the fully qualified class name.
                    if (packageInfos.activities[i].name.equals(className)) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return ret;
    }
    
    public static String getPackageLabel(Context context, String pkgname) {
        
        String appName = null;
        
        // A null package name or context returns null. A package that is not installed also
        // returns null, after the stack trace is printed.
        if (pkgname != null && context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkgname, 0);
                appName = pm.getApplicationLabel(info).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        return appName;
    }
}
