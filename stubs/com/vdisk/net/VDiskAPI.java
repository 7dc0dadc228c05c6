/*
 * Stand-in for the VDisk SDK's drive API. The drive is a folder on this machine standing for the
 * account: its root is the system property "vdisk.root", by default "vdisk" under external
 * storage. Listing, search and download really read that folder; paths are drive paths such as
 * "/docs/a.mp3".
 */
package com.vdisk.net;

import android.os.Environment;

import com.vdisk.net.exception.VDiskException;
import com.vdisk.net.exception.VDiskPartialFileException;
import com.vdisk.net.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VDiskAPI<S extends Session> {

	/** One file or folder of the drive. */
	public static class Entry {
		/** Drive path, e.g. "/docs/a.mp3". */
		public String path;
		public long bytes;
		/** Last change, as "EEE, dd MMM yyyy HH:mm:ss" in English. */
		public String modified;
		public boolean isDir;
		/** A listed folder's entries; null for a file or an unlisted folder. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	private final S mSession;

	public VDiskAPI(S session) {
		mSession = session;
	}

	/** The folder that stands for the drive. */
	public static File getRoot() {
		String root = System.getProperty("vdisk.root");
		return root != null ? new File(root) : new File(Environment.getExternalStorageDirectory(), "vdisk");
	}

	/** The entry at path; with list, a folder's entries by name. hash and includeDeleted are unused: the folder has no revisions. */
	public Entry metadata(String path, String hash, boolean list, boolean includeDeleted) throws VDiskException {
		File file = toFile(path);
		Entry entry = toEntry(file, path);
		if (list && file.isDirectory()) {
			entry.contents = new ArrayList<Entry>();
			for (File child : children(file)) {
				entry.contents.add(toEntry(child, join(path, child.getName())));
			}
		}
		return entry;
	}

	/** Entries of the folder at path whose names hold key, ignoring case, at most limit. */
	public List<Entry> search(String path, String key, int limit, boolean includeDeleted) throws VDiskException {
		File dir = toFile(path);
		List<Entry> result = new ArrayList<Entry>();
		String lower = key.toLowerCase(Locale.ROOT);
		for (File child : children(dir)) {
			if (result.size() < limit && child.getName().toLowerCase(Locale.ROOT).contains(lower)) {
				result.add(toEntry(child, join(path, child.getName())));
			}
		}
		return result;
	}

	/** The local file to download to, with its folders made. */
	public File createDownloadDirFile(String localPath) {
		File file = new File(localPath);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return file;
	}

	/**
	 * Copies the drive file at path into os, reporting progress after each block. A write that
	 * fails, as on a stream closed to cancel, ends in VDiskPartialFileException.
	 */
	public void getFile(String path, String rev, OutputStream os, File target, ProgressListener listener) throws VDiskException {
		// rev is ignored, so the file is always copied as it is now; in the VDisk SDK a non-null
		// rev fetches that revision.
		File file = toFile(path);
		long total = file.length();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			throw new VDiskException(e.getMessage());
		}
		try {
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				try {
					os.write(buf, 0, n);
				} catch (IOException e) {
					throw new VDiskPartialFileException(target + ": " + done + "/" + total);
				}
				done += n;
				if (listener != null) {
					listener.onProgress(done, total);
				}
			}
		} catch (IOException e) {
			throw new VDiskException(e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private File toFile(String path) throws VDiskException {
		if (!mSession.isLinked()) {
			throw new VDiskException("not signed in");
		}
		File file = new File(getRoot(), path);
		if (!file.exists()) {
			throw new VDiskException("no such path " + path);
		}
		return file;
	}

	private static String join(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	private static File[] children(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static Entry toEntry(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
		return entry;
	}
}
