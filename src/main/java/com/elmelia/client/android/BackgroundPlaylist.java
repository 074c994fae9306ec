/*
 * Keeps one shared instance that downloads a configuration playlist on a background thread, loads
 * it into PropertyList and then builds tracker maps for each ad type from its basetracker entry.
 * getInstance creates the instance on first use, replaces the API key on every call and, through
 * revive, starts a new download thread once the previous one has ended. revive also wakes any
 * threads waiting on objMutex.
 */
package com.elmelia.client.android;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumMap;
import java.util.Map;

class BackgroundPlaylist implements Runnable {
	private static BackgroundPlaylist bgd = null;
	private static final Object objMutex = new Object();
	private Context mCtx;
	private String apiKey;

	private Thread thd ;

	private BackgroundPlaylist(Context ctx, String ak) {
		mCtx = ctx;
		apiKey = ak;
		thd = new Thread(this);  // Create a Thread.
		thd.start();
	}

	/**
	 * Returns false when connecting or parsing throws; both paths only log the exception.
	 */
	private boolean fetchPlayList()throws Exception {
		boolean success = true;
		HttpURLConnection con = null;
		try{
			Elmelia.VLog.d(this,("Starting plist download"));

			String PLIST_URL = VDOCommons.getPlaylistUrl(apiKey,mCtx);
			Elmelia.VLog.v(this,"PL url = " + PLIST_URL);

			URL  url = new URL(PLIST_URL);
			URLConnection connection = url.openConnection();
			con = (HttpURLConnection) connection;

			// Reads time out after 3000 ms; connecting uses the default timeout.
			connection.setReadTimeout(3000);
			try {
				PropertyList.initialize(connection.getInputStream());
				// Trackers are built only when parsing did not throw; a missing basetracker still
				// creates maps whose values are null.
				createTrackers(PropertyList.getConfiguration("basetracker"));
			}catch(Exception e){
				success = false;
				Elmelia.VLog.d(this,"Exception in background thread in function fetchPlayList:  "+Elmelia.getExceptionStack(e)+e);
			}			
		}catch(Exception e)	{
			success = false;
			Elmelia.VLog.d(this,"Exception in background thread in function fetchPlayList:  "+Elmelia.getExceptionStack(e)+e);
		}finally{
			if(con != null)
				con.disconnect();
		}
		return success;
	}

	static synchronized BackgroundPlaylist getInstance(Context ctx, String ak) {
		if ( bgd == null) {
			bgd = new BackgroundPlaylist(ctx,ak); 
		}
		// Later downloads and tracker building use the key from the most recent call.
		bgd.apiKey = ak;
		bgd.revive(ctx);
		return bgd;
	}

	private void revive(Context ctx) {
		// A new thread starts only when none exists or the last one has terminated, so a call made
		// while a download is running starts no second one.
		if(thd == null || thd.getState() == Thread.State.TERMINATED)
		{
			mCtx = ctx;
			thd = new Thread(this);  // Create the Thread.
			thd.start();		
		}
		synchronized (objMutex) {
			objMutex.notifyAll();
		}

	}

	void createTrackers(String baseTracker)
	{
		// For each ad type and tracker type pair, the base tracker is filled with that pair's
		// replacement values and stored in an EnumMap kept under the ad type's name followed by
		// "tracker".
		for(Elmelia.AdType adType: Elmelia.AdType.values())
		{
			EnumMap<Elmelia.TrackerType,String> trackerTypeVal = new EnumMap<Elmelia.TrackerType,String>(Elmelia.TrackerType.class);
			// The map starts with na for its first two values and is updated for each tracker type
			// in turn.
			Map<String, String> replaceValues = Elmelia.createInitReplaceMap("na","na",adType,apiKey);
			for(Elmelia.TrackerType trackerType: Elmelia.TrackerType.values())
			{
				String baseTrackerCopy = null;
				Elmelia.updateReplaceMap(replaceValues, trackerType);
				if(baseTracker != null)
					baseTrackerCopy = new String(Elmelia.replaceVars(baseTracker, replaceValues));

				trackerTypeVal.put(trackerType, baseTrackerCopy);
				String key = new String(adType.toString());
				String name = key.concat("tracker");
				Elmelia.VLog.d(this,"Created tracker :"+name+"And value :"+trackerTypeVal);
				PropertyList.setPropertyValueForKey(name,trackerTypeVal);
			}
		}
	}

	@Override
	public void run() {
		Elmelia.VLog.d(this,"run method called on thread:"+thd.getId());
		try {
			fetchPlayList();
		} catch(Exception e){
			Elmelia.VLog.d(this,"Exception in background thread: "+Elmelia.getExceptionStack(e)+e);
		}
	}
}
