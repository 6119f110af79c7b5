/*
 * Sends a page-meta API request whose JSON body names one point type, then turns the reply into a
 * list of Pages for the caller's callback. The constructor accepts exactly one of the four bit
 * flags, and toTypeName maps that flag to the name sent as "type". If the request succeeds, the
 * page list comes from the first body item that is not keyed "response" and parses to a JSONArray.
 * A failure status, a transport failure or a reply with no such item each post an error through
 * CallbackDispatcher instead.
 */
package com.zalrotix.api.support.v1.request;

import com.zalrotix.core.network.api.ApiRequest;
import com.zalrotix.core.network.api.ApiResponse;
import com.zalrotix.core.network.api.ResponseParser;
import com.zalrotix.core.network.ApiException;
import com.zalrotix.core.network.RequestClient;
import com.zalrotix.core.network.ResponseCallback;
import com.zalrotix.core.request.CallbackDispatcher;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.Request;
import com.zalrotix.api.request.RequestError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request which retrieves the identifier of all Pages which match with the specified target type.
 * @deprecated This class is deprecated.
 */
@Deprecated
public class PageListRequest implements Request<List<Page>> {

    /**
     * Represent the GPS positioning point.
     */
    public static final int TARGET_GPS = 0x01;

    /**
     * Represent the Wi-Fi access point.
     */
    public static final int TARGET_WIFI = 0x01 << 1;

    /**
     * Represent the iBeacon.
     */
    public static final int TARGET_IBEACON = 0x01 << 2;

    /**
     * Represent the uBeacon.
     */
    public static final int TARGET_UBIQUITOUS = 0x01 << 3;

    /**
     * Always one of the four single flag values, so toTypeName never falls to its default branch.
     */
    private final int targetType;

    /**
     * Construct a {@code PageListRequest} instance with specified targetType.
     */
    public PageListRequest(final int targetType) {
        // Matching exact values rejects combined flags: TARGET_GPS | TARGET_WIFI is 3, matches no
        // case, and throws.
        switch (targetType) {
            case TARGET_GPS:
            case TARGET_WIFI:
            case TARGET_IBEACON:
            case TARGET_UBIQUITOUS:
                break;
            default:
                throw new IllegalArgumentException("Unknown target type was specified.");
        }
        this.targetType = targetType;
    }

    @Override
    public void execute(final Callback<List<Page>> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        JSONObject requestBody = new JSONObject();
        try {
            // The constructor has limited targetType, so this value is never null; for example
            // TARGET_IBEACON (4) produces {"type":"ibeacon"}.
            requestBody.put("type", toTypeName(targetType));
        } catch (JSONException e) {
            // ignored
        }

        final ApiRequest request = new ApiRequest.Builder()
            .setType(ApiRequest.Type.PAGE_META)
            .setBody(requestBody)
            .build();
        // request
        RequestClient.getInstance().execute(request, new ResponseCallback<ApiResponse<List<ApiRequest.ResponseItem>>> () {
            @Override
            public void onResponse(final ApiResponse<List<ApiRequest.ResponseItem>> apiResponse) {
                // Only FAIL counts as an error here, and its error is converted to a RequestError;
                // every other status is handled as success.
                if (apiResponse.getStatus() == ApiResponse.Status.FAIL) {
                    CallbackDispatcher.postError(callback, CallbackDispatcher.toRequestError(apiResponse.getError()));

                } else { // SUCCESS
                    final List<ApiRequest.ResponseItem> list = apiResponse.getBody();
                    try {
                        // The scan stops at the first item that parses to an array, so any later
                        // items are ignored.
                        for (final ApiRequest.ResponseItem item : list) {
                            if (!"response".equals(item.getKey())) {
                                final Object obj = ResponseParser.parse(item);
                                // Items that don't parse to a JSONArray are skipped rather than
                                // treated as errors, so the loop keeps looking.
                                if (obj instanceof JSONArray) {
                                    final JSONArray pageArray = (JSONArray) obj;
                                    final List<Page> pageList = CallbackDispatcher.parsePages(pageArray);
                                    CallbackDispatcher.postSuccess(callback, pageList);
                                    // Returning here keeps the fallback UNKNOWN error below from
                                    // also being posted after a success.
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // ignored
                    }
                    // Reached when no item gave an array or parsing threw JSONException, so the
                    // caller still receives an outcome.
                    CallbackDispatcher.postError(callback, RequestError.UNKNOWN);
                }
            }

            @Override
            public void onFailure(final ApiException.ErrorCause cause) {
                // A transport failure has no response body; its ErrorCause is converted to a
                // RequestError and posted.
                CallbackDispatcher.postError(callback, CallbackDispatcher.toRequestError(cause));
            }
        });
    }

    /**
     * Maps a single flag to its lowercase name; any other value leaves null.
     */
    private String toTypeName(final int targetType) {
        String ret = null;
        switch (targetType) {
            case TARGET_GPS:
                ret = "gps";
                break;
            case TARGET_WIFI:
                ret = "wifi";
                break;
            case TARGET_IBEACON:
                ret = "ibeacon";
                break;
            case TARGET_UBIQUITOUS:
                ret = "ubeacon";
                break;
            default:
                // Never
        }
        return ret;
    }

}
