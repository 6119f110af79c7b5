package jp.quavalor.profile.core.callback;

/**
 * Gets the answer of a profile request (the status and the JSON body) or its failure.
 */
public interface ResponseListener {
    void onSuccess(int statusCode, Object body);

    void onFailure(Throwable throwable);
}
