/*
 * Holds shared constants and static helpers for the ad code: message and ad-type codes, URL
 * templates with bracketed placeholder tokens, and readers for the "chsettings" configuration map
 * that fall back to built-in defaults. getPlaylistUrl chains several of them: getURL fills the
 * templates from the "elmelia.server" system property, createInitReplaceMap gathers device and
 * session values, replaceVars substitutes them, and signUrl puts an MD5 hex digest of the query in
 * place of the sign token. devId holds "noinit" until initialize runs, so URLs built earlier carry
 * that value. invokeCallback routes ad end events to VDO by ad type.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

final class VDOCommons {
	final static int MESSAGE_TYPE_DATA_INTERSTITIAL = 1;
	final static int MESSAGE_TYPE_DATA_INTERSTITIAL_WITH_SPLASH = 2;
	final static int MESSAGE_TYPE_DATA_BANNER = 3;
	final static int MESSAGE_TYPE_DATA_BANNER_CLICK = 4;
	final static int MESSAGE_DISMISS_SPLASH = 5;
	final static int MESSAGE_FAILURE_AD_DISMISS_SPLASH = 6;
	final static int MESSAGE_FAILURE_AD_CLEAN_EXIT = 7;
	final static int MESSAGE_AD_DATA_RECEIVED = 8;
	final static int MESSAGE_NO_AD_DATA_RECEIVED = 9;

	final static int DEV_PACKAGE = 0;
	final static int LIVE_SERVER_TEST = 0;
	final static int SLOW_SERVER_TEST = 0;
	final static String PLAYLIST_VER = "2_8_A";
	final static int VDO_SK_BTN_LOC = 0;
	final static int VDO_SK_BAR_LOC = 0;
	final static int VDO_ANIM = 1;
	final static String VDO_AD_TITLE = "Advertisement";
	final static double VDO_MINIMUM_AD_TIMEOUT = 3;
	final static int VDO_PREAPP_TIMEOUT = 5;
	final static int VDO_SKIP_AFTER = 2;
	final static double VDO_BG_ALPHA = 0.65;
	final static Boolean VDO_AD_TRANS_TAKEOVER = true;
	static String AD_FETCH_URI = null;
	final static int VDO_AD_PREPP_AFTER = 300;

	static String VDOADS_API_URI = null;

	final static int VDO_IDLE_TTM_TIMER = 10;
	final static int VDO_BUFFER_KILL_TIMER = 10;

	/**
	 * Each key is a regex with escaped brackets because replaceVars hands keys to
	 * String.replaceAll; "\\[vdo_ver\\]" matches the literal text [vdo_ver] in the templates.
	 */
	static final String REPLACE_STR_KEY_ADID = "\\[vdo_ai\\]";
	static final String REPLACE_STR_KEY_VER = "\\[vdo_ver\\]";
	static final String REPLACE_STR_KEY_DEVID = "\\[vdo_di\\]";
	static final String REPLACE_STR_KEY_AK = "\\[vdo_ak\\]";
	static final String REPLACE_STR_KEY_DEVTYPE = "\\[vdo_dt\\]";
	static final String REPLACE_STR_KEY_NT = "\\[vdo_nt\\]";
	static final String REPLACE_STR_KEY_CID = "\\[vdo_ci\\]";
	static final String REPLACE_STR_KEY_CHID = "\\[vdo_chi\\]";
	static final String REPLACE_STR_KEY_ADTYPE = "\\[vdo_at\\]";
	static final String REPLACE_STR_KEY_OS = "\\[vdo_os\\]";
	static final String REPLACE_STR_KEY_ST = "\\[vdo_st\\]";
	static final String REPLACE_STR_KEY_DUR = "\\[vdo_du\\]";
	static final String REPLACE_STR_KEY_TS = "\\[vdo_ts\\]";
	static final String REPLACE_STR_KEY_SIGN = "\\[vdo_sign\\]";
	static final String REPLACE_STR_KEY_MEAS = "\\[vdo_measure\\]";

	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	static String devId = "noinit";

	static boolean initialized = false;

	/**
	 * Uses the "kTempLinearAds" property as a flag. When it is absent the method returns false
	 * and, unless onlyCheck, sets it to "true" so later calls return true. When present it returns
	 * true and, unless onlyCheck, sends the apl tracker with lctype "na", which
	 * updateAndSendTracker routes to "bannertracker".
	 */
	static boolean checkIfAdIsPlaying(boolean onlyCheck) {
		if (PropertyList.getConfiguration("kTempLinearAds") == null) {
			if (!onlyCheck) {
				PropertyList.setPropertyValueForKey("kTempLinearAds", "true");
			}
			return false;
		}
		if (!onlyCheck) {
			updateAndSendTracker("na", Elmelia.TrackerType.apl);
		}
		return true;
	}

	/**
	 * Matching ignores case: "preappvideo" and "vdobanner" share 44289, "inappvideo" gives 44290,
	 * anything else gives -1.
	 */
	static int convertAdTypeStringToID(String value) {
		if (value.equalsIgnoreCase("preappvideo")
				|| value.equalsIgnoreCase("vdobanner")) {
			return 44289;
		}
		if (value.equalsIgnoreCase("inappvideo")) {
			return 44290;
		}
		return -1;
	}

	/**
	 * Masking with 0xFF maps negative bytes into 0..255, and values below 16 get a leading zero so
	 * each byte yields exactly two lowercase hex digits: 0x0A becomes "0a", -1 becomes "ff".
	 */
	static String convertDigest(byte[] arrayOfByte) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < arrayOfByte.length; i++) {
			if ((0xFF & arrayOfByte[i]) < 16)
				buf.append("0");
			buf.append(Integer.toHexString(0xFF & arrayOfByte[i]));
		}
		return buf.toString();
	}

	/**
	 * The output has one entry per input element, each produced by that element's toString.
	 */
	static String[] convertObjectToString(Object[] excludeHostObject) {
		String[] excludeHosts = new String[excludeHostObject.length];
		for (int i = 0; i < excludeHostObject.length; i++) {
			excludeHosts[i] = excludeHostObject[i].toString();
		}
		return excludeHosts;
	}

	/**
	 * Builds the token map for the playlist URL. Wifi is preferred over mobile when both are
	 * available; if the lookup throws (for example without network-state permission, or when
	 * getNetworkInfo returns null), the type stays "unknown".
	 */
	static Map<String, String> createInitReplaceMap(String ak, Context context) {

		Map<String, String> replaceMap = new HashMap<String, String>();

		String networkType = "unknown";

		try {

			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Mobile Check
			NetworkInfo netInfoMobile = conMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// wifi Check
			NetworkInfo netInfoWifi = conMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (netInfoWifi.isAvailable()) {
				networkType = "wifi";
			} else if (netInfoMobile.isAvailable()) {
				networkType = "carrier";
			} else {
				networkType = "unknown";
			}

		} catch (Exception e) {

			Elmelia.VLog.d("ELMELIA", "No permission to access network state");
		}

		Elmelia.VLog.d("ELMELIA", Build.VERSION.RELEASE);

		Elmelia.VLog.d("ELMELIA", "network type = " + networkType);
		Elmelia.VLog.d("ELMELIA", "StartTime = " + VDO.getStartTimeSec(context));
		// Seconds since VDO's recorded start time: with start 1000 and a current time of 1060000
		// ms, durationSec is 1060 - 1000 = 60.
		long durationSec = System.currentTimeMillis() / 1000
				- VDO.getStartTimeSec(context);
		Elmelia.VLog.d("ELMELIA", "Duration " + durationSec);
		replaceMap.put(REPLACE_STR_KEY_VER, PLAYLIST_VER);
		// The model is URL-encoded with an "A_" prefix; if encoding throws, the key is simply not
		// added and the [vdo_dt] token stays in the template.
		try {
			replaceMap.put(REPLACE_STR_KEY_DEVTYPE,
					URLEncoder.encode("A_" + Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		replaceMap.put(REPLACE_STR_KEY_DEVID, devId);
		replaceMap.put(REPLACE_STR_KEY_NT, networkType);
		replaceMap.put(REPLACE_STR_KEY_ST,
				VDO.getStartTimeSec(context) + "");
		replaceMap.put(REPLACE_STR_KEY_DUR, durationSec + "");
		replaceMap.put(REPLACE_STR_KEY_OS, Build.VERSION.RELEASE);
		replaceMap.put(REPLACE_STR_KEY_AK, ak);
		return replaceMap;
	}

	/**
	 * The status bar height returned is the top edge of the decor view's visible display frame.
	 */
	static int findStatusBarHeight(Activity activity) {

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);

		Rect rect = new Rect();
		Window win = activity.getWindow();

		win.getDecorView().getWindowVisibleDisplayFrame(rect);

		int statusBarHeight = rect.top;

		win.findViewById(Window.ID_ANDROID_CONTENT).getTop();

		return statusBarHeight;
	}

	/**
	 * Order matters: getURL has to fill VDOADS_API_URI before replaceVars uses it, and signing
	 * comes last because it hashes the query after substitution while the [vdo_sign] token is
	 * still present.
	 */
	static String getPlaylistUrl(String ak, Context context) {

		String url = null;

		getURL();

		Map<String, String> replaceMap = createInitReplaceMap(ak, context);

		url = replaceVars(VDOADS_API_URI, replaceMap);

		url = signUrl(url);

		return url;
	}

	/**
	 * Rebuilds both URIs on every call from the "elmelia.server" system property, or from the
	 * built-in default server when that property is unset.
	 */
	public static void getURL() {
		String server = System.getProperty("elmelia.server", "http://ads.example");
		VDOADS_API_URI = new String(server
				+ "/adserver/appResolver.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]");

		AD_FETCH_URI = new String(server
				+ "/adserver/html5/adFetch/?output=xhtml");
	}

	/**
	 * Synchronized and guarded by initialized, so the ANDROID_ID lookup happens once; a null ID
	 * becomes "NO_ID_FROM_ANDROID", and the result is also copied to Elmelia.devId.
	 */
	synchronized static void initialize(Context context) {
		if (!initialized) {
			devId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (devId == null) {
				devId = "NO_ID_FROM_ANDROID";
			}
			Elmelia.devId = devId;
			initialized = true;
		}
	}

	/**
	 * A given ad object's own type overrides value; with no object, the passed value is paired
	 * with VDO.currentAdObject. For 44290 (in-app) and 44289 (pre-app), a close first reports
	 * dismissal and clears currentAdObject, then played or not-displayed is reported. For 44291
	 * only a close does anything: it ends the tap on currentBannerView and clears it.
	 */
	static void invokeCallback(VDOAdObject adobj, int value,
			boolean isAdDisplayed, boolean isClose) {
		if (adobj != null) {
			value = adobj.returnAdtypeForObject();
		} else {
			adobj = VDO.currentAdObject;
		}
		if (value == 44290) {
			if (isClose) {
				VDO.interstitialDidDismiss(adobj);
				VDO.currentAdObject = null;
			}

			if (!isAdDisplayed) {
				VDO.noInApp(adobj);
			} else {
				VDO.playedInApp(adobj);
			}
		} else if (value == 44289) {
			if (isClose) {
				VDO.interstitialDidDismiss(adobj);
				VDO.currentAdObject = null;
			}
			if (!isAdDisplayed) {
				VDO.noPreApp(adobj);
			} else {
				VDO.playedPreApp(adobj);
			}

		} else if (value == 44291 && isClose) {
			VDO.bannerTapEnded(VDO.currentBannerView);
			VDO.currentBannerView = null;
		}
	}

	/**
	 * Replaces every occurrence of each key, in map iteration order; tokens with no key stay as
	 * they are. Example: "ver=[vdo_ver]" with the version entry becomes "ver=2_8_A".
	 */
	static String replaceVars(String params, Map<String, String> replaceTokens) {
		String result = params;
		for (String key : replaceTokens.keySet()) {
			String value = replaceTokens.get(key);
			result = result.replaceAll(key, value);
		}
		Elmelia.VLog.x("Elmelia", params + " converted to " + result);
		return result;
	}

	static String returnAdTitle() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			String s = (String) chMap.get("vdoTitle");
			if (s != null) {
				return s;
			}
		}
		return VDO_AD_TITLE;
	}

	/**
	 * Like the other chsettings readers, falls back to the default (0.65) when the map or key is
	 * missing, the value is empty, not a String (the ClassCastException is caught), or not a
	 * number.
	 */
	static double returnAlpha() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			try {
				String s = (String) chMap.get("alpha");
				if ((s != null) && (s.length() != 0)) {
					double d = Double.parseDouble(s);
					return d;
				}
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia",
						"Exception while parsing Double in returnAlpha");
			}
		}
		return VDO_BG_ALPHA;
	}

	static int returnAnimationID() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			try {
				String integer = (String) chMap.get("vdoAnim");
				if ((integer != null) && (integer.length() != 0)) {
					int val = Integer.parseInt(integer);
					return val;
				}
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia",
						"Exception while parsing Integer in returnAnimationID");
			}
		}
		return VDO_ANIM;
	}

	static int returnBtnLoc() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			try {
				String s = (String) chMap.get("vdoskLoc");
				if ((s != null) && (s.length() != 0)) {
					int btnLoc = Integer.parseInt(s);
					return btnLoc;
				}
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia",
						"Exception while parsing Integer in returnBtnLoc");
			}
		}
		return VDO_SK_BTN_LOC;
	}

	/**
	 * Returns null when chsettings or the key is absent, otherwise the listed items as strings;
	 * the next three readers do the same for their own keys.
	 */
	static String[] returnCacheExcludeHost() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			ArrayList<String> nonHostMap = (ArrayList<String>) chMap
					.get("cache_exclude_host_substring");
			String string[] = nonHostMap == null ? null : convertObjectToString(nonHostMap.toArray());
			return string;
		}
		return null;
	}

	static String[] returnCacheExcludeNonHost() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			ArrayList<String> nonHostMap = (ArrayList<String>) chMap
					.get("cache_exclude_nonhost_substring");
			String string[] = nonHostMap == null ? null : convertObjectToString(nonHostMap.toArray());
			return string;
		}
		return null;
	}

	static String[] returnCacheIncludeHost() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			ArrayList<String> nonHostMap = (ArrayList<String>) chMap
					.get("cache_include_host_substring");
			String string[] = nonHostMap == null ? null : convertObjectToString(nonHostMap.toArray());
			return string;
		}
		return null;
	}

	static String[] returnCacheIncludeNonHost() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			ArrayList<String> nonHostMap = (ArrayList<String>) chMap
					.get("cache_include_nonhost_substring");
			String string[] = nonHostMap == null ? null : convertObjectToString(nonHostMap.toArray());
			return string;
		}
		return null;
	}

	/**
	 * Boolean.parseBoolean does not throw: any non-empty text other than "true" (ignoring case)
	 * gives false.
	 */
	static Boolean returnIsTakeOver() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			try {
				String s = (String) chMap.get("transTO");
				if ((s != null) && (s.length() != 0)) {
					Boolean value = Boolean.parseBoolean(s);
					return value;
				}
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia", "Exception while parsing booelan in returnIsTakeOver");
			}
		}
		return VDO_AD_TRANS_TAKEOVER;
	}

	/**
	 * Unlike the other readers this one accepts any value type through toString, so the number 5
	 * and the text "5" both give 5.0; only NumberFormatException is caught.
	 */
	static double returnMinAdFetchTO() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			Object val = chMap.get("vdoAdTO");
			String s = null;
			if (val != null) {
				s = new String(val.toString());
			}
			if ((s != null) && (s.length() != 0)) {
				try {
					Double d = Double.parseDouble(s);
					return d;
				} catch (NumberFormatException e) {
					Elmelia.VLog.i("Elmelia", "Exception while parsing Double in returnMinAdFetchTO");
				}
			}
		}
		return VDO_MINIMUM_AD_TIMEOUT;
	}

	/**
	 * Clamps the configured seconds to 2..20: "1" or "-3" give 2, "30" gives 20, "8" gives 8. A
	 * value of 0, a missing key or unparseable text falls back to the default of 5.
	 */
	static int returnPreAppTimeOut() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			try {
				String curent_str = (String) chMap.get("preapptimeout");
				if (curent_str != null) {
					Integer seconds = Integer.parseInt(curent_str);
					if (seconds != 0) {
						if (seconds < 2) {
							return 2;
						} else if (seconds > 20) {
							return 20;
						} else {
							return seconds;
						}
					}
				}
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia", "Exception while parsing Integer in returnPreAppTimeOut");
			}
		}
		return VDO_PREAPP_TIMEOUT;
	}

	static int returnSkBarLoc() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		if (chMap != null) {
			try {
				String s = (String) chMap.get("vdoBarLoc");
				if ((s != null) && (s.length() != 0)) {
					int skBarLoc = Integer.parseInt(s);
					return skBarLoc;
				}
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia",
						"Exception while parsing Integer in returnSkBarLoc");
			}
		}
		return VDO_SK_BAR_LOC;
	}

	/**
	 * "skipas" must be stored as an Integer. A negative value returns 2; a missing key fails on
	 * unboxing and a non-Integer fails on the cast, and both exceptions are caught, also giving 2.
	 */
	static int showCloseButtonAfter() {
		HashMap<String, Object> chMap = PropertyList
				.getHashConfiguration("chsettings");
		Integer skipAfter = 0;
		if (chMap != null) {
			try {
				skipAfter = (Integer) chMap.get("skipas");
				if (skipAfter < 0) {
					return VDO_SKIP_AFTER;
				}
				return skipAfter;
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia",
						"Exception while parsing Integer in showCloseButtonAfter");
			}
		}
		return VDO_SKIP_AFTER;
	}

	/**
	 * For "x?a=1&t=[vdo_sign]", firstParamLoc is 2 and lastParamLoc is 5, so "a=1" plus a fixed
	 * suffix is hashed. The first [vdo_sign] token is then replaced by the hex MD5; when the range
	 * check fails or hashing throws, md5str stays empty and the token is replaced with nothing.
	 */
	static String signUrl(String url) {
		String md5str = "";
		int firstParamLoc = (url.indexOf('?')) + 1;
		int lastParamLoc = url.indexOf("&t=");
		if (firstParamLoc >= 0 && firstParamLoc < url.length()
				&& lastParamLoc > firstParamLoc && lastParamLoc < url.length()) {
			String substr = url.substring(firstParamLoc, lastParamLoc);

			substr = substr + "test string to check logging";

			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] md5bytes = md.digest(substr.getBytes());
				md5str = convertDigest(md5bytes);
				Elmelia.VLog.x("Elmelia:signTrk", "substr:" + substr + ". md5:" + md5str
						+ ". str:" + url);
			} catch (Exception e) {
				Elmelia.VLog.i("Elmelia", "Exception while creating digest");
			}

		}
		return url.replaceFirst(REPLACE_STR_KEY_SIGN, md5str);
	}

	/**
	 * Any lctype other than the two video types selects "bannertracker". The URL stored for the
	 * given tracker type has its tokens filled from Elmelia's final replace map and is signed,
	 * then requested through FollowUrlTask; nothing is sent when the tracker config or that entry
	 * is missing.
	 */
	static void updateAndSendTracker(String lctype, Elmelia.TrackerType details) {
		String trackerType;
		if (lctype.equalsIgnoreCase("preappvideo")) {
			trackerType = "preapptracker";
		} else if (lctype.equalsIgnoreCase("inappvideo")) {
			trackerType = "inapptracker";
		} else {
			trackerType = "bannertracker";
		}
		Elmelia.VLog.d(VDOCommons.class, "Sending tracker for adtype :" + trackerType);
		EnumMap<Elmelia.TrackerType, String> trackerObj = (EnumMap<Elmelia.TrackerType, String>) PropertyList
				.getConfigurationObject(trackerType);
		if (trackerObj != null) {
			String str = trackerObj.get(details);
			if (str != null) {
				str = Elmelia.replaceVars(str,
						Elmelia.createFinalReplaceMap(-1));
				Elmelia.VLog.d(VDOCommons.class, "Calling tracker :" + str);
				str = Elmelia.signUrl(str);
				new FollowUrlTask().execute(new String[] { str });
			}
		}
	}

}
