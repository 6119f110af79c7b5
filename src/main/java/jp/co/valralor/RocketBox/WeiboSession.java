/*
 * Saves and reloads a Weibo access token in a private preferences file named "weibo", storing the
 * token string and its expiry under two keys. save copies both from the Weibo object; restore
 * rebuilds a token with the consumer secret resource, installs it, and reports whether the session
 * is valid; clear erases the file. Each write returns the result of commit.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

public class WeiboSession {
	private static final String PREFERENCE_NAME = "weibo";
	private static final String TOKEN = "token";
	private static final String EXPIRES = "expires";
	
	public static boolean save(Weibo weibo, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, weibo.getAccessToken().getToken());
		editor.putLong(EXPIRES, weibo.getAccessToken().getExpiresIn());
		return editor.commit();
	}
	
	public static boolean restore(Weibo weibo, Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// With nothing saved, the token string is null and the expiry is 0, and the returned value
		// depends only on isSessionValid.
		final AccessToken token = new AccessToken(preferences.getString(TOKEN, null),
				context.getString(R.string.weibo_consumer_secret));
		token.setExpiresIn(preferences.getLong(EXPIRES, 0));
		weibo.setAccessToken(token);
		return weibo.isSessionValid();
	}
	
	public static boolean clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		return editor.commit();
	}
}
