/*
 * Wraps one DefaultHttpClient whose connect and socket timeouts are equal. doConnect builds the
 * query once, then tries the GET up to retry + 1 times. A 200 with a body is streamed to savePath
 * and ends the loop. Any other status has its body consumed and counts as a failed try, and any
 * exception is printed and counts the same way. shutdown releases the client's connections.
 */
package com.ixleria.tools.network;

import java.io.FileOutputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * NetClient
 * 
 * HTTP GET over Apache HttpClient, saving the answer to a file
 * (android-all's older org.apache.http.params and conn.ssl classes win over httpcore's at compile
 * and under Robolectric: plain HTTP works with them, HTTPS fails there)
 */
public class NetClient {
	private DefaultHttpClient mClient = null;

	public NetClient(int timeOut)
	{
		mClient = getHttpClient(timeOut);
	}

	/**
	 * A client whose connect and read timeouts are timeOut milliseconds.
	 */
	public static DefaultHttpClient getHttpClient(int timeOut)
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeOut);
		HttpConnectionParams.setSoTimeout(params, timeOut);
		return new DefaultHttpClient(params);
	}

	public static void shutdownHttpClient(DefaultHttpClient client)
	{
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * GETs uri, with params added to its query and headers sent (each may be null), trying
	 * retry more times after a failure.
	 * @return true when the server answered 200 and its body is saved at savePath
	 */
	public boolean doConnect(String uri, List<NameValuePair> params, Header[] headers, int retry, String savePath)
	{
		if (params != null) {
			// Parameters are form-encoded as UTF-8 and joined with & when uri already has a query,
			// else with ?; e.g. a uri ending in ?a=1 with b=2 gets &b=2.
			uri += (uri.indexOf('?') == -1 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
		}
		// A retry of 0 means a single try; each try builds a new request.
		for (int i = 0; i <= retry; i++) {
			try {
				HttpGet get = new HttpGet(uri);
				if (headers != null) get.setHeaders(headers);
				HttpResponse response = mClient.execute(get);
				HttpEntity entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
					// The file is opened only after a 200, so non-200 tries leave it alone; an
					// exception while writing is caught below, and the next try rewrites the file
					// from the start.
					FileOutputStream os = new FileOutputStream(savePath);
					try {
						entity.writeTo(os);
					} finally {
						os.close();
					}
					return true;
				}
				// Consuming the body releases the connection, so the next try can reuse the
				// client.
				EntityUtils.consume(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void shutdown()
	{
		shutdownHttpClient(mClient);
	}
}
