package com.zalrotix.api.request;

import android.support.annotation.MainThread;

/**
 * A generic interface for callbacks.
 */
public interface Callback<T> {

    /**
     * Invoked when the request is completed.
     * @param result The data type is unique to the request.
     */
    @MainThread
    void onComplete(T result);

    /**
     * Invoked when the request is failed.
     * @param error The cause of the error.
     */
    @MainThread
    void onError(RequestError error);
}
