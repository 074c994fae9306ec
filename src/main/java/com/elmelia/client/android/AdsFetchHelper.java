/*
 * Builds an ad request URL from the ad object's type code, an API key and, for banners, a size and
 * locbot value, then downloads the reply on a worker thread while a watcher thread bounds the
 * wait. The worker stores the body in fetchedData and sets threadStatus only after fully reading
 * an HTTP 200 reply. The watcher joins the worker for the timeout, reports the outcome to the
 * fetch listener and, only on success, hands the text to a new VDOParser with the parse listener.
 * fetchAdsFromServer starts the thread made in the constructor, so it can run once per instance.
 */
package com.elmelia.client.android;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class AdsFetchHelper implements Runnable {
	String strURL;
	String adType ;
	String bannerSize;
	BufferedReader in;
	private double timeOut;
	private Thread thd;
	private URL requestURL;
	HttpResponse response;
	String fetchedData = null;
	private AdFetchEventListener adEventlistener;
	private VDOParser.AdParseEventListener adParseEventlistener;
	/**
	 * Set true by the worker only after fetchedData is stored; the watcher reads it once its join
	 * returns, which can happen before the worker ends if the timeout expires.
	 */
	boolean messageSent;
	boolean threadStatus;
	interface AdFetchEventListener{
		public void adDataFetchStatus(boolean status,String adType);
	}
	
	
	AdsFetchHelper(VDOAdObject adobj,double timeout,String apikey,int locbot,String bannerSize, AdFetchEventListener listeneradfetch, VDOParser.AdParseEventListener listeneradparse) {
		try{

			String VDO_AD_FETCH_URI = new String(com.elmelia.client.android.VDOCommons.AD_FETCH_URI);

			// Default when the type code matches neither known value.
			adType  = new String("preappvideo");

			// 44291: banner ad, 44290: in-app video ad
			if(adobj.returnAdtypeForObject() == 44291)
			{
				adType  = new String("vdobanner");
				this.bannerSize =  new String(bannerSize);
			}
			else if(adobj.returnAdtypeForObject() == 44290)
				adType  = new String("inappvideo");

			// Example: type inappvideo and key K give the base URI followed by
			// &caller=vdosdk&adFormat=inappvideo&ak=K and the fixed flags.
			String adfetchRequestURL = new String(String.format("%s&caller=vdosdk&adFormat=%s&ak=%s&version=1.0&fullscreen=1&showClose=0&vdo=1&container=androidWeb&sleepAfter=0", 
					VDO_AD_FETCH_URI, adType, apikey));	

			if(adobj.returnAdtypeForObject() == 44291)
				adfetchRequestURL = new String(String.format("%s&bannerSize=%s&locbot=%d", adfetchRequestURL, bannerSize, locbot));


			timeOut = timeout;
			thd = new Thread(this);
			adEventlistener = listeneradfetch;
			adParseEventlistener = listeneradparse;
			strURL = new String(adfetchRequestURL);
			Elmelia.VLog.d(this,"URL request is "+strURL);
			// A malformed URL is only logged and leaves requestURL null; run builds its request
			// from strURL instead.
			try {
				requestURL = new URL(adfetchRequestURL);
			}catch (MalformedURLException e) {
				Elmelia.VLog.d (this,"Bad URL: " + requestURL);
			}
		}catch (Exception e1) {
			Elmelia.VLog.d (this,"Exception caught " + e1);
		}
	}

	public void fetchAdsFromServer(){
		// The worker must start first, because join on a thread that has not started returns at
		// once and the watcher would report failure immediately.
		thd.start();
		new waitThread().start();
	}

	@Override
	public void run() {
		// Cleared first so the watcher sees false unless this run reads the whole body.
		threadStatus = false;
		Elmelia.VLog.d(this,"run method called on thread:"+thd.getId());
		try {
			HttpGet request=new HttpGet(strURL);
			BasicHttpParams basicHttpParams = new BasicHttpParams();
			HttpClient client = new DefaultHttpClient(basicHttpParams);
			response = client.execute(request);
			int status=response.getStatusLine().getStatusCode();
			
			// Any other status is not read and leaves threadStatus false, so the watcher reports
			// failure.
			if (status == HttpStatus.SC_OK) {
				BufferedReader instream = null;
				try{
					instream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line;
					StringBuffer sb = new StringBuffer("");
					// readLine strips line endings, so each line gets the platform separator back.
					String NL = System.getProperty("line.separator");
					while ((line = instream.readLine()) != null) {
						sb.append(line + NL);
					}
					instream.close();
					fetchedData = new String(sb.toString());
					threadStatus = true;

				} catch (Exception e) {
					Elmelia.VLog.d(this,"Exception in BufferedReader stream: "+Elmelia.getExceptionStack(e)+e);
				} finally {
					try {
						if(instream != null) {
							instream.close();
						}
					} catch (Exception e) {
						Elmelia.VLog.d(this,"Exception in closing stream: "+Elmelia.getExceptionStack(e)+e);
					} 
				}		
			}
			// Reached only when execute and the status read did not throw.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Only socket-level failures send the ato tracker here; other exceptions are just
			// logged.
			if(e instanceof SocketTimeoutException || e instanceof SocketException)
				VDOCommons.updateAndSendTracker(adType,Elmelia.TrackerType.ato);
			Elmelia.VLog.d(this,"Exception in background thread in function fetchAdsFromServer:  "+Elmelia.getExceptionStack(e)+e);
		}
	}
	
	class waitThread extends Thread
	{
		@Override
		public void run() {
			try{
				// Seconds to milliseconds, so 2.5 gives 2500 ms. A result of 0 makes join wait with
				// no limit.
				int timeout = (int)(timeOut*1000);
				thd.join(timeout);
				// False covers both a timeout and a failed download, and either one sends the ato
				// tracker.
				if(!threadStatus)
					VDOCommons.updateAndSendTracker(adType,Elmelia.TrackerType.ato);
			} catch(InterruptedException e)	{
				Elmelia.VLog.d(this,"Exception in class WaitThread: "+Elmelia.getExceptionStack(e)+e);
			} finally{
				if(in != null) {
					try {
						in.close();
						in = null;
					} catch (Exception e) {
						Elmelia.VLog.d(this,"Exception in closing stream: "+Elmelia.getExceptionStack(e)+e);
					}
				}
				// Called from finally, so the listener hears back even when the join was
				// interrupted, with whatever threadStatus holds then.
				adEventlistener.adDataFetchStatus(threadStatus,adType);
				if(threadStatus)
				{
					VDOParser parseData = new VDOParser();
					// Parsing runs on this watcher thread, over the fetched text's bytes in the
					// default charset.
					parseData.initParser(new ByteArrayInputStream(fetchedData.getBytes()),adParseEventlistener);
				}
			}
		}
	}
}
