/*
 * Stand-in for Baidu's PCS (cloud drive) client. The drive is a folder on this machine standing
 * for the account: its root is the system property "baidu.root", by default "baidu" under
 * external storage, and drive paths such as "/apps/pcstest_oauth/a.mp3" lie under it. Listing,
 * search and download really read that folder.
 */
package com.baidu.pcs;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BaiduPCSClient {

	/** errorCode for a missing path or a failed read or write. */
	private static final int ERROR_IO = 31000;
	/** errorCode for a transfer stopped by its listener. */
	private static final int ERROR_CANCELED = 31001;

	/**
	 * The token is stored but never read, so listing, search and download work whether or not a
	 * token was set; the Baidu PCS service rejects calls without a valid access token.
	 */
	private String mAccessToken = null;

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	/** The folder that stands for the drive. */
	public static File getRoot() {
		String root = System.getProperty("baidu.root");
		return root != null ? new File(root) : new File(Environment.getExternalStorageDirectory(), "baidu");
	}

	/** The folder at path, sorted by "name", "time" or "size", "asc" or "desc". */
	public BaiduPCSActionInfo.PCSListInfoResponse list(String path, final String by, String order) {
		BaiduPCSActionInfo.PCSListInfoResponse ret = new BaiduPCSActionInfo.PCSListInfoResponse();
		File dir = new File(getRoot(), path);
		File[] files = dir.listFiles();
		if (files == null) {
			fail(ret.status, ERROR_IO, "no such folder " + path);
			return ret;
		}
		for (File file : files) {
			ret.list.add(toInfo(file, path));
		}
		Comparator<BaiduPCSActionInfo.PCSCommonFileInfo> cmp = new Comparator<BaiduPCSActionInfo.PCSCommonFileInfo>() {
			@Override
			public int compare(BaiduPCSActionInfo.PCSCommonFileInfo a, BaiduPCSActionInfo.PCSCommonFileInfo b) {
				if ("time".equals(by)) {
					return Long.compare(a.mTime, b.mTime);
				} else if ("size".equals(by)) {
					return Long.compare(a.size, b.size);
				}
				return a.path.compareTo(b.path);
			}
		};
		Collections.sort(ret.list, "desc".equals(order) ? Collections.reverseOrder(cmp) : cmp);
		return ret;
	}

	/** Files and folders under path whose names hold key, ignoring case; in subfolders when recursive. */
	public BaiduPCSActionInfo.PCSListInfoResponse search(String path, String key, boolean recursive) {
		BaiduPCSActionInfo.PCSListInfoResponse ret = new BaiduPCSActionInfo.PCSListInfoResponse();
		File dir = new File(getRoot(), path);
		if (!dir.isDirectory()) {
			fail(ret.status, ERROR_IO, "no such folder " + path);
		} else {
			search(dir, path, key.toLowerCase(Locale.ROOT), recursive, ret.list);
		}
		return ret;
	}

	private void search(File dir, String path, String key, boolean recursive, List<BaiduPCSActionInfo.PCSCommonFileInfo> out) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().toLowerCase(Locale.ROOT).contains(key)) {
				out.add(toInfo(file, path));
			}
			if (recursive && file.isDirectory()) {
				search(file, path + "/" + file.getName(), key, true, out);
			}
		}
	}

	/**
	 * Copies the drive file source to the local path target, reporting progress at the listener's
	 * interval and once at the end, and stopping when toContinue() turns false.
	 */
	public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromStream(String source, String target, BaiduPCSStatusListener listener) {
		BaiduPCSActionInfo.PCSSimplefiedResponse ret = new BaiduPCSActionInfo.PCSSimplefiedResponse();
		File file = new File(getRoot(), source);
		File out = new File(target);
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		long total = file.length();
		long done = 0;
		long last = 0;
		InputStream in = null;
		OutputStream os = null;
		try {
			in = new FileInputStream(file);
			os = new FileOutputStream(out);
			byte[] buf = new byte[8192];
			int n;
			while (true) {
				if (listener != null && !listener.toContinue()) {
					fail(ret, ERROR_CANCELED, "canceled at " + done + "/" + total);
					break;
				}
				if ((n = in.read(buf)) <= 0) {
					if (listener != null) {
						listener.onProgress(done, total);
					}
					break;
				}
				os.write(buf, 0, n);
				done += n;
				long now = System.currentTimeMillis();
				if (listener != null && now - last >= listener.progressInterval()) {
					last = now;
					listener.onProgress(done, total);
				}
			}
		} catch (IOException e) {
			fail(ret, ERROR_IO, e.getMessage());
		} finally {
			close(in);
			close(os);
		}
		return ret;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void fail(BaiduPCSActionInfo.PCSSimplefiedResponse status, int code, String message) {
		status.errorCode = code;
		status.message = message;
	}

	private static BaiduPCSActionInfo.PCSCommonFileInfo toInfo(File file, String dir) {
		BaiduPCSActionInfo.PCSCommonFileInfo info = new BaiduPCSActionInfo.PCSCommonFileInfo();
		info.path = (dir.endsWith("/") ? dir : dir + "/") + file.getName();
		info.isDir = file.isDirectory();
		info.size = info.isDir ? 0 : file.length();
		info.mTime = file.lastModified() / 1000;
		return info;
	}
}
