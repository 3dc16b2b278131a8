/*
 * Keeps one shared AsyncHttpClient, created at class load and created again only if the field is
 * null. The method is synchronized so concurrent callers get the same instance.
 */
package com.talsavia.ptsdk.net;

public class HttpClientProvider {
	
	private static com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
	
	public synchronized static com.loopj.android.http.AsyncHttpClient getClient() {
		if(client != null) {
			return client;
		} else {
			client = new com.loopj.android.http.AsyncHttpClient();
			return client;
		}
	}
}
