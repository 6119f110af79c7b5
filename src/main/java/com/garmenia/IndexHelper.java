/*
 * Stand-in for the SDK's hidden-string decoder: it decodes nothing and returns its text argument
 * unchanged, so every string the SDK hides this way (keys, names, codes) stays as written.
 */
package com.garmenia;

public final class IndexHelper {

	private IndexHelper() {
	}

	public static String indexOf(String text, int key) {
		return text;
	}
}
