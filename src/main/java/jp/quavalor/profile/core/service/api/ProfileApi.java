/*
 * Requests to the profile server, each answering through a ResponseListener; hasRetry and retry
 * let a caller repeat a request kept after a failure.
 */
package jp.quavalor.profile.core.service.api;

import jp.quavalor.profile.core.callback.ResponseListener;

/**
 * The requests of the profile server.
 */
public interface ProfileApi {
    boolean hasRetry();

    void retry();

    void getProfile(String uid, ResponseListener listener);

    void link(String uid, String serviceId, boolean forceUpdate, ResponseListener listener);

    void unlink(String uid, boolean forceUpdate, ResponseListener listener);
}
