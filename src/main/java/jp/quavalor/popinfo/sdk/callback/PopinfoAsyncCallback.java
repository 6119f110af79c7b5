package jp.quavalor.popinfo.sdk.callback;

/**
 * Gets the result of one of the SDK's background calls, on the main thread.
 */
public interface PopinfoAsyncCallback<T> {
    void onResponse(T result);
}
