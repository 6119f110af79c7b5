// Stand-in for the GCM client library's GCMBroadcastReceiver: hands the GCM registration and message intents to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GCMBaseIntentService.ACTION_REGISTRATION.equals(action) || GCMBaseIntentService.ACTION_RECEIVE.equals(action)) {
            context.startService(new Intent(intent).setComponent(GCMRegistrar.intentService(context)));
        }
    }
}
