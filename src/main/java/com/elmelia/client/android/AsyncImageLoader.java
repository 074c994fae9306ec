/*
 * Downloads and decodes one image on its own thread and passes the result to the callback, which
 * runs on that background thread.
 */
package com.elmelia.client.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageLoader extends Thread {

	interface AsyncImageCallback {
		void onImageReceived(String url, Bitmap image,int originalWidth,int originalHeight);
	}
	
	private AsyncImageCallback mCallback;
	private String mURL;
	
	public AsyncImageLoader(String url, AsyncImageCallback handler) {
		mURL = url;
		mCallback = handler;
		// The constructor starts the thread, so loading begins as soon as the object is built and
		// callers must not call start again.
		start();
	}
	
	@Override
	public void run() {
		try {
			URL url = new URL(mURL);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.connect(); 
			InputStream is = con.getInputStream(); 
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();
			if (bm == null) {
				// Content could not be decoded as an image
				mCallback.onImageReceived(mURL, null,0,0);
				return;
			}
			mCallback.onImageReceived(mURL, bm,bm.getWidth(), bm.getHeight());
		} catch (IOException e) {
			// An I/O failure gives the same null bitmap with zero sizes as undecodable content.
			mCallback.onImageReceived(mURL, null,0,0);
		}
	}
}
