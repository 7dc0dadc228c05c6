/*
 * Static file helpers used across the toolkit: copy and recursive delete with cancel flags that
 * another thread can set, directory creation, path and extension parsing, whole-file text reading
 * and writing, and size and date queries. Cancellation goes through the volatile flags. copyFile
 * resets its flag on entry, and deleteFile resets its flag only on a top-level call, so cancelCopy
 * and cancelDelete take effect only while an operation is running.
 */
package com.ixleria.tools.sys;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileTools {
	
	public static String TAG = "FileTools";
	public static boolean mDebug = false;
	
	public static volatile boolean mCopyCanceled = false;
	public static volatile boolean mDeleteCanceled = false;
	
	private static final String DATA_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Copies in 4096-byte chunks. Returns true only when end of input is reached. A cancel seen
	 * between chunks, or an exception, deletes the partial target and returns false. Identical
	 * source and target paths return false without touching the file.
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		mCopyCanceled = false;
		boolean ret = false;
		try {
			File oldFile = new File(oldPath);
			File newFile = new File(newPath);
			if (!oldFile.getPath().equals(newFile.getPath())) {
				int read;
				FileInputStream inStream = new FileInputStream(oldFile);
				FileOutputStream fs = new FileOutputStream(newFile);
				byte[] buffer = new byte[4096];
				while (true) {
					read = inStream.read(buffer);
					if (-1 == read) {
						ret = true;
						break;
					}
					if (mCopyCanceled) {
						deleteFile(newPath, true);
						break;
					}
					fs.write(buffer, 0, read);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
			deleteFile(newPath, true);
			ret = false;
		}
		return ret;
	}

	public static void cancelCopy() {
		mCopyCanceled = true;
	}	
	
	/**
	 * Deletes the whole parent directory of the given path recursively, not just the file.
	 */
	public static void deleteFileWithDir(String filepath) {
		File f = new File(filepath);
		String parent = f.getParent();
		if (parent != null) {
			deleteFile(parent, true);
		}
	}
	
	/**
	 * Recursive delete that returns true only when the path existed and everything under it was
	 * removed. It stops with false at the first failure or cancel, and a missing path also gives
	 * false. Only callers passing topCanceled true reset the cancel flag; the recursive calls pass
	 * false, so a cancel set mid-tree stays in force.
	 */
	public static boolean deleteFile(String filepath, boolean topCanceled) {
		if (mDebug) {
			Log.d(TAG, "deleteFile " + filepath);
		}
		boolean ret = false;
		if (topCanceled) {
			mDeleteCanceled = false;
		}
		if (!mDeleteCanceled) {
			try {
			    File f = new File(filepath);
			    if (f!=null && f.exists()) {
		            if (f.isDirectory()) {
		                if (f.listFiles().length == 0) {
		                    if (!f.delete()) {
		                    	return false;
		                    } else {
		                    	ret = true;
		                    }
		                } else {
		                    File delFile[] = f.listFiles();
		                    int count = f.listFiles().length;
		                    for(int j = 0; j < count; j++) {
		                        if (deleteFile(delFile[j].getAbsolutePath(), false)) {
		                            if (mDeleteCanceled) {
		                            	return false;
		                            }
		                            continue;
		                        } else {
		                        	return false;
		                        }
		                    }
		                    if (f.delete()) {
		                    	ret = true;
		                    } else {
		                    	return false;
		                    }
		                }
		            } else {
		                if (f.delete()) {
		                    ret = true;
		                } else {
		                	return false;
		                }
		            }
		            if (mDebug) {
		            	Log.d(TAG, "delete return true");
		            }
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return ret;
	}
	
	public static void cancelDelete() {
		mDeleteCanceled = true;
	}
	
	/**
	 * Creates one level only; returns false if the path already exists or the parent is missing.
	 */
	public static boolean makeDir(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return file.mkdir();
		} else {
			return false;
		}
	}
	
	/**
	 * Creates missing parents first by recursion up to a null parent. A plain file at the path is
	 * deleted and replaced by a directory.
	 */
	public static void checkDir(String pathName) {
		if (pathName != null) {
			File file = new File(pathName);
			if (!file.exists()) {
				checkDir(file.getParent());
				file.mkdir();
			} else if (!file.isDirectory()) {
				file.delete();
				file.mkdir();
			}
		}
	}
	
	public static boolean isExist(String fileName){
		File file = new File(fileName);
		return file.exists();
	}
	
	/**
	 * Returns the lower-cased text after the last dot: "a.TXT" gives "txt", "a." gives "", and no
	 * dot gives null.
	 */
	public static String getExt(String fileName) {
		String ext = null;
		if (fileName != null && fileName.lastIndexOf(".") != -1) {
			ext = fileName.substring(fileName.lastIndexOf(".") + 1);
			if (ext != null) {
				ext = ext.toLowerCase();
			}
		}
		return ext;
	}
	
	/**
	 * Joins trimmed lines with no separators between them, so line breaks and indentation are
	 * lost. Returns null if the file cannot be read.
	 */
	public static String readFileContent(String path) {
		try {
			File readFile = new File(path);  
			BufferedReader bf = new BufferedReader(new FileReader(readFile));
			String content = "";
			StringBuilder sb = new StringBuilder();
			while(content!=null) {
				content = bf.readLine();
				if (content == null) {
					break;
				}
				sb.append(content.trim());
			}
			bf.close();
			return sb.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Overwrites any existing content in the given charset; errors are only printed.
     */
    public static void writeFileContent(String filePathAndName,String fileContent,String charset) {   
        try {   
            File f=new File(filePathAndName);
            if(!f.exists()){   
                f.createNewFile();
            }   
            OutputStreamWriter write=new OutputStreamWriter(new FileOutputStream(f),charset);
            BufferedWriter writer=new BufferedWriter(write);
            writer.write(fileContent);
            writer.close();   
        } catch (Exception e) {   
            e.printStackTrace();   
        } 
    }
    
    public static void writeFileContent(String filePathAndName,String fileContent) {
    	writeFileContent(filePathAndName,fileContent,"GB2312");
    }
	
	/**
	 * Returns 0 both for a null or missing path and for an empty file.
	 */
	public static long getFileLength(String path) {
		long length = 0;
		if (path != null) {
			File fTmp = new File(path);
			if (fTmp.exists()) {
				length = fTmp.length();
			}
		}
		return length;
	}
	
	/**
	 * Lower-cases only str, so array entries must already be lower case to match.
	 */
	public static boolean checkEndsWithArray(String str, String[] array) {
		boolean ret = false;
		if (str != null && array != null) {
			for (String ext : array) {
				if (mDebug) {
					Log.d(TAG, "ext " + ext);
				}
				if (str.toLowerCase().endsWith(ext)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Paths starting with '.' never match. The type is the text after the last dot, so a path with
	 * no dot is compared whole. Matching ignores case on both sides, e.g. "photo.JPG" with {"jpg"}
	 * gives true.
	 */
	public static boolean isFixType(String path, String[] teskType) {
        boolean bReturnValue = false;
        if(path != null&& path.length()!=0 && path.charAt(0) != '.') {
            String strType = path.substring(path.lastIndexOf(".")+1,path.length()).toLowerCase();
            if (teskType!=null && strType!=null && strType.length()!=0) {
	            for(int i = 0; i < teskType.length; i++) {
	            	if(teskType[i] != null&&strType.equals(teskType[i].toLowerCase())) {
	                    bReturnValue = true;
	                    break;
	                } else {
	                    bReturnValue = false;
	                }
	            }
            }
        }
        return bReturnValue;
    }
	
    public static String getFileName(String path) {
    	int idx;
	    String name = "";
	    if (path != null) {
	        idx = path.lastIndexOf(File.separatorChar);
	        if (idx != -1) {
	            name = path.substring(idx + 1);
	        } else {
	            name = path;
	        }
    	}
        return name;
    }
	
    /**
     * Like getFileName but also drops the extension from the last dot: "/x/a.b.txt" gives "a.b".
     */
    public static String getName(String path) {
    	int idx;
	    String name = "";
	    if (path != null) {
	        idx = path.lastIndexOf(File.separatorChar);
	        if (idx != -1) {
	            name = path.substring(idx + 1);
	        } else {
	            name = path;
	        }
	    	idx = name.lastIndexOf(".");
	    	if (idx != -1) {
	    		name = name.substring(0, idx);
	    	}
    	}
        return name;
    }
    
    /**
     * Formats the last-modified time as yyyy-MM-dd in the default time zone, or returns "" for a
     * null or missing path.
     */
    public static String getFileDate(String path) {
        String returnDate=""; 
        if (path==null) {
        	return returnDate;
        }
        
        File file = new File(path);
        if (!file.exists()) {
        	return returnDate;
        }

        long lastModified = file.lastModified(); 
        Calendar cd = Calendar.getInstance();  
        cd.setTimeInMillis(lastModified); 
        Format df = new SimpleDateFormat(DATA_FORMAT);  
        returnDate = df.format(cd.getTime()); 
        return returnDate;
    }
}
