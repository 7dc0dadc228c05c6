/*
 * Stand-in for the VDisk SDK's error: a call on the drive folder that failed (missing path, not
 * signed in, read error).
 */
package com.vdisk.net.exception;

public class VDiskException extends Exception {

	public VDiskException(String message) {
		super(message);
	}
}
