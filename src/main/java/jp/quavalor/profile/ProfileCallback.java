/*
 * Receives Profile request results: a status plus JSON, or a failure.
 */
package jp.quavalor.profile;

import org.json.JSONObject;

public interface ProfileCallback {
    void onSuccess(int statusCode, JSONObject responseJSON);

    void onFailure(Throwable throwable);
}
