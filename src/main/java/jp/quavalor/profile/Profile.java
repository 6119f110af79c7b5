/*
 * Static facade over a lazily built profile service. start must run first to create the HTTP
 * client and service; after that, getProfile, link and unlink validate their string arguments and
 * forward the request. Each response body is cast to JSONObject and passed to the caller's
 * ProfileCallback. One shared instance holds the service, and any request made before start is
 * rejected through the callback instead of throwing.
 */
package jp.quavalor.profile;

import android.content.Context;

import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import jp.quavalor.profile.core.ProfileServerIO;
import jp.quavalor.profile.core.callback.ResponseListener;
import jp.quavalor.profile.core.service.api.ProfileApi;
import jp.quavalor.profile.core.service.ProfileService;
import jp.quavalor.profile.net.ProfileServerProtocol;
import jp.quavalor.profile.net.http.HttpClient;

import org.json.JSONObject;

public final class Profile {
    private static Profile instance;

    private ProfileApi api;

    private Profile() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private static synchronized Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }

        return instance;
    }

    /**
     * Returns false after reporting the first problem to the callback; with a null callback the
     * failure is silent. Length is counted in bytes of the platform default charset (UTF-8 on
     * Android). An empty string therefore fails, and so do 342 three-byte characters (1026 bytes),
     * even though that is far fewer than 1024 characters.
     */
    private static boolean validateArguments(final ProfileCallback callback, String ... arguments) {
        if (getInstance().api == null) {
            if (callback != null)
                callback.onFailure(new IllegalStateException("Profile#start method is not called."));

            return false;
        }

        for (String argument : arguments) {
            if (argument == null) {
                if (callback != null)
                    callback.onFailure(new IllegalArgumentException("Argument is null."));

                return false;
            }

            if (argument == null || argument.getBytes().length <= 0 ||argument.getBytes().length > 1024) {
                if (callback != null)
                    callback.onFailure(new IllegalArgumentException("Please specify 1024 or less."));

                return false;
            }
        }

        return true;
    }

    public static boolean hasRetry() {
        if (getInstance().api == null) {
            return false;
        }

        return getInstance().api.hasRetry();
    }

    /**
     * Only the first call builds the service. Every call, first or later, replays pending work if
     * hasRetry reports any.
     */
    public static void start(Context applicationContext) {
        Profile profile = getInstance();

        if (profile.api == null) {
            // An OcspParameterException is printed and setup continues.
            try {
                OcspUtil.init(applicationContext);
            } catch (OcspParameterException e) {
                e.printStackTrace();
            }

            new ProfileServerIO();
            new ProfileServerProtocol();

            // The server base URL comes from the profile_server_url string resource.
            HttpClient httpClient = new HttpClient(applicationContext, applicationContext.getString(R.string.profile_server_url));

            profile.api = new ProfileService(httpClient);
        }

        if (profile.api.hasRetry()) {
            profile.api.retry();
        }
    }

    public static void getProfile(String uid, final ProfileCallback callback) {
        if (validateArguments(callback, uid)) {
            getInstance().api.getProfile(uid, new ResponseListener() {
                @Override
                public void onSuccess(int statusCode, Object body) {
                    JSONObject responseJSON = (JSONObject) body;

                    // A null callback is allowed, and the result is then dropped.
                    if (callback != null)
                        callback.onSuccess(statusCode, responseJSON);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (callback != null)
                        callback.onFailure(throwable);
                }
            });
        }
    }

    public static void link(String uid, String serviceId, boolean forceUpdate, final ProfileCallback callback) {
        // Both uid and serviceId go through the same null and 1024-byte check.
        if (validateArguments(callback, uid, serviceId)) {
            getInstance().api.link(uid, serviceId, forceUpdate, new ResponseListener() {
                @Override
                public void onSuccess(int statusCode, Object body) {
                    JSONObject responseJSON = (JSONObject) body;

                    if (callback != null) {
                        callback.onSuccess(statusCode, responseJSON);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (callback != null)
                        callback.onFailure(throwable);
                }
            });
        }
    }

    public static void unlink(String uid, boolean forceUpdate, final ProfileCallback callback) {
        if (validateArguments(callback, uid)) {
            getInstance().api.unlink(uid, forceUpdate, new ResponseListener() {
                @Override
                public void onSuccess(int statusCode, Object body) {
                    JSONObject responseJSON = (JSONObject) body;

                    if (callback != null)
                        callback.onSuccess(statusCode, responseJSON);
                }

                @Override

                public void onFailure(Throwable throwable) {
                    if (callback != null)
                        callback.onFailure(throwable);
                }
            });
        }
    }
}
