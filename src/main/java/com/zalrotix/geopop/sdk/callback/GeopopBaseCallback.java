/*
 * Popinfo callback whose only added behavior is in onGotPopinfoId; every other override just
 * delegates to PopinfoBaseCallback with the same arguments and result. When a popinfo id arrives
 * it registers the id through GeopopHelper, tracks a zalrotix.popinfoId.register event carrying
 * the zalrotix UID, refreshes the segment rule, and only then runs the superclass handler.
 */
package com.zalrotix.geopop.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.zalrotix.geopop.sdk.util.ZalrotixUid;
import com.zalrotix.geopop.sdk.util.GeopopHelper;
import com.zalrotix.geopop.sdk.service.GeopopIntentService;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

public class GeopopBaseCallback extends PopinfoBaseCallback {

    /**
     * Pass-through override; behavior is entirely the superclass's.
     */
    @Override
    public void onFindIBeaconDeviceIn(Context context, String uid, int major, int minor, int range) {
        super.onFindIBeaconDeviceIn(context, uid, major, minor, range);
    }

    @Override
    public void onGotPopinfoId(Context context, String popinfoId) {
        GeopopHelper.registerPopinfoId(context);

        //zalrotix UIDを送信する
        if (context != null) {
            ArrayList<PopinfoEventItem> items = new ArrayList<>();
            // The event carries a single item whose value comes from ZalrotixUid.get(); the
            // popinfoId argument itself is not put into the event.
            items.add(new PopinfoEventItem("zalrotixUid", ZalrotixUid.get()));
            Popinfo.trackEvent(context, "zalrotix.popinfoId.register", items);
        }

        // Runs after registration and the event have been issued and before the superclass
        // handler.
        GeopopIntentService.updateSegmentRule(context);

        super.onGotPopinfoId(context, popinfoId);
    }

    @Override
    public void onOptInEnded(Context context, boolean optIn, boolean clickedButton) {
        super.onOptInEnded(context, optIn, clickedButton);
    }

    @Override
    public void onOptInStarted(Context context) {
        super.onOptInStarted(context);
    }

    @Override
    public boolean onPopupViewAppeared(Context context, String messageId) {
        return super.onPopupViewAppeared(context, messageId);
    }

    @Override
    public List<PopinfoEventItem> onPrepareSendingEvents(Context context) {
        return super.onPrepareSendingEvents(context);
    }

    @Override
    public void onReceivedPushMessage(Context context, Intent intent) {
        super.onReceivedPushMessage(context, intent);
    }

    @Override
    public void onTokenRegistered(Context context, String gcmToken) {
        super.onTokenRegistered(context, gcmToken);
    }

    @Override
    public void onUpdateLocation(Context context, Location location) {
        super.onUpdateLocation(context, location);
    }

    @Override
    public Class<?> updateMessageActivity(Context context) {
        return super.updateMessageActivity(context);
    }

    @Override
    public Class<?> updatePopupActivity(Context context) {
        return super.updatePopupActivity(context);
    }
}
