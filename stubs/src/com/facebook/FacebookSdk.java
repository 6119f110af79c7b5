// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context the other stand-ins read their settings from.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
