package com.zalrotix.api.request;

import android.text.TextUtils;

import com.zalrotix.internal.net.ApiException;
import com.zalrotix.internal.net.RequestClient;
import com.zalrotix.internal.net.ResponseCallback;
import com.zalrotix.internal.net.api.ApiResponse;
import com.zalrotix.internal.net.api.ApiResponse.ApiResultStatus;
import com.zalrotix.internal.net.api.WifiApiRequest;
import com.zalrotix.internal.net.api.WifiApiRequest.WifiApiRequestBuilder;
import com.zalrotix.internal.net.api.WifiApiRequest.WifiApiRequestType;
import com.zalrotix.internal.util.CallbackDispatcher;
import com.zalrotix.api.group.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the pages for the given Wi-Fi access points. This request type returns a single JSON
 * object instead of a list of items.
 */
public final class WifiPageRequest implements Request<List<Page>> {

    /**
     * Kept in the order added, duplicates included.
     */
    private final List<WifiAP> wifiAps;

    private WifiPageRequest(Builder builder) {
        this.wifiAps = builder.wifiAps;
    }

    @Override
    public void execute(final Callback<List<Page>> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        JSONObject params = new JSONObject();
        JSONArray value = new JSONArray();
        try {
            // One {ssid, bssid} object per access point, in the order added; a duplicate is sent
            // twice.
            for (WifiAP targetWiFiAP : wifiAps) {
                JSONObject wifiObject = new JSONObject();
                wifiObject.put("ssid", targetWiFiAP.getSsid());
                wifiObject.put("bssid", targetWiFiAP.getBssid());
                value.put(wifiObject);
            }
            params.put("value", value);
        } catch (JSONException ignored) {
        }
        WifiApiRequest request = ((WifiApiRequestBuilder) new WifiApiRequestBuilder()
                .setType(WifiApiRequestType.WIFI_META)
                .setParams(params))
                .build();
        // The response body is one object whose "value" array holds the pages.
        RequestClient.getInstance().send(request, new ResponseCallback<ApiResponse<JSONObject>>() {
            @Override
            public void onResponse(ApiResponse<JSONObject> response) {
                if (response.getStatus() == ApiResultStatus.FAIL) {
                    ApiException.ErrorCause error = response.getError();
                    CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
                } else {
                    try {
                        JSONObject responseObject = response.getItems();
                        // A missing or non-array "value" counts as no pages, not as an error.
                        JSONArray valueArray = responseObject.optJSONArray("value");
                        List<Page> pages = valueArray != null ? CallbackDispatcher.toPages(valueArray) : new ArrayList<Page>();
                        CallbackDispatcher.dispatch(callback, pages);
                    } catch (JSONException e) {
                        // Only a failure while turning the array into pages reaches here.
                        CallbackDispatcher.dispatch(callback, RequestError.UNKNOWN);
                    }
                }
            }

            @Override
            public void onError(ApiException.ErrorCause error) {
                CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
            }
        });
    }

    /**
     * A class which has information of target Wi-Fi AP to acquire {@link com.zalrotix.api.group.Page}.
     */
    public final static class WifiAP {
        private final String ssid;
        private final String bssid;

        /**
         *
         * @param ssid SSID of target AP.
         * @param bssid BSSID of target AP.
         */
        public WifiAP(String ssid, String bssid) {
            // Both values reject null and "", so every access point built here has both fields.
            if (TextUtils.isEmpty(ssid)) {
                throw new IllegalArgumentException("ssid must not be null or empty.");
            }
            if (TextUtils.isEmpty(bssid)) {
                throw new IllegalArgumentException("bssid must not be null or empty.");
            }
            this.ssid = ssid;
            this.bssid = bssid;
        }

        /**
         * Fetch the SSID of target AP.
         * @return SSID of the target AP.
         */
        public String getSsid() {
            return ssid;
        }

        /**
         * Fetch the BSSID of the target AP.
         * @return BSSID of the target AP.
         */
        public String getBssid() {
            return bssid;
        }
    }

    /**
     * A builder class of {@link com.zalrotix.api.request.WifiPageRequest}.
     */
    public static final class Builder {

        /**
         * A list, not a set: the same access point added twice is sent twice.
         */
        private List<WifiAP> wifiAps = new ArrayList<>();

        /**
         * Add target Wi-Fi AP to the request.
         * @param ssid SSID of the target AP.
         * @param bssid BSSID of the target AP.
         * @return {@link com.zalrotix.api.request.WifiPageRequest.Builder} instance.
         */
        public Builder addWifi(String ssid, String bssid) {
            return addWifi(new WifiAP(ssid, bssid));
        }

        /**
         * Add target Wi-Fi AP to the request.
         * @param wifi Target AP information.
         * @return {@link com.zalrotix.api.request.WifiPageRequest.Builder} instance.
         */
        public Builder addWifi(WifiAP wifi) {
            if (wifi == null) {
                throw new IllegalArgumentException("wifi must not be null.");
            }
            wifiAps.add(wifi);
            return this;
        }

        /**
         * Add multiple target Wi-Fi APs to the request.
         * @param wifis Target AP information list.
         * @return {@link com.zalrotix.api.request.WifiPageRequest.Builder} instance.
         */
        public Builder addWifis(List<WifiAP> wifis) {
            if (wifis == null) {
                throw new IllegalArgumentException("wifis must not be null.");
            }
            // Appends the elements in the given order.
            this.wifiAps.addAll(wifis);
            return this;
        }

        /**
         * Build a {@link com.zalrotix.api.request.WifiPageRequest} instance.
         * At least, one Wi-Fi AP must be added.
         * @return {@link com.zalrotix.api.request.WifiPageRequest} instance.
         */
        public WifiPageRequest build() {
            // At least one access point is required.
            if (wifiAps.isEmpty()) {
                throw new IllegalArgumentException("Target Wi-Fi must be set at least one.");
            }
            return new WifiPageRequest(this);
        }
    }
}
