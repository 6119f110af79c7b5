/*
 * Turns four callback broadcast actions into calls on overridable no-op methods, so a subclass
 * overrides only the events it needs. For each action it reads current values from PrefsStore
 * rather than from the intent, so the hooks see whatever is stored when the broadcast arrives. Any
 * other action is ignored.
 */
package jp.quavalor.popinfo.sdk.boradcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

public class PLocalBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // TextUtils.equals tolerates a null action, which then matches none of the branches.
        String action = intent.getAction();

        if (TextUtils.equals(action, "jp.quavalor.popinfo.sdk.callback.onOptInStarted")) {
            PLog.d("<PLocalBroadcastReceiver> onOptInStarted()");
            onOptInStarted();
        } else if (TextUtils.equals(action, "jp.quavalor.popinfo.sdk.callback.onOptInEnded")) {
            boolean pushEnabled = PrefsStore.getBoolean(context, "popinfo_enabled");
            boolean locationEnabled = PrefsStore.getBoolean(context, "popinfo_location_enabled");
            PLog.d("<PLocalBroadcastReceiver> onOptInEnded(): pushEnabled:locationEnabled" + pushEnabled + ":" + locationEnabled);
            onOptInEnded(pushEnabled, locationEnabled);
        } else if (TextUtils.equals(action, "jp.quavalor.popinfo.sdk.callback.onTokenRegistered")) {
            // Token registration and id retrieval both pass the same stored popinfo_id value to
            // their hooks.
            String token = PrefsStore.getString(context, "popinfo_id");
            PLog.d("<PLocalBroadcastReceiver> onTokenRegistered(): popinfoId=" + token);
            onTokenRegistered(token);
        } else if (TextUtils.equals(action, "jp.quavalor.popinfo.sdk.callback.onGotPopinfoId")) {
            String token = PrefsStore.getString(context, "popinfo_id");
            PLog.d("<PLocalBroadcastReceiver> onGotPopinfoId(): popinfoId=" + token);
            onGotPopinfoId(token);
        }
    }

    public void onOptInStarted() {
    }

    public void onOptInEnded(boolean isPushEnabled, boolean isLocationServiceEnabled) {
    }

    public void onTokenRegistered(String popinfoId) {
    }

    public void onGotPopinfoId(String popinfoId) {
    }
}
