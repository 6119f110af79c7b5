/*
 * Builds the settings screen from R.xml.preferences and wires up its rows. A tap on a service's
 * sign-in row clears that service's stored sign-in and its flag in the default SharedPreferences.
 * The cache row shows the size that CacheDeleteTask reports, and a confirmed delete refreshes it.
 * The About row shows the app name and version. updateAccounts rewrites the sign-in summaries
 * after each sign-out and on every onResume, so coming back from a sign-in screen shows the new
 * state.
 */
package jp.co.valralor.RocketBox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

/**
 * Settings: the share services' sign-ins (shown, and signed out on a tap), the size of the
 * downloaded contents and a row deleting them all, and About.
 */
public class PreferenceActivityEx extends PreferenceActivity {
	/**
	 * Default shared preferences, set in onCreate before any listener or updateAccounts reads
	 * them; holds the per-service signed-in booleans, keyed by their string resources.
	 */
	private SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		TrackerManager.trackingPageSettings();

		// The Weibo row is dropped unless weibo_use is exactly "1"; after that findPreference
		// returns null for it, hence the null checks below and in updateAccounts.
		if (!getString(R.string.weibo_use).equals("1")) {
			getPreferenceScreen().removePreference(findPreference("weibo_login"));
		}

		findPreference("twitter_login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TrackerManager.trackingPageSettingsTwitter_login();
				TwitterManager.clearToken(getApplicationContext());
				// With the flag false, updateAccounts skips the background name lookup and shows
				// not signed in.
				pref.edit().putBoolean(getString(R.string.twitter), false).commit();
				updateAccounts();
				return true;
			}
		});
		findPreference("facebook_login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TrackerManager.trackingPageSettingsFacebook_login();
				// Facebook keeps no flag here; updateAccounts reads the SDK's current access
				// token, which logOut clears.
				LoginManager.getInstance().logOut();
				updateAccounts();
				return true;
			}
		});
		if (findPreference("weibo_login") != null) {
			findPreference("weibo_login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					TrackerManager.trackingPageSettingsWeibo_login();
					WeiboSession.clear(getApplicationContext());
					// Also removes the stored Weibo user name, so a later sign-in does not show
					// the old one.
					pref.edit().putBoolean(getString(R.string.weibo), false).remove(getString(R.string.weibo_user)).commit();
					updateAccounts();
					return true;
				}
			});
		}

		// The size row (CacheCellPreference) takes no taps; deleting is the row below it.
		final Preference cache = findPreference("cache_size");
		cache.setSummary(new CacheDeleteTask(this).formatDirSize());
		findPreference("clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(PreferenceActivityEx.this)
						.setMessage(R.string.all_cache_delete_alert_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TrackerManager.trackingPageSettingsClear_cache();
								new CacheDeleteTask(PreferenceActivityEx.this) {
									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										// Runs after the task's own onPostExecute, so the size is
										// read again once deletion has finished.
										cache.setSummary(formatDirSize());
									}
								}.execute();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				return true;
			}
		});

		Preference about = findPreference("about");
		// If the package lookup fails, the summary stays as the XML set it.
		try {
			about.setSummary(getString(R.string.app_name) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TrackerManager.trackingPageSettingsAbout();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateAccounts();
	}

	/**
	 * Shows who is signed in to each service; the Twitter name is asked of Twitter.
	 */
	private void updateAccounts() {
		findPreference("facebook_login").setSummary(AccessToken.getCurrentAccessToken() != null
				? R.string.signed_in : R.string.not_signed_in);
		if (findPreference("weibo_login") != null) {
			// When signed in, shows the stored Weibo user name, or the signed-in text if no name
			// was kept.
			findPreference("weibo_login").setSummary(pref.getBoolean(getString(R.string.weibo), false)
					? pref.getString(getString(R.string.weibo_user), getString(R.string.signed_in)) : getString(R.string.not_signed_in));
		}
		final Preference twitter = findPreference("twitter_login");
		// Set before the lookup starts, so the row shows not signed in until the name returns; an
		// empty name then shows the signed-in text.
		twitter.setSummary(R.string.not_signed_in);
		if (pref.getBoolean(getString(R.string.twitter), false)) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return TwitterManager.getUser(getApplicationContext());
				}

				@Override
				protected void onPostExecute(String user) {
					twitter.setSummary(user.length() > 0 ? user : getString(R.string.signed_in));
				}
			}.execute();
		}
	}
}
