/*
 * Defines a preference file name and the keys for a stored Facebook token and its expiry.
 */
package jp.co.valralor.RocketBox;

public class FacebookSession {

	// Constants

	private static final String PREFERENCE_NAME = "facebook";

	private static final String EXPIRES = "expires";

	private static final String TOKEN = "token";

}
