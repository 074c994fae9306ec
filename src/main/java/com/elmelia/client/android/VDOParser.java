package com.elmelia.client.android;

import android.os.Bundle;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an XHTML ad: the whole document goes into the Bundle as "AdData", and each
 * meta tag as a string under its name. A document that can't be read, or has no
 * FormatType, is a failure.
 */
class VDOParser {

	interface AdParseEventListener {
		public void adParseStatus(boolean status, Bundle adData);
	}

	void initParser(InputStream in, AdParseEventListener listener) {
		Bundle adData = new Bundle();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			String document = out.toString("UTF-8");
			adData.putString("AdData", document);

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(document));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase("meta")) {
					String name = parser.getAttributeValue(null, "name");
					if (name != null) {
						adData.putString(name, parser.getAttributeValue(null, "content"));
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Elmelia.VLog.d(this, "Exception while parsing ad: " + e);
			listener.adParseStatus(false, null);
			return;
		}
		listener.adParseStatus(adData.getString("FormatType") != null, adData);
	}
}
