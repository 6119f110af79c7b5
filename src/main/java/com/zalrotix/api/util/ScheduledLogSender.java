package com.zalrotix.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotix.internal.util.log.LogSenderPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Periodically sends the Access Log to the server.
 *
 * <p>This class automatically sends the Access Log to the server periodically depending on the specified interval.
 *
 * <p>These APIs can be called from multiple threads concurrently.
 *
 * <p>How to use {@link ScheduledLogSender}
 * <pre>{@code
 *
 * public class ExampleActivity extends Activity {
 *
 * public void onCreate(Bundle savedInstanceState) {
 *     super.onCreate(savedInstanceState);
 *     ...
 *     // Sends the access logs every 60 secs.
 *     ScheduledLogSender.getInstance().start(this, 60);
 *
 *     ...
 * }
 *
 * ...
 *
 * public void onDestroy() {
 *     ...
 *     // Stops the automatic log sender.
 *     ScheduledLogSender.getInstance().stop();
 * }
 * }
 *
 * }</pre>
 *
 * @see com.zalrotix.api.GeofencingSdk
 */
public final class ScheduledLogSender {

    /**
     * Every start() uses this one preferences file, whatever Context it is given.
     */
    private static final String PREFS_NAME =
            "com.zalrotix.api.util.ScheduledLogSender_pref";

    /**
     * The instance is created eagerly during class initialisation, so getInstance() needs no
     * locking.
     */
    private static final ScheduledLogSender INSTANCE =
            new ScheduledLogSender();


    private final Object lock;

    private PeriodicLogSendTask sender;
    private LogSenderPreferences prefStore;

    /**
     * Gets a singleton instance.
     * @return a singleton instance
     */
    public static ScheduledLogSender getInstance() {
        return INSTANCE;
    }

    private ScheduledLogSender() {
        lock = new Object();
    }

    /**
     * Stops the periodically log sending.
     */
    public void stop() {
        synchronized (lock) {
            // After a stop, sender is null, so the next start() builds a new task with the
            // interval it is given.
            if (sender != null) {
                sender.stop();
                sender = null;
            }
        }
    }

    /**
     * Starts to send the Access Log to the server periodically.
     * <p>If you want to change sending interval, need to call {@link #stop()} and this method.
     * @param context Context to use.
     * @param intervalInSec Sending frequency, in seconds.
     * @throws IllegalArgumentException if the context is null.
     * @throws IllegalArgumentException if the interval is less than 1.
     */
    public void start(Context context, int intervalInSec) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (intervalInSec <= 0) {
            throw new IllegalArgumentException("intervalInSec must be greater than 0.");
        }
        synchronized (lock) {
            // The preferences store is built once from the application context and reused by every
            // later task.
            if (prefStore == null) {
                // The application context is used so that the singleton does not keep an Activity
                // alive.
                SharedPreferences pref = context.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                prefStore = new LogSenderPreferences(pref);
            }

            // While a task is running this call does nothing and its interval is ignored. Call
            // stop() first to change the interval.
            if (sender == null) {
                sender = new PeriodicLogSendTask(context.getApplicationContext(),
                        prefStore, TimeUnit.SECONDS.toMillis(intervalInSec));
                sender.start();
            }
        }
    }
}
