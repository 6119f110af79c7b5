/*
 * Builds the profile server's requests and hands them to HttpClient, keeping at most one request
 * to repeat. link and unlink wrap their listener so that a failure or a status of 500 or more
 * stores a Runnable that reissues the same call; retry takes and clears it before running it. The
 * caller's listener is still called in every case.
 */
package jp.quavalor.profile.core.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jp.quavalor.profile.core.callback.ResponseListener;
import jp.quavalor.profile.core.service.api.ProfileApi;
import jp.quavalor.profile.net.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile server's requests: GET profiles/&lt;uid&gt;, POST and DELETE profiles/&lt;uid&gt;/links. A link
 * or unlink that failed or got a 5xx is kept, and retry sends it again.
 */
public class ProfileService implements ProfileApi {

    private final HttpClient client;
    /**
     * Guarded by this object's lock; a newer failure replaces an earlier one, so only the last
     * failed link or unlink is kept.
     */
    private Runnable pending;

    public ProfileService(HttpClient client) {
        this.client = client;
    }

    @Override
    public synchronized boolean hasRetry() {
        return pending != null;
    }

    @Override
    public synchronized void retry() {
        Runnable request = pending;
        // Cleared before running, so a request that fails again stores itself anew when its answer
        // comes back.
        pending = null;
        if (request != null) {
            request.run();
        }
    }

    @Override
    public void getProfile(String uid, ResponseListener listener) {
        client.send("GET", path(uid), null, listener);
    }

    @Override
    public void link(final String uid, final String serviceId, final boolean forceUpdate, final ResponseListener listener) {
        JSONObject body;
        try {
            body = new JSONObject().put("service_id", serviceId).put("force_update", forceUpdate);
        } catch (JSONException e) {
            listener.onFailure(e);
            return;
        }
        client.send("POST", path(uid) + "/links", body, retrying(listener, new Runnable() {
            @Override
            public void run() {
                link(uid, serviceId, forceUpdate, listener);
            }
        }));
    }

    @Override
    public void unlink(final String uid, final boolean forceUpdate, final ResponseListener listener) {
        client.send("DELETE", path(uid) + "/links?force_update=" + forceUpdate, null, retrying(listener, new Runnable() {
            @Override
            public void run() {
                unlink(uid, forceUpdate, listener);
            }
        }));
    }

    private static String path(String uid) {
        // The uid is URL-encoded, so a uid with a slash or space stays one path segment: "a b"
        // becomes /profiles/a+b.
        return "/profiles/" + URLEncoder.encode(uid, StandardCharsets.UTF_8);
    }

    private ResponseListener retrying(final ResponseListener listener, final Runnable request) {
        return new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, Object body) {
                // A 4xx answer is passed on without being kept, so only server errors and failures
                // are retried.
                if (statusCode >= 500) {
                    keep(request);
                }
                listener.onSuccess(statusCode, body);
            }

            @Override
            public void onFailure(Throwable throwable) {
                keep(request);
                listener.onFailure(throwable);
            }
        };
    }

    private synchronized void keep(Runnable request) {
        pending = request;
    }
}
