// Stand-in for the GCM client library's GCMRegistrar: makes a local registration id and hands it to the app's GCMIntentService, as the GCM service would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /** Every device runs the stand-in, so there is nothing to check. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException unless the manifest declares the service that gets the registration. */
    public static void checkManifest(Context context) {
        ComponentName service = intentService(context);
        try {
            context.getPackageManager().getServiceInfo(service, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No service " + service.getClassName() + " in the manifest", e);
        }
    }

    /** The stored registration id, or "" before the first registration. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setComponent(intentService(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    static ComponentName intentService(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
