/*
 * Registers activity lifecycle callbacks on the application that count started activities and call
 * Popinfo.start whenever the count rises from zero, that is, each time the app comes to the
 * foreground.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.Popinfo;

/**
 * Follows the application's activities (once per application): each time the app comes to the
 * foreground, its first started activity starts the SDK (Popinfo.start).
 */
public final class LifecycleRegistrar {

    private static Application registered;

    private LifecycleRegistrar() {
    }

    public static synchronized void register(Application application) {
        // A repeat call with the same application returns here, so its callbacks are not added
        // twice; a different application replaces the remembered one and gets its own callbacks.
        if (registered == application) {
            return;
        }
        registered = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: A starts (0→1, the SDK starts), B starts (1→2), both stop (back to 0),
                // then A starts again (0→1, the SDK starts again).
                if (started++ == 0) {
                    Popinfo.start(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                started--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
