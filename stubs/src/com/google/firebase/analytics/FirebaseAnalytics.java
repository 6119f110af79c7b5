// Stand-in for Firebase Analytics: keeps the user properties and events it is told, in memory, instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context context;
    private final Map<String, String> userProperties = new HashMap<String, String>();
    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<Pair<String, Bundle>>();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new Pair<String, Bundle>(name, params));
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    /** Event names with their parameters, oldest first. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return loggedEvents;
    }
}
