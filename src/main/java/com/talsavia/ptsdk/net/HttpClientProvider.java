package com.talsavia.ptsdk.net;

public class HttpClientProvider {
	
	private static com.O.O.O.O client = new com.O.O.O.O();
	
	public synchronized static com.O.O.O.O getClient() {
		if(client != null) {
			return client;
		} else {
			client = new com.O.O.O.O();
			return client;
		}
	}
}
