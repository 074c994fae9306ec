/*
 * Parses an XML property list into nested maps and lists held in one static map and serves typed
 * lookups from it, including dotted paths into nested dicts. parse walks pull-parser events with a
 * current dict and a stack of parent dicts; on a closing plist tag it stores the result and sets
 * VDO.boLoaded, otherwise it clears the map and the flag. The setters add single entries, creating
 * the map when absent.
 */
package com.elmelia.client.android;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class PropertyList
{
	static HashMap<String,Object> mPlistHashMap ;

	/**
	 * The first call copies the parsed root as the whole map; later calls keep existing entries
	 * and put the new root under the key "dict" rather than merging it.
	 */
	static synchronized void createPropertyList(HashMap<String,Object>  plistHashMap) {
		if(mPlistHashMap != null)
			mPlistHashMap.put("dict", plistHashMap);
		else
			mPlistHashMap = new HashMap<String, Object>(plistHashMap);
	}

	static synchronized String[] getArrayConfiguration(String key){
		ArrayList<?> array = (ArrayList<?>)getConfigurationObject(key);
		// A missing key gives null; a value that is not a list throws ClassCastException.
		return array == null ? null : VDOCommons.convertObjectToString(array.toArray());
	}

	static synchronized String getConfiguration(String key) {
		return (String)getConfigurationObject(key);
	}

	static synchronized Integer getConfigurationInteger(String key){
		return (Integer)getConfigurationObject(key);
	}

	static synchronized Integer getConfigurationIntegerWithDefault(String key, Integer defaultValue){
		Integer object = getConfigurationInteger(key);
		if(object == null)
			return defaultValue;
		return object;
	}

	/**
	 * "a.b" returns b from dict a, which may itself be a dict. A missing part returns null at once;
	 * the whole key is looked up at the top level only when the key has no dot.
	 */
	static Object getConfigurationObject(String key) {	
		String[] nodes = key.split("\\.");
		if (nodes.length>1 && mPlistHashMap != null)
		{
			HashMap<String,Object> dict = mPlistHashMap; 

			// Example: for "a.b.c" with a a dict and b holding a string, the string is returned
			// and c is ignored; if b is a dict and c is missing, null is returned.
			for (int i = 0; i < nodes.length; i ++) {
				String nodeName = nodes[i];
				Object obj = dict.get(nodeName);
				if (obj instanceof HashMap<?,?>){
					dict = (HashMap<String,Object>) obj;
				}
				else{
					return obj;
				}
			}
			return dict;
		}
		// Fall back to looking up the whole key in the top-level map
		if(mPlistHashMap != null)
			return mPlistHashMap.get(key);	
		return null;
	}

	static synchronized String getConfigurationWithDefault(String key, String defaultValue){
		String object = getConfiguration(key);
		if (object == null)
			return defaultValue;
		return object;
	}

	static synchronized HashMap<String,Object> getHashConfiguration(String key) {
		Object object = getConfigurationObject(key);
		if (object instanceof HashMap<?,?>)
			return (HashMap<String,Object>)object;
		return null;
	}


	public static void initialize(InputStream in) {
		if(in != null)
			parse(in);
	}


	static void parse(InputStream in)
	{
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, null);
			// Values count as array items only one level below the array tag, so a string inside a
			// dict within an array goes into that dict.
			int arrayDepth = 0;
			int eventType = parser.getEventType();
			boolean docEnd = false;
			boolean inArray = false;
			String key = null;
			Stack<HashMap<String,Object>> parentDicts = new Stack<HashMap<String,Object>>();
			HashMap<String,Object> node = null;
			ArrayList<Object> array = null;
			HashMap<String,Object> rootDict = new HashMap<String,Object>(); 


			while (eventType != XmlPullParser.END_DOCUMENT && !docEnd) {
				switch (eventType) {				
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("dict")) {
						// key is null only before the first key tag, so the first dict becomes the
						// root and later dicts are nested.
						if (key == null) {
							// This means we are in the root dict
							rootDict.clear();
							node = rootDict;
						}
						else {
							HashMap<String,Object> h = new HashMap<String,Object>();
							if (inArray) {
								// Dict inside an array
								array.add(h);
							}
							else {
								node.put(key, h);
							}
							// Pushing the enclosing dict lets the matching end tag restore it.
							parentDicts.push(node);
							node = h;
						}
					}
					else if (tag.equalsIgnoreCase("key")) {
						// The key stays set until the next key tag, naming whatever value, dict or
						// array follows.
						key = parser.nextText();
						if (key.equalsIgnoreCase("error")) {
							docEnd = false;
						}
					}
					else if (tag.equalsIgnoreCase("integer")) {
						if ((inArray == true) && (parser.getDepth() == (arrayDepth + 1))) {
							// Text that is not a decimal int throws NumberFormatException, caught
							// below, so the whole parse stops there.
							array.add(new Integer(parser.nextText()));
						} else {
							node.put(key, new Integer(parser.nextText()));
						}
					}
					else if (tag.equalsIgnoreCase("string")) {
						if ((inArray == true) && (parser.getDepth() == (arrayDepth + 1))) {
							array.add(parser.nextText());
						} else {
							node.put(key, parser.nextText());
						}
					}
					else if (tag.equalsIgnoreCase("array")) {
						// One array is tracked at a time: an inner array replaces it, and the
						// first array end tag turns array mode off.
						inArray = true;
						array = new ArrayList<Object>();
						node.put(key, array);
						arrayDepth = parser.getDepth();
					}
					break;

				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.equalsIgnoreCase("dict")) {
						if (parentDicts.empty() == false) {
							node = parentDicts.pop();
						}
					}
					else if (tag.equalsIgnoreCase("array")) {
						inArray = false;
						array = null;
					}
					else if (tag.equalsIgnoreCase("plist")) {
						// Only a closing plist tag marks success; input that ends without it
						// reaches the else branch below.
						docEnd = true;
					}
					break;
				}
				eventType = parser.next();
			}				

			// Example: a complete plist with a root dict is stored; input cut off before its
			// closing plist tag clears the map and sets boLoaded false.
			if (docEnd) { 
				PropertyList.createPropertyList(rootDict);	
				VDO.boLoaded.getAndSet(true);
			} else {
				rootDict.clear();
				mPlistHashMap = null;
				VDO.boLoaded.getAndSet(false);
			}
		} catch (Exception e)
		{
			// On an exception the map and boLoaded keep whatever they held before this parse.
			e.printStackTrace();
		}				
	}

	static synchronized void setPropertyValueForKey(String key, Object value){
		if(mPlistHashMap == null)
			mPlistHashMap = new HashMap<String, Object>();
		mPlistHashMap.put(key, value);
	}

	/**
	 * A String argument resolves to this overload, which stores the value the same way as the
	 * Object one.
	 */
	static synchronized void setPropertyValueForKey(String key, String value){
		if(mPlistHashMap == null)
			mPlistHashMap = new HashMap<String, Object>();
		mPlistHashMap.put(key, value);
	}
}
