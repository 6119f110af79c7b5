/*
 * Keeps at most one PopinfoLocalBroadcastReceiver registered with LocalBroadcastManager for the
 * SDK's four callback actions, through a single shared instance; register drops the previous
 * receiver before adding the new one, and unregister removes whichever receiver is held.
 */
package jp.quavalor.popinfo.sdk.boradcast;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import jp.quavalor.popinfo.sdk.PopinfoLocalBroadcastReceiver;

/**
 * The app's one receiver of the SDK's local broadcasts (jp.quavalor.popinfo.sdk.callback.*).
 */
public final class ReceiverRegistry {

    private static final ReceiverRegistry INSTANCE = new ReceiverRegistry();

    private PopinfoLocalBroadcastReceiver receiver;

    private ReceiverRegistry() {
    }

    public static ReceiverRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the receiver registered before.
     */
    public synchronized void register(Context context, PopinfoLocalBroadcastReceiver receiver) {
        // Unregistering first keeps one receiver at a time, so registering the same receiver again
        // doesn't deliver each broadcast to it twice.
        unregister(context);
        IntentFilter filter = new IntentFilter();
        for (String callback : new String[] {"onOptInStarted", "onOptInEnded", "onTokenRegistered", "onGotPopinfoId"}) {
            filter.addAction("jp.quavalor.popinfo.sdk.callback." + callback);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        this.receiver = receiver;
    }

    public synchronized void unregister(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // Clearing the field makes a second unregister do nothing.
            receiver = null;
        }
    }
}
