package com.zalrotix.api.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.SendLogCallback;
import com.zalrotix.internal.util.lock.WakeLockHolder;
import com.zalrotix.internal.util.log.AlarmScheduler;
import com.zalrotix.internal.util.log.AlarmSchedulerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Periodically sends the Access Log to the server.
 *
 * <p>This class automatically sends the Access Log to the server periodically depending on the specified interval.
 *
 * <p>These APIs can be called from multiple threads concurrently.
 *
 * <p>How to use {@link #AutoLogSender}
 * <pre>{@code
 *
 * public class ExampleActivity extends Activity {
 *
 * private AutoLogSender sender;
 *
 * public void onCreate(Bundle savedInstanceState) {
 *     super.onCreate(savedInstanceState);
 *     ...
 *     // Start to send access logs every 60 secs.
 *     sender = new AutoLogSender(this, 60);
 *     sender.start();
 *     ...
 * }
 *
 * ...
 *
 * public void onDestroy() {
 *     ...
 *     // stops to send datas to server.
 *     sender.stop();
 * }
 * }
 *
 * }</pre>
 *
 * @see GeofencingSdk
 * @see SendLogCallback
 * @deprecated Use {@link ScheduledLogSender} instead.
 */
@Deprecated
public final class AutoLogSender {

    /**
     * The class name is the prefix of the broadcast action built in start().
     */
    private static final String TAG = AutoLogSender.class.getName();
    /**
     * Every instance uses this request code; the PendingIntents of different instances differ only
     * by their action string.
     */
    private static final int REQUEST_CODE = 10000;

    private final Object lock;
    private final long intervalMillis;
    /**
     * Acquired before each send and released in that send's completion callback; disposed in
     * stop().
     */
    private WakeLockHolder logStore;
    private AlarmScheduler scheduler;

    private Context context;
    private BroadcastReceiver receiver;
    private PendingIntent pendingIntent;
    private boolean started;


    /**
     * Creates an {@link #AutoLogSender} instance.
     * <p>The minimum interval is one second.
     * @param context Context to use.
     * @param intervalInSec How often to run, in seconds.
     * @throws IllegalArgumentException if the context is null.
     * @throws IllegalArgumentException if the interval is less than 1.
     */
    public AutoLogSender(Context context, int intervalInSec) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (intervalInSec <= 0) {
            throw new IllegalArgumentException("interval must be greater than or equal to 1 sec.");
        }
        this.context = context;
        // For example, 60 seconds gives 60000 ms. An int number of seconds times 1000 always fits
        // in a long.
        intervalMillis = TimeUnit.SECONDS.toMillis(intervalInSec);
        lock = new Object();
        logStore = new WakeLockHolder(context, getClass().getName());
    }

    /**
     * Starts to send the Access Log to the server periodically.
     * <p>If you call this method multiple times, not duplicated.
     */
    public void start() {
        synchronized (lock) {
            // The started flag makes repeated calls a no-op, so only one receiver is ever
            // registered and only one alarm is ever scheduled per instance.
            if (! started) {
                started = true;
                // Adding hashCode() gives each instance its own action, so a receiver reacts only
                // to the alarms of its own instance.
                String action = TAG + "_" + hashCode();
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                Intent intent = new Intent(action);
                // Limiting the intent to this app's package keeps the broadcast inside the app.
                intent.setPackage(context.getPackageName());
                scheduler = AlarmSchedulerFactory.create(context, intervalMillis);
                pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                receiver = new SendLogReceiver();
                // The receiver is registered before the first alarm is scheduled, so the first
                // broadcast cannot arrive with no receiver in place.
                context.registerReceiver(receiver, filter);
                scheduler.schedule(pendingIntent);
            }
        }
    }

    /**
     * Stops to send the Access Log to the server.
     * <p>If you call this method multiple times, not duplicated.
     */
    public void stop() {
        synchronized (lock) {
            if (started) {
                // Clearing the flag first stops a send that is already in flight from scheduling a
                // new alarm when it completes.
                started = false;
                scheduler.cancel(pendingIntent);
                scheduler.release();
                context.unregisterReceiver(receiver);
                logStore.dispose();
            }
        }
    }

    /**
     * Each broadcast starts one send. The next alarm is scheduled only after that send completes,
     * so sends never overlap.
     */
    private class SendLogReceiver extends BroadcastReceiver {

        public SendLogReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // The release happens in onComplete whatever the result is, so every acquire is
            // matched by one release.
            logStore.acquire();
            GeofencingSdk.getInstance().sendLog(new SendLogCallback() {
                @Override
                public void onComplete(boolean result) {
                    logStore.release();
                    // Started is checked under the lock, so a stop() that runs during a send is
                    // not undone by rescheduling here.
                    synchronized (lock) {
                        if (started) {
                            scheduler.schedule(pendingIntent);
                        }
                    }
                }
            });
        }
    }

}
