package com.fenlatro.mobile.tripjournal.common;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks and cleans the text that the user types in.
 */
public class TextInputValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");

	/**
	 * Returns true when the text is one e-mail address.
	 */
	public static boolean validateEmailAddress(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * Replaces the characters that have an XML entity name (&amp; &lt; &gt; &quot; &apos;) with a
	 * space, so a name can be put into XML documents and album titles.
	 */
	public static String replaceEntityNameSpecialChars(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("[&<>\"']", " ");
	}

	/**
	 * Encodes the text for HTML.
	 */
	public static String htmlEncode(String text) {
		return TextUtils.htmlEncode(text);
	}
}
