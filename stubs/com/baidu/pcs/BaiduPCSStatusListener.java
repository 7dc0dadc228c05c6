/*
 * Stand-in for Baidu PCS's transfer listener: progress at the given interval, and a way to stop.
 */
package com.baidu.pcs;

public abstract class BaiduPCSStatusListener {

	public abstract void onProgress(long bytes, long total);

	/** Least milliseconds between two progress calls. */
	public abstract long progressInterval();

	/** Asked before each block; false stops the transfer. */
	public abstract boolean toContinue();
}
