/*
 * Looks up pages around a coordinate, grouped by mesh, and returns them with the search range the
 * server used. The builder requires the GPS target bit and a coordinate. execute sends a GPS_META
 * request with the target names plus latitude and longitude as plain decimal strings. The item
 * named "response" supplies the overall search range, and each group item supplies one mesh, its
 * own range and its pages. Success requires a parsed search range. A JSON error, or a "response"
 * item that is not an object, ends in UNKNOWN.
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
import com.zalrotix.internal.net.api.GroupResponseItem;
import com.zalrotix.internal.net.api.ResponseParser;
import com.zalrotix.internal.util.CallbackDispatcher;
import com.zalrotix.api.group.Coordinate;
import com.zalrotix.api.group.Mesh;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.Range;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyMeshRequest implements Request<NearbyMeshRequest.Response> {

    /**
     * Allow gps target.
     */
    public static final int TARGET_GPS = 1;

    /**
     * GPS is the only defined bit, so the mask is 1 and setTypes(2) is rejected.
     */
    private static final int TARGET_MASK = TARGET_GPS;
    private static final String RESPONSE_KEY = "response";

    private final int targetTypes;
    private final Coordinate coordinate;

    private NearbyMeshRequest(Builder builder) {
        this.targetTypes = builder.targetTypes;
        this.coordinate = builder.coordinate;
    }

    @Override
    public void execute(final Callback<Response> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        JSONArray value = new JSONArray();
        // The builder guarantees the GPS bit, so value is ["gps"].
        if ((this.targetTypes & TARGET_GPS) != 0) {
            value.put("gps");
        }
        JSONObject params = new JSONObject();
        try {
            params.put("value", value);
            // toPlainString avoids exponent notation. For example, 1.0E-5 is sent as "0.000010",
            // and 35.6812 as "35.6812".
            params.put("lat", BigDecimal.valueOf(coordinate.getLatitude()).toPlainString());
            params.put("lon", BigDecimal.valueOf(coordinate.getLongitude()).toPlainString());
        } catch (JSONException ignored) {
        }
        ApiRequest request = ((ApiRequestBuilder) new ApiRequestBuilder()
                .setType(ApiRequestType.GPS_META)
                .setParams(params))
                .build();
        // Each branch dispatches once: a status error, the Response, or UNKNOWN.
        RequestClient.getInstance().send(request, new ResponseCallback<ApiResponse<List<ResponseItem>>>() {
            @Override
            public void onResponse(ApiResponse<List<ResponseItem>> response) {
                if (response.getStatus() == ApiResultStatus.FAIL) {
                    ApiException.ErrorCause error = response.getError();
                    CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
                } else {
                    Map<Mesh, List<Page>> meshPages = new HashMap<>();
                    // Stays null unless a "response" item parses, and null means failure below.
                    Range searchRange = null;
                    try {
                        for (ResponseItem item : response.getItems()) {
                            // Parsed before the name check, so both branches share the result.
                            Object parsed = ResponseParser.parse(item);
                            if (RESPONSE_KEY.equals(item.getName())) {
                                if (parsed instanceof JSONObject) {
                                    JSONObject object = (JSONObject) parsed;
                                    searchRange = parseRange(object);
                                } else {
                                    // A non-object "response" item stops the scan, leaving later
                                    // meshes unread.
                                    break;
                                }
                            } else if (item instanceof GroupResponseItem) {
                                // Group items that do not parse to an object are skipped.
                                if (parsed instanceof JSONObject) {
                                    JSONObject meshObject = (JSONObject) parsed;
                                    // id
                                    String id = meshObject.getString("sb_id");
                                    Range meshRange = parseRange(meshObject);
                                    // A later mesh that equals an earlier Mesh key replaces its
                                    // pages.
                                    meshPages.put(new Mesh(id, meshRange), CallbackDispatcher.toPages(meshObject.getJSONArray("value")));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Reset so that any parse error fails the whole request instead of
                        // returning partial meshes.
                        searchRange = null;
                    }
                    // A range with zero meshes still succeeds with an empty map. Meshes without a
                    // range do not.
                    if (searchRange != null) {
                        CallbackDispatcher.dispatch(callback, new Response(searchRange,  meshPages));
                    } else {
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
     * range_x gives [left, right] and range_y gives [top, bottom]. For example, x [139.7, 139.8]
     * and y [35.7, 35.6] give corners Coordinate(35.7, 139.7) and Coordinate(35.6, 139.8).
     */
    private Range parseRange(JSONObject object) throws JSONException {
        JSONArray rangeX = object.getJSONArray("range_x");
        JSONArray rangeY = object.getJSONArray("range_y");
        int rangeXSize = rangeX.length();
        // Both arrays must hold exactly two values. Otherwise the JSONException propagates and
        // execute reports UNKNOWN.
        if (rangeXSize != 2 || rangeXSize != rangeY.length()) {
            throw new JSONException("invalid format response : " + object.toString());
        }
        double left = rangeX.getDouble(0);
        double right = rangeX.getDouble(1);
        double top = rangeY.getDouble(0);
        double bottom = rangeY.getDouble(1);
        Range range = new Range(new Coordinate(top, left), new Coordinate(bottom, right));
        return range;
    }

    /**
     * A builder class of {@link com.zalrotix.api.request.NearbyMeshRequest}.
     */
    public static final class Builder {

        /**
         * Both start unset, so build() fails until setTypes and setCoordinate have been called.
         */
        private int targetTypes;
        private Coordinate coordinate;

        /**
         * Set the target types of the request.
         * At least, one target type must be set.
         * @return {@link com.zalrotix.api.request.NearbyMeshRequest.Builder} instance.
         */
        public Builder setTypes(int targetTypes) {
            if ((targetTypes & TARGET_MASK) == 0) {
                throw new IllegalArgumentException("targetTypes must be selected at least one.");
            }
            this.targetTypes = targetTypes;
            return this;
        }

        /**
         * Set a {@link com.zalrotix.api.group.Coordinate} as a search center.
         * @param coordinate A {@link com.zalrotix.api.group.Coordinate}.
         * @return {@link com.zalrotix.api.request.NearbyMeshRequest.Builder} instance.
         */
        public Builder setCoordinate(Coordinate coordinate) {
            if (coordinate == null) {
                throw new IllegalArgumentException("coordinate must not be null.");
            }
            this.coordinate = coordinate;
            return this;
        }

        /**
         * Build a {@link com.zalrotix.api.request.NearbyMeshRequest} instance.
         * Target type and its coordinate must be set.
         * @return {@link com.zalrotix.api.request.NearbyMeshRequest} instance.
         */
        public NearbyMeshRequest build() {
            // Checked again here because either setter may have been skipped.
            if ((this.targetTypes & TARGET_MASK) == 0) {
                throw new IllegalArgumentException("targetTypes must be selected at least one.");
            }
            if (this.coordinate == null) {
                throw new IllegalArgumentException("coordinate must be set.");
            }
            return new NearbyMeshRequest(this);
        }
    }

    /**
     * A response instance of nearby (around) page request.
     */
    public final class Response {

        /**
         * Held as passed in, and getMeshPages returns this same map.
         */
        private final Range searchRange;
        private final Map<Mesh, List<Page>> meshPages;

        private Response(Range searchRange,  Map<Mesh, List<Page>> meshPages) {
            this.searchRange = searchRange;
            this.meshPages = meshPages;
        }

        /**
         * Fetch a search rage which used to search around the page.
         * @return A search rage.
         */
        public Range getSearchRange() {
            return searchRange;
        }

        /**
         * Fetch around (nearby) page list corresponded to each mesh.
         * @return Around page list grouped by mesh.
         */
        public Map<Mesh, List<Page>> getMeshPages() {
            return meshPages;
        }
    }
}
