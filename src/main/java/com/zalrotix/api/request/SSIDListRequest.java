/*
 * Fetches a list of SSID strings through an SSID_LIST request that has no parameters. Only the
 * item named "ssid_list_gz" is read, and it must parse to a JSON array of objects that each hold
 * an "ssid" string. The first matching item ends the scan, whether it succeeds or not. The
 * isDispatched flag makes the callback receive UNKNOWN whenever no list was delivered.
 */
package com.zalrotix.api.request;

import com.zalrotix.internal.net.ApiException;
import com.zalrotix.internal.net.RequestClient;
import com.zalrotix.internal.net.ResponseCallback;
import com.zalrotix.internal.net.api.ApiRequest;
import com.zalrotix.internal.net.api.ApiRequest.ApiRequestBuilder;
import com.zalrotix.internal.net.api.ApiRequest.ApiRequestType;
import com.zalrotix.internal.net.api.ApiRequest.ResponseItem;
import com.zalrotix.internal.net.api.ApiResponse;
import com.zalrotix.internal.net.api.ApiResponse.ApiResultStatus;
import com.zalrotix.internal.net.api.ResponseParser;
import com.zalrotix.internal.util.CallbackDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SSIDListRequest implements Request<List<String>> {

    private static final String SSID_LIST_KEY = "ssid_list_gz";

    @Override
    public void execute(final Callback<List<String>> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        ApiRequest request = new ApiRequestBuilder().
                setType(ApiRequestType.SSID_LIST)
                .build();
        RequestClient.getInstance().send(request, new ResponseCallback<ApiResponse<List<ResponseItem>>>() {
            @Override
            public void onResponse(ApiResponse<List<ResponseItem>> response) {
                if (response.getStatus() == ApiResultStatus.FAIL) {
                    ApiException.ErrorCause error = response.getError();
                    CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
                } else {
                    // Set only after the list is dispatched. Every other way out of the loop
                    // leaves it false.
                    boolean isDispatched = false;
                    List<ResponseItem> items = response.getItems();
                    for (ResponseItem item : items) {
                        // Items with other names are skipped.
                        if (SSID_LIST_KEY.equals(item.getName())) {
                            Object parsed = ResponseParser.parse(item);
                            if (parsed instanceof JSONArray) {
                                JSONArray array = (JSONArray) parsed;
                                List<String> ssidList = new ArrayList<>();
                                int size = array.length();
                                try {
                                    // A single object without "ssid" throws, so no partial list is
                                    // delivered.
                                    for (int index = 0; index < size; index++) {
                                        JSONObject object = array.getJSONObject(index);
                                        String ssid = object.getString("ssid");
                                        ssidList.add(ssid);
                                    }
                                    // success
                                    CallbackDispatcher.dispatch(callback, ssidList);
                                    isDispatched = true;
                                    // Stops the scan once the list has been delivered.
                                    break;
                                } catch (JSONException ignored) {
                                    break;
                                }
                            } else {
                                // A non-array item under the key also ends the scan without
                                // success.
                                break;
                            }
                        }
                    }
                    // Covers a missing key, a non-array value, a parse failure and an empty item
                    // list.
                    if (!isDispatched) {
                        CallbackDispatcher.dispatch(callback, RequestError.UNKNOWN);
                    }
                }
            }

            @Override
            public void onError(ApiException.ErrorCause error) {
                // Transport-level failures are converted the same way as FAIL statuses.
                CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
            }
        });
    }
}
