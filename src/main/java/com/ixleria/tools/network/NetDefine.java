/*
 * Shared constants: server locations for update checks and exchanges, and fixed message prefixes
 * for HTTP failures and checksum mismatches.
 */
package com.ixleria.tools.network;

public class NetDefine {

	public static final String DEFAULT_UPDATE_URL = "http://appsrv.example/update/update.php";
	public static final String INTERCHANGE_URL = "http://appsrv.example/update/update_server.php";
	public static final String SERVER_ADDR = "http://appsrv.example/update/";
	
	public static final String HTTP_RETURN_CODE = "http returned code: ";
	public static final String HTTP_CATCH = "http catch: ";
	public static final String MD5_ERROR = "md5 error";
}
