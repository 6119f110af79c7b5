package jp.quavalor.popinfo.sdk;

import jp.quavalor.popinfo.sdk.boradcast.PLocalBroadcastReceiver;

/**
 * Receiver class for local broadcast.
 */
public class PopinfoLocalBroadcastReceiver extends PLocalBroadcastReceiver {
    /**
     * Every callback here is empty; subclass and override only the ones needed.
     */
    @Override
    public void onOptInStarted() {
        // when popinfo SDK invoked opt-in
    }

    @Override
    public void onOptInEnded(boolean result, boolean alreadyOptedIn) {
        // when popinfo SDK finished opt-in
    }

    /**
     * Called when registered popinfo ID.
     *
     * @param popinfoId result popinfo ID.
     */
    @Override
    public void onGotPopinfoId(String popinfoId) {
        // when popinfo SDK got popinfo ID.
    }

    /**
     * Called when registered push token.
     */
    @Override
    public void onTokenRegistered(String result) {
        // when popinfo SDK registered push token
    }
}
