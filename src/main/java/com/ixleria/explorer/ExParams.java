/*
 * Typed getters and setters over the preference store and editor inherited from Params, covering
 * explorer settings: disk type, each disk's last directory, list or grid layout, a stored auth
 * string and a help flag. Each setter writes one key and commits at once; each getter reads that
 * key with a default.
 */
package com.ixleria.explorer;

import android.content.Context;

import com.ixleria.tools.sys.Params;

public class ExParams extends Params {
    /**
     * Values saved by setDiskType; getDiskType falls back to DISK_LOCAL.
     */
    public static final int DISK_LOCAL = 0;
    public static final int DISK_VDISK = 1;
    public static final int DISK_BAIDU = 2;

    /**
     * ExListView shows LAYOUT_LIST as one column and any other value as three; getLayoutType
     * defaults to LAYOUT_TABLE.
     */
    public static final int LAYOUT_TABLE = 0;
    public static final int LAYOUT_LIST = 1;

    /**
     * These strings are the stored keys, so renaming one makes saved values unreadable under the
     * new name.
     */
    private static final String EX_LAYOUT_TYPE = "ex_layout_type"; //int
    private static final String EX_DISK_TYPE = "ex_disk_type"; //int
    private static final String EX_VDISK_DIR = "ex_vdisk_dir"; //string
    private static final String EX_BAIDU_DIR = "ex_baidu_dir"; //string
    private static final String EX_BAIDU_AUTH = "ex_baidu_auth"; //string

    private static final String EX_LOCAL_DIR = "ex_local_dir"; //string

    private static final String EX_HELP_EXPLORER = "ex_help_explorer";


    public ExParams(Context context) {
        super(context);
    }

    public void setDiskType(int val){
        mPEdit.putInt(EX_DISK_TYPE, val);
        mPEdit.commit();
    }

    public int getDiskType(){
        return mPreference.getInt(EX_DISK_TYPE, DISK_LOCAL);
    }

    public void setLocalDir(String val){
        mPEdit.putString(EX_LOCAL_DIR, val);
        mPEdit.commit();
    }

    /**
     * Returns defValue until setLocalDir has stored a value; the VDisk and Baidu directory getters
     * work the same way.
     */
    public String getLocalDir(String defValue){
        return mPreference.getString(EX_LOCAL_DIR, defValue);
    }

    public void setVDiskDir(String val){
        mPEdit.putString(EX_VDISK_DIR, val);
        mPEdit.commit();
    }

    public String getVDiskDir(String defValue){
        return mPreference.getString(EX_VDISK_DIR, defValue);
    }

    public void setLayoutType(int val){
        mPEdit.putInt(EX_LAYOUT_TYPE, val);
        mPEdit.commit();
    }

    public int getLayoutType(){
        return mPreference.getInt(EX_LAYOUT_TYPE, LAYOUT_TABLE);
    }

    public void setBaiduDir(String val){
        mPEdit.putString(EX_BAIDU_DIR, val);
        mPEdit.commit();
    }

    public String getBaiduDir(String defValue){
        return mPreference.getString(EX_BAIDU_DIR, defValue);
    }

    public void setBaiduAuth(String val){
        mPEdit.putString(EX_BAIDU_AUTH, val);
        mPEdit.commit();
    }

    /**
     * Returns null when no auth string has been stored.
     */
    public String getBaiduAuth(){
        return mPreference.getString(EX_BAIDU_AUTH, null);
    }


    /**
     * Returns defValue until setShowHelpEx has been called.
     */
    public boolean isShowHelpEx(boolean defValue){
        return mPreference.getBoolean(EX_HELP_EXPLORER, defValue);
    }

    public void setShowHelpEx(boolean b){
        mPEdit.putBoolean(EX_HELP_EXPLORER, b);
        mPEdit.commit();
    }
}
