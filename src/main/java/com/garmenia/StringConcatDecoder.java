/*
 * Stand-in for the SDK's hidden-string decoder: it decodes nothing and returns its text argument
 * unchanged, so every string the SDK hides this way (keys, names, codes) stays as written.
 */
package com.garmenia;

public final class StringConcatDecoder {

	private StringConcatDecoder() {
	}

	public static String concat(int key, String text) {
		return text;
	}
}
