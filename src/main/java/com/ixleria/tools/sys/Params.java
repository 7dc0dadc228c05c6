/*
 * Wraps the app's default SharedPreferences to keep a first-run flag, a stored version code and a
 * data directory path. One preferences instance serves the reads and the listener registration. A
 * single editor, created in the constructor, is reused by every setter, and each setter commits
 * synchronously right after its put.
 */
package com.ixleria.tools.sys;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Params {
    
    private static final String LYRA_APP_VERSION = "version";
    private static final String LYRA_FIRST_TIME = "first_time";
    private static final String LYRA_DATA_DIR = "data_dir";
    /**
     * Returned by getVersionCode until a version has been stored, so callers can tell "never
     * saved" apart from a real code.
     */
    private static final int LYRA_VERSION_DEFAULT = -2;
    
    protected SharedPreferences mPreference = null;
    protected SharedPreferences.Editor mPEdit = null;
    protected Context mContext = null;
    
    public Params(Context context) {
        
        mContext = context;
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The editor is created once and kept. Puts from all setters go through it, and each
        // commit writes to disk before returning.
        mPEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    }
    
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreference.registerOnSharedPreferenceChangeListener(listener);
    }
    
    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreference.unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    /**
     * Removes every key in the default preferences file, not only the three used here, so other
     * code storing values there loses them too.
     */
    public void clear() {
        mPEdit.clear();
        mPEdit.commit();
    }
    
    public boolean getFirstTime() {
        // Defaults to true until setFirstTime runs. setFirstTime only ever stores false, and only
        // clear brings back true.
        return mPreference.getBoolean(LYRA_FIRST_TIME, true);
    }
    
    public void setFirstTime() {
        mPEdit.putBoolean(LYRA_FIRST_TIME, false);
        mPEdit.commit();
    }
    
    public int getVersionCode() {
        return mPreference.getInt(LYRA_APP_VERSION, LYRA_VERSION_DEFAULT);
    }
    
    public void setVersionCode(int versionCode) {
        mPEdit.putInt(LYRA_APP_VERSION, versionCode);
        mPEdit.commit();
    }
    
    public String getDataDir() {
        // Returns null until setDataDir has stored a path.
        return mPreference.getString(LYRA_DATA_DIR, null);
    }
    
    public void setDataDir(String dir) {
        mPEdit.putString(LYRA_DATA_DIR, dir);
        mPEdit.commit();
    }
}
