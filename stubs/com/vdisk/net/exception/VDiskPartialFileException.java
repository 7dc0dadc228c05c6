/*
 * Stand-in for the VDisk SDK's error for a download that stopped part way, as when the output
 * stream is closed to cancel it.
 */
package com.vdisk.net.exception;

public class VDiskPartialFileException extends VDiskException {

	public VDiskPartialFileException(String message) {
		super(message);
	}
}
