package com.zalrotix.geopop.sdk.api;

/**
 * The sync of the ECA rules.
 */
public final class EcaSync {

    private EcaSync() {
    }

    /**
     * How a download of the ECA rules ended.
     */
    public interface EcaSyncCallback {
        void onSuccess();

        void onError(Exception e);

        void onNotModified();
    }
}
