/*
 * Stand-in for the VDisk SDK's session base class (the real SDK is not served by any registry).
 * A session is signed in while it holds an access token; see VDiskAuthSession.
 */
package com.vdisk.net.session;

public abstract class Session {

	/** The kind of access an app asks for; the explorer asks for the whole drive. */
	public enum AccessType {
		VDISK
	}

	public abstract boolean isLinked();
}
