/*
 * Shared static support for the ad client: leveled logging through VLog, placeholder maps that
 * fill request URL templates, MD5 signing of the playlist URL, and file helpers confined to one
 * subdirectory of the app cache dir. A playlist URL is built in three steps: createInitReplaceMap,
 * then replaceVars over the template, then signUrl, which fills the signature placeholder last. Ad
 * files are opened, written, renamed and deleted in that same subdirectory, and
 * checkAdFileValidity deletes any file whose MD5 does not match the expected checksum. The static
 * fields, including VLog.level, devId and the AtomicInteger settings, are shared by every caller
 * in the process.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages all the static variable and functions needed by the other
 * classes.
 * <p>
 * It has an enumeration for all the different types of Ad types
 */
final class Elmelia {

	private static final String LOG = "VDO";

	/**
	 * Messages whose level is below level are dropped; with the default ERROR, a w() call (WARN)
	 * is filtered out and only e() reaches the system log.
	 */
	static class VLog {
		static int level = Log.ERROR;

		static void d(Object idLog, String msg) {
			log(Log.DEBUG, idLog, msg);
		}

		static void e(Object idLog, String msg) {
			log(Log.ERROR, idLog, msg);
		}

		static void i(Object idLog, String msg) {
			log(Log.INFO, idLog, msg);
		}

		/**
		 * The tag is fixed, and the message is prefixed with getName(idLog), so a String id is
		 * printed as given and an object id as its simple class name.
		 */
		private static void log(int logLevel, Object idLog, String msg) {
			if (logLevel >= level) {
				android.util.Log.println(logLevel, LOG, getName(idLog) + ":"
						+ msg);
			}
		}

		static void v(Object idLog, String msg) {
			log(Log.VERBOSE, idLog, msg);
		}

		static void w(Object idLog, String msg) {
			log(Log.WARN, idLog, msg);
		}

		public static void x(Object idLog, String msg) {
		}

	}

	/**
	 * Each constant's toString text is what createInitReplaceMap puts into the ad-type
	 * placeholder.
	 */
	public enum AdType {
		preapp {
			public String toString() {
				return "preapp";
			}
		},
		inapp {
			public String toString() {
				return "inapp";
			}
		},
		banner {
			public String toString() {
				return "banner";
			}
		},
		na {
			public String toString() {
				return "na";
			}
		}
	};

	/**
	 * The constant name, such as "ato", is written into the measure placeholder by
	 * updateReplaceMap.
	 */
	static enum TrackerType {
		cui, ato, apl
	};

	static String CHSETTINGS_SKIPAS = "skipas";
	static String CHSETTINGS_CHID = "channelid";
	static String CHSETTINGS_MAXCACHED_DICT = "maxcached";

	
	
	/**
	 * These keys are regular expressions with the brackets escaped, because replaceVars and
	 * signUrl pass them to replaceAll and replaceFirst; each one matches a literal placeholder
	 * such as [vdo_ver] in a template.
	 */
	static final String REPLACE_STR_KEY_VER = "\\[vdo_ver\\]";
	static final String REPLACE_STR_KEY_DEVID = "\\[vdo_di\\]";
	static final String REPLACE_STR_KEY_AK = "\\[vdo_ak\\]";
	static final String REPLACE_STR_KEY_ST = "\\[vdo_st\\]";
	static final String REPLACE_STR_KEY_DUR = "\\[vdo_du\\]";
	static final String REPLACE_STR_KEY_NT = "\\[vdo_nt\\]";
	static final String REPLACE_STR_KEY_CID = "\\[vdo_ci\\]";
	static final String REPLACE_STR_KEY_ADID = "\\[vdo_ai\\]";
	static final String REPLACE_STR_KEY_ADTYPE = "\\[vdo_at\\]";
	static final String REPLACE_STR_KEY_DEVTYPE = "\\[vdo_dt\\]";
	static final String REPLACE_STR_KEY_CHID = "\\[vdo_chi\\]";
	static final String REPLACE_STR_KEY_OS = "\\[vdo_os\\]";
	static final String REPLACE_STR_KEY_MEAS = "\\[vdo_measure\\]";
	static final String REPLACE_STR_KEY_TS = "\\[vdo_ts\\]";
	static final String REPLACE_STR_KEY_SIGN = "\\[vdo_sign\\]";
	static final String STR_BUTTON_SKIP_AFTER = "Skip";
	static final String STR_BUTTON_LEARN_MORE = "Learn more";
	static final String STR_BUTTON_SKIP_BEFORE_INAPP = "";
	static final String STR_BUTTON_SKIP_BEFORE_PREAPP = "Loading app ...";
	static final String STR_BUTTON_ELMELIA = "Ads by ExampleAds";

	static final String PARTIAL_FILE_NAME = "vdo_298379dks_partial";

	/**
	 * 7 days, which is 604800 seconds; the byte limit below is 5 MiB, which is 5242880 bytes.
	 */
	static final long PRECACHE_TIME_LIMIT_SEC = 7L * 86400;
	static final long AD_LENGTH_MAX_BYTES = 1024 * 1024 * 5;
	static final long AD_MAX_CACHED = 3;
	static final long AD_FETCH_COOLDOWN_PERIOD_SEC = 10L * 60; // Seconds
	static final long MAX_LOADING_MSEC = 2000;
	/**
	 * 31 days, which is 2678400 seconds.
	 */
	static final long PLIST_VALID_DUR_SEC_MAX = 31 * 24 * 3600; // Sec
	static final int PLIST_VALID_DUR_SEC_DEFAULT = 10 * 60; // Sec
	static final long PLIST_FETCH_PERIOD_MINIMUM_SEC = 1 * 60; // Sec

	static final String PLAYLIST_VER = "2_8_A";
	/**
	 * signUrl hashes the text between '?' and "&t=", so the t parameter must stay last and keep
	 * that exact prefix for the signature to cover every other parameter.
	 */
	static final String PLAYLIST_URL = "http://serve.exampleads.example/adserver/iphone.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]";
	static final int ONLINE_AD_WAIT_PERIOD_SEC = 0;
	static final int BANNER_AD_DURATION = 30; // Seconds
	/**
	 * AtomicInteger lets these settings be read and changed from different threads without
	 * locking; the values here are only the starting defaults.
	 */
	static AtomicInteger skipSecs = new AtomicInteger(5);
	static AtomicInteger chId = new AtomicInteger(-1);
	static AtomicInteger adDuration = new AtomicInteger(BANNER_AD_DURATION);

	static boolean initialized = false;

	static String devId = "noinit";

	static String VDO_DIR_NAME = "vdo_239vhqeqf";
	static String AD_FILE_PREFIX = "vdo_239vhqeqf_";

	static void beginSession(Context context, String appKey) {
	}

	/**
	 * The file is fed to MD5 in 8 KB chunks, and the hex result is compared with checksum. A
	 * missing file, a read error or a mismatch all give false, and in each of those cases the file
	 * is deleted before returning.
	 */
	static boolean checkAdFileValidity(Context context, String adFilePath,
			String checksum) {
		boolean validFile = false;
		FileInputStream adFileStream = null;
		try {
			// An existing file is accepted only if its MD5 matches the checksum.
			adFileStream = getFileInputStream(context, adFilePath);
			long bytes = 0;
			if (adFileStream != null) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[8192];
				int read;
				while ((read = adFileStream.read(buffer)) != -1) {
					md.update(buffer, 0, read);
					bytes += read;
				}
				validFile = isCheckValid(md.digest(), checksum);
			}
			VLog.d("checkAdFileValidity", "fileValid=" + validFile
					+ ". bytes = " + bytes);
		} catch (Exception e) {
			VLog.i("checkAdFileValidity", "Exception while checking file "
					+ adFilePath + ": " + e);
		} finally {
			// Closing in finally releases the stream even when hashing throws partway through.
			if (adFileStream != null) {
				try {
					adFileStream.close();
				} catch (IOException e) {
				}
			}
		}
		if (!validFile) {
			deleteFile(context, adFilePath);
		}
		return validFile;
	}

	/**
	 * Each byte is masked with 0xFF to stop sign extension and padded to two lowercase hex digits.
	 * For example, byte -1 gives "ff" and byte 10 gives "0a", so a 16-byte MD5 becomes 32
	 * characters.
	 */
	static String convertDigest(byte[] digest) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			if ((digest[i] & 0xFF) < 16)
				str.append("0");
			str.append(Integer.toHexString(digest[i] & 0xFF));
		}
		return str.toString();
	}

	/**
	 * A negative duration becomes "na"; for example, 15 gives "15" and -1 gives "na". The
	 * timestamp is whole seconds since the epoch.
	 */
	static Map<String, String> createFinalReplaceMap(int duration) {
		String durStr;
		if (duration >= 0) {
			durStr = new Integer(duration).toString();
		} else {
			durStr = "na";
		}
		Map<String, String> finalReplaceMap = new HashMap<String, String>();
		finalReplaceMap.put(REPLACE_STR_KEY_DUR, durStr);
		finalReplaceMap.put(REPLACE_STR_KEY_TS, new Long(System
				.currentTimeMillis() / 1000).toString());
		return finalReplaceMap;
	}

	/**
	 * Builds the entries that need no Context. The device type is "A_" plus the model, URL-encoded
	 * so that spaces and reserved characters are escaped in the query. If encoding throws, that
	 * entry is absent and replaceVars leaves its placeholder untouched.
	 */
	static Map<String, String> createInitReplaceMap(String cId, String adId,
			AdType adType, String appKey) {
		Map<String, String> initReplaceMap = new HashMap<String, String>();
		initReplaceMap.put(REPLACE_STR_KEY_VER, PLAYLIST_VER);
		initReplaceMap.put(REPLACE_STR_KEY_AK, appKey);
		initReplaceMap.put(REPLACE_STR_KEY_CID, cId);
		initReplaceMap.put(REPLACE_STR_KEY_ADID, adId);
		try {
			initReplaceMap.put(REPLACE_STR_KEY_DEVTYPE, URLEncoder.encode(
					"A_" + android.os.Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		initReplaceMap.put(REPLACE_STR_KEY_DEVID, Elmelia.devId);
		initReplaceMap.put(REPLACE_STR_KEY_ADTYPE, adType.toString());

		return initReplaceMap;
	}

	/**
	 * Adds network type, start time, elapsed duration and OS release to the base map. Wi-Fi is
	 * reported when available, otherwise mobile, otherwise "unknown". Any exception, such as a
	 * missing network-state permission, leaves "unknown".
	 */
	static Map<String, String> createInitReplaceMap(String cId, String adId,
			AdType adType, String appKey, Context aContext) {
		// The cast holds because the base overload always builds a HashMap.
		HashMap<String, String> initReplaceMap = (HashMap<String, String>) createInitReplaceMap(
				cId, adId, adType, appKey);
		String networkType = "unknown";
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) aContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifi.isAvailable()) {
				networkType = "wifi";
			} else if (mobile.isAvailable()) {
				networkType = "carrier";
			} else {
				networkType = "unknown";
			}
		} catch (Exception e) {
			VLog.d("ELMELIA", "No permission to access network state");
		}
		VLog.d("ELMELIA", android.os.Build.VERSION.RELEASE);
		VLog.d("ELMELIA", "network type = " + networkType);

		VLog.d("ELMELIA", "StartTime = " + VDO.getStartTimeSec(aContext));

		VLog.d("ELMELIA", "Duration "
				+ ((System.currentTimeMillis() / 1000) - VDO
						.getStartTimeSec(aContext)));

		initReplaceMap.put(REPLACE_STR_KEY_NT, networkType);
		initReplaceMap
				.put(REPLACE_STR_KEY_ST, VDO.getStartTimeSec(aContext) + "");
		// Elapsed seconds since VDO's start time; for example, a start of 1000 and a current time
		// of 1600 give "600".
		initReplaceMap.put(REPLACE_STR_KEY_DUR,
				((System.currentTimeMillis() / 1000) - VDO
						.getStartTimeSec(aContext))
						+ "");

		initReplaceMap.put(REPLACE_STR_KEY_OS, android.os.Build.VERSION.RELEASE);
		return initReplaceMap;
	}

	/**
	 * Both the return value of delete and any exception are ignored, so deleting a missing file
	 * does nothing.
	 */
	static void deleteFile(Context context, String fileName) {
		try {
			File imgFolder = new File(context.getCacheDir(), VDO_DIR_NAME);
			File adFile = new File(imgFolder, fileName);
			adFile.delete();
		} catch (Exception e) {
		}
	}

	static void endSession(Context context, String appKey) {
	}

	static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), VDO_DIR_NAME);
	}

	/**
	 * Returns the full printed stack trace as text.
	 */
	static String getExceptionStack(Exception e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		printWriter.close();
		String stackTrace = stringWriter.toString();
		return stackTrace;
	}

	/**
	 * Returns a FileInputStream for the file within our cache directory, or
	 * null if it cannot be opened.
	 */
	static FileInputStream getFileInputStream(Context context, String fileName)
			throws FileNotFoundException {
		File cacheDir = new File(context.getCacheDir(), VDO_DIR_NAME);
		File adFile = new File(cacheDir, fileName);
		FileInputStream adFileStream = null;
		// Any failure to open returns null instead of throwing, despite the throws clause, so
		// callers must check for null as checkAdFileValidity does.
		try {
			adFileStream = new FileInputStream(adFile);
		} catch (Exception e) {
		}
		return adFileStream;
	}

	/**
	 * Returns a FileOutputStream for the file within our cache directory,
	 * creating the directory if needed.
	 */
	static FileOutputStream getFileOutputStream(Context context, String fileName)
			throws FileNotFoundException {
		File cacheDir = new File(context.getCacheDir(), VDO_DIR_NAME);
		try {
			// mkdir returns false when the directory already exists, which is harmless here. If
			// the directory cannot be created, the FileOutputStream constructor below throws
			// FileNotFoundException.
			cacheDir.mkdir();
		} catch (Exception e) {
			VLog.w("",
					"Exception while creating Elmelia cache dir: "
							+ cacheDir);
		}
		// create the output file.
		File adFile = new File(cacheDir, fileName);
		// Opening the stream truncates any existing file of that name.
		FileOutputStream fos = new FileOutputStream(adFile);
		return fos;
	}

	/**
	 * Obtains the unqualified name of either the class object's class, or in
	 * case it is a string, returns the same string.
	 */
	static String getName(Object o) {
		// For an instance of com.x.Foo this returns "Foo"; a nested class keeps its "Outer$Inner"
		// form.
		if (o == null)
			return "";
		if (o instanceof String)
			return (String) o;
		String className = o.getClass().getName();
		int lastDotIndex = className.lastIndexOf('.');
		int trimBy = lastDotIndex + 1;
		if (trimBy > 0) {
			return className.substring(trimBy);
		}
		return className;
	}

	static String getPlaylistUrl(String appKey) {
		// The cid and adid arguments are fixed placeholder strings. This overload fills only the
		// base keys, while the Context overload below also supplies network type, start time,
		// duration and OS.
		Map<String,String> replaceMap = createInitReplaceMap("cid", "adid", AdType.preapp, appKey);
		// Substitution runs before signing so that the hash covers the real parameter values.
		String playListUrl = signUrl(replaceVars(PLAYLIST_URL, replaceMap));
		return playListUrl;
	}
	
	static String getPlaylistUrl(String appKey, Context context) {
		Map<String,String> replaceMap = createInitReplaceMap("cid", "adid", AdType.preapp, appKey, context);
		String playListUrl = signUrl(replaceVars(PLAYLIST_URL, replaceMap));
		return playListUrl;
	}
	

	static boolean isCheckValid(byte[] digest, String checksum) {
		String dStr = convertDigest(digest);
		// The comparison ignores case, so an uppercase checksum still matches convertDigest's
		// lowercase output.
		boolean isMatch = dStr.equalsIgnoreCase(checksum);
		VLog.d("isCheckValid", "match = " + isMatch + "(" + dStr + ","
				+ checksum + ")");
		return isMatch;
	}

	static void moveFile(Context context, String currentFile, String newFile) {
		File currFile = new File(new File(context.getCacheDir(), VDO_DIR_NAME),
				currentFile);
		File newFileRef = new File(new File(context.getCacheDir(), VDO_DIR_NAME),
				newFile);
		// The result of renameTo is discarded, so callers cannot detect a failed rename.
		currFile.renameTo(newFileRef);
	}

	static String replaceVars(String string,
			Map<String, String> replaceVarsInStr) {
		String newString = string;
		// Every key is applied with replaceAll across the whole string, and HashMap iteration
		// order is unspecified, so a substituted value must not contain another placeholder.
		for (String k : replaceVarsInStr.keySet()) {
			String v = replaceVarsInStr.get(k);
			newString = newString.replaceAll(k, v);
		}
		VLog.x("Elmelia", string + " converted to " + newString);
		return newString;
	}

	/**
	 * For "a?x=1&y=2&t=[vdo_sign]", start is 2 and end is 9, so "x=1&y=2" plus the fixed suffix is
	 * hashed. If "&t=" is not after the start or hashing throws, md5Digest stays empty and the
	 * placeholder is replaced with nothing.
	 */
	static String signUrl(String ptMiscUrl) {
		String md5Digest = "";
		int paramSignSubStrStart = ptMiscUrl.indexOf('?') + 1;
		int paramSignSubStrEnd = ptMiscUrl.indexOf("&t=");

		if (paramSignSubStrStart >= 0 && paramSignSubStrStart < ptMiscUrl
				.length()) {
			if (paramSignSubStrEnd > paramSignSubStrStart
					&& paramSignSubStrEnd < ptMiscUrl.length()) {
				// The signature is the MD5 of the query parameters before "&t=" plus a fixed suffix.
				String paramSignSubStr = ptMiscUrl.substring(
						paramSignSubStrStart, paramSignSubStrEnd);
				paramSignSubStr += "test string to check logging";
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] messageDigest;

					// getBytes uses the platform default charset.
					messageDigest = md.digest(paramSignSubStr.getBytes());
					md5Digest = convertDigest(messageDigest);
					VLog.x("Elmelia:signTrk", "substr:" + paramSignSubStr
							+ ". md5:" + md5Digest + ". str:" + ptMiscUrl);
				} catch (Exception e) {
					VLog.i("Elmelia", "Exception while creating digest");
				}
			}
		}

		return ptMiscUrl.replaceFirst(REPLACE_STR_KEY_SIGN, md5Digest);
	}

	static void updateReplaceMap(Map<String, String> replaceMap,
			TrackerType measure) {
		// Mutates the caller's map in place, overwriting any earlier measure value.
		replaceMap.put(REPLACE_STR_KEY_MEAS, measure.toString());
	}
}
