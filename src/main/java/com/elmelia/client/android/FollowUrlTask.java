/*
 * Opens each given URL in turn on a background task and reads one byte so the request is sent; a
 * failure is logged for that URL and the rest are still followed.
 */
package com.elmelia.client.android;

import java.io.InputStream;
import java.net.URL;

class FollowUrlTask extends ThreadTask<String, Void, Void> { 
	@Override
	public Void doInBackground(String... urls) {
		for (String url : urls) {
			Elmelia.VLog.d(this,"FOLLOWING URL = " + url);
			try (InputStream in = new URL(url).openConnection().getInputStream()) {
				in.read();
			} catch (Exception e) {
				Elmelia.VLog.i(this,"Exception while following URL connection " + e + " - " + url);
			}
		}
		return null;
	}
}
