/*
 * Declares the native calls. MP3Decoder2 opens one handle per file, seeks and reads it on its
 * playing thread and closes it on release, while findBlank works on a path without any handle.
 */
package com.ixleria.repeat;

/**
 * The native library libmp3_tools (src/main/c/mp3_tools.c), which decodes MP3 through libmpg123.
 * RepeatActivity loads it. A handle is one open file, read by one thread at a time.
 */
public class NativeEngine {

	/**
	 * Finds the longest quiet stretch between fromMs and toMs (10 ms frames whose mean level stays
	 * under threshold) and writes its start and end in ms to ret. With none, both are toMs.
	 */
	public native void findBlank(String path, int fromMs, int toMs, int threshold, int[] ret);

	/**
	 * Opens a file for 16-bit PCM. info gets its duration in ms, sample rate and channels.
	 * Returns 0 when the file can't be decoded.
	 */
	public native long open(String path, int[] info);

	/** Moves to ms and returns the position reached, below 0 on failure. */
	public native int seek(long handle, int ms);

	/** Decodes PCM into buf and returns the bytes read: 0 at the end, below 0 on error. */
	public native int read(long handle, byte[] buf);

	public native void close(long handle);
}
