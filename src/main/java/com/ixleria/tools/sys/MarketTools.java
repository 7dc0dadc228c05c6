package com.ixleria.tools.sys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ixleria.tools.R;

import java.util.ArrayList;
import java.util.List;

public class MarketTools {
    
    private static final String TAG = "MarketTools";
    private static final boolean mDebug = false;
    
    public static boolean hasMarket(Context context) {
        
        List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
        
        // The search term does not matter here; only whether any activity accepts the market
        // scheme is checked.
        Uri uri = Uri.parse("market://search?q=pname:dummy");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pManager = context.getPackageManager();
        mApps = pManager.queryIntentActivities(it, 0);
        
        for (int i = 0; i < mApps.size(); i++) {
            Log.i(TAG, "market " + i + ": " + mApps.get(i).activityInfo.applicationInfo.packageName);
        }
        // a lone com.lenovo.leos.appstore handler does not count as a market
        if (mApps.size() == 1) {
            // If reading the name throws, it is logged and execution falls through to the size
            // check, which then returns true.
            try {
                String pkgName = mApps.get(0).activityInfo.applicationInfo.packageName;
                if (pkgName != null && pkgName.indexOf("com.lenovo.leos.appstore") != -1) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
        // Zero handlers give false, and two or more always give true, even if the excluded package
        // is among them.
        return mApps.size() > 0;
    }
    
    public static void showMarket(Context context, String pkgName) {
        
        try {
            Uri uri = Uri.parse("market://search?q=pname:" + pkgName);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context, such as the
            // application context.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the URI, startActivity throws ActivityNotFoundException,
            // which reaches the catch below and shows the toast.
            context.startActivity(it);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.ltools_without_market), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    public static void showMarket(Context context) {
        
        try {
            Intent startintent = new Intent(Intent.ACTION_MAIN);
            // This matches whichever app declares the market category for a main activity, without
            // naming any package.
            startintent.addCategory(Intent.CATEGORY_APP_MARKET);
            startintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startintent);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.ltools_without_market), 
                    Toast.LENGTH_LONG).show();
        }
    }
}
