/*
 * Stand-in for the VDisk SDK's download progress callback.
 */
package com.vdisk.net;

public interface ProgressListener {

	/** Called on the downloading thread after each block, with the bytes copied so far. */
	void onProgress(long bytes, long total);
}
