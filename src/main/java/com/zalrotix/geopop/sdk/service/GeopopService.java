/*
 * Each override only calls the BaseGeopopService implementation, so behavior matches the base
 * class; the SuppressLint annotation silences lint's warning that the service class has no
 * manifest entry.
 */
package com.zalrotix.geopop.sdk.service;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class GeopopService extends BaseGeopopService {

    @Override
    protected boolean isServiceActive() {
        return super.isServiceActive();
    }

    @Override
    public void startGeopop() {
        super.startGeopop();
    }

    @Override
    public void checkEnterGeoPointId(long id) {
        super.checkEnterGeoPointId(id);
    }


    @Override
    public void checkExitGeoPointId(long id) {
        super.checkExitGeoPointId(id);
    }

    @Override
    public void checkEnterAirstampAId(String aId) {
        super.checkEnterAirstampAId(aId);
    }

    @Override
    public void checkEnterAirstampNodeId(int id) {
        super.checkEnterAirstampNodeId(id);
    }

    @Override
    public void checkExitAirstampNodeId(int id) {
        super.checkExitAirstampNodeId(id);
    }
}
