/*
 * Reads one top-level value from a JSON text as a string.
 */
package com.ixleria.tools.sys;

import org.json.JSONObject;

public class JsonTools {
	
	/**
	 * Parses the whole text on every call. Any failure, whether null input, bad JSON or a missing
	 * key, returns "" rather than null.
	 */
	public static String getJsonValue(String all, String name) {
		String ret = "";
		try {
			JSONObject json = new JSONObject(all);
			ret = json.getString(name);
		} catch (Exception ex) {
	
		}
		return ret;
	}
}
