package com.fenlatro.mobile.tripjournal.common;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Escapes user text before it is put into HTML or JavaScript of the exported files.
 */
public class Escaper {

	/**
	 * Escapes the text for HTML.
	 */
	public static String escapeHTML(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}

	/**
	 * Escapes the text for a JavaScript string.
	 */
	public static String escapeJavaScript(String text) {
		return StringEscapeUtils.escapeJavaScript(text);
	}
}
