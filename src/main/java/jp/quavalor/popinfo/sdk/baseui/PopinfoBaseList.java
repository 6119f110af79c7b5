package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import jp.quavalor.popinfo.sdk.common.MessageUris;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

/**
 * Base of the message list screen: onInitialized(registered) once created, onMessageUpdated each
 * time the stored messages change.
 */
public abstract class PopinfoBaseList extends Activity {

    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onMessageUpdated();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContentResolver().registerContentObserver(MessageUris.getMessagesUri(this), true, observer);
        onInitialized(PrefsStore.getString(this, "popinfo_id") != null);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    /**
     * success: the device is registered with the popinfo server.
     */
    protected abstract void onInitialized(boolean success);

    protected abstract void onMessageUpdated();
}
