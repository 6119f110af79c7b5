package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import jp.quavalor.popinfo.sdk.common.PLog;

/**
 * One location fix: updates from the enabled providers on a looper thread of the request, which
 * the listener's callbacks run on (they quit it), until the fix or the timeout. One request at a
 * time: release() stops the current one.
 */
public class LocationRequest {

    /**
     * gps: the fix the request waits for, from GPS or, with GPS off, from the network.
     */
    public interface LocationListener {
        void onReceiveLocation(LocationRequest request, Location location, boolean gps);

        void onTimeout(LocationRequest request);
    }

    private static LocationRequest current;

    private final LocationManager manager;
    private final LocationListener listener;
    private long timeout;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private boolean synchronizing;
    private volatile boolean started;
    private volatile HandlerThread thread;
    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            listener.onReceiveLocation(LocationRequest.this, location, !gpsEnabled || LocationManager.GPS_PROVIDER.equals(location.getProvider()));
        }
    };

    private LocationRequest(LocationManager manager, LocationListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Null when the device has no location service.
     */
    public static synchronized LocationRequest create(Context context, LocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        release();
        current = new LocationRequest(manager, listener);
        return current;
    }

    public static synchronized void release() {
        if (current != null) {
            current.manager.removeUpdates(current.updates);
            if (current.thread != null) {
                current.thread.quit();
            }
            current = null;
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    /**
     * Set for a fix after another app's: the GPS fix the system already holds is taken at once.
     */
    public void setSynchronizing(boolean synchronizing) {
        this.synchronizing = synchronizing;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Not started when no provider is enabled or the app may not locate.
     */
    public void start() {
        HandlerThread thread = new HandlerThread("popinfo-location");
        thread.start();
        this.thread = thread;
        if (gpsEnabled) {
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, updates, thread.getLooper());
            } catch (SecurityException e) {
                PLog.e(e);
                gpsEnabled = false;
            }
        }
        try {
            if (networkEnabled) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, updates, thread.getLooper());
            }
            started = gpsEnabled || networkEnabled;
        } catch (SecurityException e) {
            PLog.e(e);
        }
        if (!started) {
            thread.quit();
            return;
        }
        Handler handler = new Handler(thread.getLooper());
        final Location last = synchronizing && gpsEnabled ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updates.onLocationChanged(last);
                }
            });
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onTimeout(LocationRequest.this);
            }
        }, timeout);
    }
}
