/*
 * Stand-in for Baidu PCS's response types, as BaiduPCSClient fills them from the drive folder.
 */
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {

	/** errorCode 0 is success; otherwise message tells why. */
	public static class PCSSimplefiedResponse {
		public int errorCode = 0;
		public String message = null;
	}

	/** One file or folder: drive path, size in bytes, last change in seconds. */
	public static class PCSCommonFileInfo {
		public String path = null;
		public long size = 0;
		public long mTime = 0;
		public boolean isDir = false;
	}

	public static class PCSListInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
	}
}
