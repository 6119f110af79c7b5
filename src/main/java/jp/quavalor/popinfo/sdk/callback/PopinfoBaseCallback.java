/*
 * Supplies default behavior for every SDK callback hook. Notification hooks do nothing, query
 * hooks return fixed neutral values, and the two activity hooks resolve class names stored as
 * string resources. A subclass overrides only what it needs.
 */
package jp.quavalor.popinfo.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

public class PopinfoBaseCallback {
    public void onOptInStarted(Context context) {
    }

    public void onOptInEnded(Context context, boolean pushEnabled, boolean locationEnabled) {
    }

    public void onReceivedPushMessage(Context context, Intent intent) {
    }

    public void onTokenRegistered(Context context, String popinfoId) {
    }

    public void onGotPopinfoId(Context context, String popinfoId) {
    }

    public void onFindIBeaconDeviceIn(Context context, String uid, int major, int minor, int rssi) {
    }

    public void onUpdateLocation(Context context, Location location) {
    }

    /**
     * Returns a fresh empty list on each call, so by default there are no events to send.
     */
    public List<PopinfoEventItem> onPrepareSendingEvents(Context context) {
        return new ArrayList<PopinfoEventItem>();
    }

    public boolean onInfoTapAction(Context context, long messageId, String url) {
        return true;
    }

    public boolean onPopupViewAppeared(Context context, String eventName) {
        return true;
    }

    /**
     * Looks up the class named by the popinfo_class_popup resource. If Class.forName cannot find
     * it, the exception is swallowed and null is returned; updateMessageActivity does the same
     * with its own resource.
     */
    public Class<?> updatePopupActivity(Context context) {
        try {
            return Class.forName(ResourceHelper.getString(context, "popinfo_class_popup"));
        } catch(ClassNotFoundException e) {
        }
        return null;
    }

    public Class<?> updateMessageActivity(Context context) {
        try {
            return Class.forName(ResourceHelper.getString(context, "popinfo_class_messageview"));
        } catch (ClassNotFoundException e) {
        }
        return null;
    }
}
