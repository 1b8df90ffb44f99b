/*
 * Performs an HTTP GET for a fixed URI through a caller-supplied HttpClient and returns the
 * response body as text. An inline response handler reads the body only on status 200 and logs any
 * other status, while protocol and I/O failures are logged rather than thrown.
 */
package com.norranor.ringtones.sb.naturesb.http;

import android.util.Log;

import com.norranor.ringtones.sb.naturesb.StackTraceUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpGetRequest implements HttpRequest {

	protected static final String TAG = "HttpGetRequest";
	private HttpClient _client;
	private String _uri;
	
	public HttpGetRequest(HttpClient client, String uri) {
		this._client = client;
		this._uri = uri;
	}
	
	@Override
	public String execute() {
		HttpGet httpget = new HttpGet(_uri);
		// Runs inside _client.execute, which hands the handler's return value, null included,
		// straight back as the result.
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				String responseValue = null;
				//Check the status code
				int status = response.getStatusLine().getStatusCode();
				if (HttpStatus.SC_OK == status) {
					//If success, get response entity
					responseValue = (response.getEntity() == null ? null : EntityUtils.toString(response.getEntity()));
				} else {
					Log.w(TAG, "HTTP Status code is " + status);
				}
				return responseValue;
			}
		};
		// Stays an empty string only when execute throws; a non-200 status or a missing entity
		// makes the handler return null, so callers can receive either.
		String document = "";
		try {
			document = _client.execute(httpget, responseHandler);
		} catch (ClientProtocolException e) {
			Log.e(TAG, StackTraceUtils.getCustomStackTrace(e));
		} catch (IOException e) {
			Log.e(TAG, StackTraceUtils.getCustomStackTrace(e));
		}
		return document;
	}
}
