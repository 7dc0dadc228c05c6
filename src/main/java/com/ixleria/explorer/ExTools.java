/*
 * Static helpers for the explorer: resolving and creating its data folders, detecting hidden
 * files, ordering file lists, deriving a parent path and formatting modification dates.
 * getTmpDataPath builds on getDataPath, so both honour a path set through setDataPath.
 */
package com.ixleria.explorer;

import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.SysTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExTools {
    /**
     * A value set through setDataPath overrides the default folder on the SD card, and null
     * restores the default.
     */
    private static String mDataPath = null;

    public static String getDataPath() {
        String path = null;
        if(mDataPath != null)
            path = mDataPath;
        else
            path = SysTools.getSdPath() + File.separator + "lyraex/";

        // The folder is checked on every call, not only when the path is first built.
        FileTools.checkDir(path);
        return path;
    }

    public static void setDataPath(String path) {
        mDataPath = path;
    }

    public static String getTmpDataPath() {
        String path = getDataPath() + File.separator + ".tmp/";
        FileTools.checkDir(path);

        return path;
    }

    /**
     * A null file or an empty name counts as hidden. "a.txt" is not hidden, while ".x" is.
     */
    public static boolean isHidden (File f) {
        boolean ret = true;
        if (f != null) {
            String name = f.getName();
            if(name != null && name.length() != 0 && name.charAt(0) != '.')
                ret = false;
        }
        return ret;
    }
    
    /**
     * Runs two bubble sorts: first by mKey, then by mType. The second pass swaps only when a type
     * is strictly lower, so it is stable and keeps the key order within each type, with lower
     * mType first. Two entries are never swapped by the first pass when either key is null.
     */
    public static void sort(ArrayList<DiskBase.FileInfo> data) {
        if (data == null)
            return;

        int i, j;

        for (i = 0; i < data.size(); i++)
            for (j = data.size() - 1; j > i; j--) {
                String valJ = data.get(j).mKey;
                String valJ1 = data.get(j - 1).mKey;
                if (valJ != null && valJ1 != null) {
                    if (valJ.compareTo(valJ1) < 0) {
                        DiskBase.FileInfo temp = data.get(j);
                        data.set(j, data.get(j - 1));
                        data.set(j - 1, temp);
                    }
                }
            }

        for (i = 0; i < data.size(); i++)
            for (j = data.size() - 1; j > i; j--) {
                int valJ = data.get(j).mType;
                int valJ1 = data.get(j - 1).mType;
                if (valJ < valJ1) {
                    DiskBase.FileInfo temp = data.get(j);
                    data.set(j, data.get(j - 1));
                    data.set(j - 1, temp);
                }
            }
    }
    
    /**
     * With local "/sd/a/b" and path "b", lastIndexOf gives 6 and the result is "/sd/a/". If path
     * is not found, or is found only at the start, path itself is returned.
     */
    public static String getParentPath(String local, String path) {
        if(local == null || local.equals(path))
            return path;
        int idx = local.lastIndexOf(path);
        if(idx == -1 || idx == 0)
            return path;
        return local.substring(0, idx);
    }
    
    /**
     * 返回文件最后一次被修改的时间字符串
     * @param date 输入时间
     * @return 格式化后的时间
     */
    public static String getDateString(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(new Date(date));
    }
}
