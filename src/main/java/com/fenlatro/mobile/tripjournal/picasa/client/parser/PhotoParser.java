/*
 * Collects the text of each entry's title element from an Atom feed stream, using one
 * namespace-aware pull parser made in the constructor.
 */
package com.fenlatro.mobile.tripjournal.picasa.client.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoParser {

	private final static String ENTRY = "entry";
	private final static String TITLE = "title";
	private static final String UTF8 = "utf8";

	private XmlPullParser xpp;

	public PhotoParser() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName returns the local name, so "entry" and "title" match without
		// a prefix.
		factory.setNamespaceAware(true);
		xpp = factory.newPullParser();
	}

	/**
	 * Walks events to END_DOCUMENT. A start tag named entry sets the entry flag, and a title start
	 * tag after it sets the title flag. The next text event is recorded and clears both flags, so
	 * each entry gives at most one name, and the feed's own title before the first entry is
	 * skipped. If no entry has a title, the list is empty.
	 */
	public ArrayList<String> getPhotoNames(InputStream inputStream)
			throws XmlPullParserException, IOException {
		ArrayList<String> photoNames = new ArrayList<String>();
		xpp.setInput(inputStream, UTF8);
		int eventType = xpp.getEventType();
		boolean entry = false;
		boolean title = false;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equals(ENTRY)) {
					entry = true;
				}
				if (entry) {
					if (xpp.getName().equals(TITLE)) {
						title = true;
					}
				}
			} else if (entry && title) {
				if (eventType == XmlPullParser.TEXT) {
					photoNames.add(xpp.getText());
					title = false;
					entry = false;
					System.out.println("Text " + xpp.getText());
				}
			}
			eventType = xpp.next();
		}
		return photoNames;

	}
}
