/*
 * Registers activity lifecycle callbacks through LifecycleRegistrar when the application is
 * created, but only on API levels from ICE_CREAM_SANDWICH upward.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Application;
import android.os.Build;

import jp.quavalor.popinfo.sdk.common.LifecycleRegistrar;

/**
 * Implementation of Application class for popinfo SDK.
 */
public class PopinfoApplication extends Application {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LifecycleRegistrar.register(this);
        }
    }
}
