package com.fenlatro.mobile.tripjournal.common;

import java.io.UnsupportedEncodingException;

/**
 * Turns the UTF-8 bytes that the template fillers write back into text.
 */
public class EncodingUtils {

	/**
	 * Decodes UTF-8 bytes into a String.
	 */
	public static String decode(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
