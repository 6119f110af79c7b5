/*
 * Stand-in for geopop's main service, BaseGeopopService, which is missing: the rule engine behind
 * GeopopService, larger than all its callers. It takes the calls GeopopService passes on and the
 * actions GeopopIntentService sends (LOAD_ECA, RE_CHECK_ECA, LOAD_SEGMENT, LOAD_PROFILE, CHECK_ECA)
 * and lets the code run: starting marks the GeopopApplication running, and each action is only
 * logged; no rule is checked and no local push is made.
 */
package com.zalrotix.geopop.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalrotix.geopop.sdk.GeopopApplication;

public class BaseGeopopService extends Service {

    private static final String TAG = "geopop";

    protected boolean isServiceActive() {
        return getApplication() instanceof GeopopApplication && ((GeopopApplication) getApplication()).isRunning();
    }

    public void startGeopop() {
        if (getApplication() instanceof GeopopApplication) {
            ((GeopopApplication) getApplication()).setRunning(true);
        }
    }

    public void checkEnterGeoPointId(long id) {
        Log.d(TAG, "enter geo point " + id);
    }

    public void checkExitGeoPointId(long id) {
        Log.d(TAG, "exit geo point " + id);
    }

    public void checkEnterAirstampAId(String aId) {
        Log.d(TAG, "enter AirStamp " + aId);
    }

    public void checkEnterAirstampNodeId(int id) {
        Log.d(TAG, "enter AirStamp node " + id);
    }

    public void checkExitAirstampNodeId(int id) {
        Log.d(TAG, "exit AirStamp node " + id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            startGeopop();
        } else {
            Log.d(TAG, "action " + intent.getAction() + " (active: " + isServiceActive() + ")");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (getApplication() instanceof GeopopApplication) {
            ((GeopopApplication) getApplication()).setRunning(false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
