/*
 * Builds the shared HTTP client on the first call and returns that same instance on every later
 * call.
 */
package com.norranor.ringtones.sb.naturesb.http;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * Hands out the one HTTP client that all requests share. Its pooled connections let the rating
 * tasks run at once, and it goes through the proxy that the system's proxy settings name.
 */
public class HttpClientFactory {

	private static DefaultHttpClient _client;

	/**
	 * Synchronized so that two threads calling at once cannot each build a client.
	 */
	public static synchronized HttpClient getClient() {
		if (_client == null) {
			_client = new DefaultHttpClient(new PoolingClientConnectionManager());
			// The route planner asks the default ProxySelector for each request, so proxy settings
			// changed after the client is built still apply.
			_client.setRoutePlanner(new ProxySelectorRoutePlanner(_client.getConnectionManager()
					.getSchemeRegistry(), ProxySelector.getDefault()));
		}
		return _client;
	}
}
