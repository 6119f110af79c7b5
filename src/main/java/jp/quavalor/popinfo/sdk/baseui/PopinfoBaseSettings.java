/*
 * Loads the SDK's preference XML by resource name and registers itself as the change listener on
 * each top-level preference. A boolean change to push or location calls PopinfoSettingUtils and
 * then the subclass's onPreferenceChanged. The location mode string goes to
 * PopinfoSettingUtils.setLocationSource. Returning true lets the preference store the new value.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import jp.quavalor.popinfo.sdk.PopinfoSettingUtils;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;

/**
 * Base of the settings screen: the SDK's preferences (xml/popinfo_settings). Push and location go
 * through PopinfoSettingUtils (alarms, server); a polling interval that is not a whole number of
 * minutes above 0 is refused (onInputErrorMethod).
 */
public abstract class PopinfoBaseSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(ResourceHelper.getResourceId(this, "popinfo_settings", "xml"));
        // Only direct children of the screen get the listener; preferences nested inside a
        // category are not reached.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            getPreferenceScreen().getPreference(i).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String key = preference.getKey();
        if (value instanceof Boolean) {
            if ("popinfo_enabled".equals(key)) {
                PopinfoSettingUtils.setPushEnabled(this, (Boolean) value, null);
            } else if ("popinfo_location_enabled".equals(key)) {
                PopinfoSettingUtils.setLocationEnabled(this, (Boolean) value, null);
            }
            // Called for every boolean preference, not just the two handled above.
            onPreferenceChanged(key, (Boolean) value);
        } else if ("popinfo_getinfo_interval".equals(key)) {
            // Accepts one to six digits after any leading zeros, the first of them nonzero: "005"
            // passes, while "0" and "1234567" fail. Returning false keeps the old value.
            if (!String.valueOf(value).matches("0*[1-9][0-9]{0,5}")) {
                onInputErrorMethod();
                return false;
            }
        } else if ("popinfo_location_mode".equals(key)) {
            PopinfoSettingUtils.setLocationSource(this, String.valueOf(value), null);
        }
        return true;
    }

    protected void onInputErrorMethod() {
        Toast.makeText(this, ResourceHelper.getString(this, "popinfo_input_error"), Toast.LENGTH_LONG).show();
    }

    protected abstract void onPreferenceChanged(String key, boolean value);
}
