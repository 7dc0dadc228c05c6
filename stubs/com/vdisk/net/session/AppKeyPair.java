/*
 * Stand-in for the VDisk SDK's app key and secret pair. The folder that stands for the drive needs
 * no key, so the pair is only kept.
 */
package com.vdisk.net.session;

public class AppKeyPair {

	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
