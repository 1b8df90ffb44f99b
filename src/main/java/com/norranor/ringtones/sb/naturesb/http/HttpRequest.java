/*
 * Contract for a request object that runs and returns response text.
 */
package com.norranor.ringtones.sb.naturesb.http;

public interface HttpRequest {
	public String execute();
}
