/*
 * An Android Service that routes its start command by intent action among start, stop and
 * init-check actions, none of which takes any action here, so every call ends in the base class
 * result. Binding is refused by returning null from onBind.
 */
package jp.co.valralor.RocketBox.airStamp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;

public class RCGeopopService extends Service {
    private static final String TAG = "RCGeopopService";

    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_CHECK_INIT_FINISHED = "ACTION_CHECK_INIT_FINISHED";

    /**
     * 1000 ms × 60 × 20 = 1,200,000 ms, that is twenty minutes.
     */
    static private final int SEND_INTERVAL_IN_MILLIS = 1000 * 60 * 20;
    private static final int SEND_LOG_JOB_ID = 1;

    private CountDownLatch mCreateCountDownLatch;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void start(Context context) {
    }

    public static void stop(Context context) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service after its process was
        // killed, because the base onStartCommand returns a sticky mode and such a restart
        // delivers no intent.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START:
                    break;
                case ACTION_STOP:
                    break;
                case ACTION_CHECK_INIT_FINISHED:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setGpsGenreGeofencing() {
        Intent broadCastIntent = new Intent(getApplicationContext(), EventReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any existing broadcast PendingIntent with request code 100
        // and a matching intent before creating a new one.
        PendingIntent.getBroadcast(getApplicationContext(),
                100, broadCastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    private void setBeaconGenreGeofencing() {
    }

    public void startZalrotix() {
    }

    private void stopZalrotix() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind, so the service only runs through start commands.
        return null;
    }

}
