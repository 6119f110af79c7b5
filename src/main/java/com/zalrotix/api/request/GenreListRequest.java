/*
 * Fetches the genres available for a chosen set of location target kinds and delivers them to a
 * Callback. The builder rejects a bit set with no known target bit. execute turns the bits into an
 * array of wire names and sends a GENRE_LIST request through the shared RequestClient. Every
 * response item other than the one named "response" is parsed into Genre objects, which are
 * gathered in a set so that entries comparing equal are kept once. Status failures are mapped to a
 * RequestError, and malformed data to UNKNOWN.
 */
package com.zalrotix.api.request;

import android.util.SparseArray;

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
import com.zalrotix.api.group.Genre;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenreListRequest implements Request<List<Genre>> {

    /**
     * Allow gps target.
     */
    public static final int TARGET_GPS = 1;

    /**
     * Allow Wi-Fi target.
     */
    public static final int TARGET_WIFI = 1 << 1;

    /**
     * Allow iBeacon target.
     */
    public static final int TARGET_IBEACON = 1 << 2;

    /**
     * Allow Ubiquitous target.
     */
    public static final int TARGET_UBIQUITOUS = 1 << 3;

    /**
     * Allow trackR target.
     */
    public static final int TARGET_TRACKR = 1 << 4;

    /**
     * Union of the five defined bits, binary 11111 = 31. For example 32 & 31 == 0 is rejected,
     * while 33 passes because bit 1 is set.
     */
    private static final int TARGET_MASK = TARGET_GPS | TARGET_WIFI | TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR;
    private static final SimpleDateFormat DATE_FORMAT;
    private static final SparseArray<String> TARGET_NAMES;
    static {
        // The English locale keeps parsing independent of the device locale, and the UTC zone
        // makes every date string read as UTC.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Maps each single target bit to its wire name. SparseArray keeps keys in ascending order,
        // so names are always emitted in bit order.
        TARGET_NAMES = new SparseArray<>();
        TARGET_NAMES.put(TARGET_GPS, "gps");
        TARGET_NAMES.put(TARGET_WIFI, "wifi");
        TARGET_NAMES.put(TARGET_IBEACON, "ibeacon");
        // The ubiquitous bit goes on the wire as "ubeacon", a name not taken from the constant.
        TARGET_NAMES.put(TARGET_UBIQUITOUS, "ubeacon");
        TARGET_NAMES.put(TARGET_TRACKR, "trackr");
    }

    /**
     * Raw bit set from the builder. It holds at least one bit of TARGET_MASK and may also carry
     * unknown bits, which addTargetNames ignores.
     */
    private final int targetTypes;

    private GenreListRequest(Builder builder) {
        this.targetTypes = builder.targetTypes;
    }

    @Override
    public void execute(final Callback<List<Genre>> callback) {
        // Rejected at once because results can only be delivered through the callback.
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        // For example, targetTypes 5 (GPS | IBEACON) yields ["gps","ibeacon"], sent as
        // {"value":[...]}.
        JSONArray target_types = new JSONArray();
        addTargetNames(this.targetTypes, target_types);
        JSONObject params = new JSONObject();
        try {
            params.put("value", target_types);
        } catch (JSONException ignored) {
        }
        ApiRequest request = ((ApiRequestBuilder) new ApiRequestBuilder()
                .setType(ApiRequestType.GENRE_LIST)
                .setParams(params))
                .build();
        // Runs asynchronously, and each branch below dispatches one result or one error.
        RequestClient.getInstance().send(request, new ResponseCallback<ApiResponse<List<ResponseItem>>>() {
            @Override
            public void onResponse(ApiResponse<List<ResponseItem>> response) {
                if (response.getStatus() == ApiResultStatus.FAIL) {
                    ApiException.ErrorCause error = response.getError();
                    CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
                } else {
                    List<ResponseItem> items = response.getItems();
                    // A set, so a genre that appears in several items or arrays is reported once.
                    Set<Genre> genres = new HashSet<>();
                    try {
                        for (ResponseItem item : items) {
                            // Every item except "response" must parse to a JSONArray of objects,
                            // each with a "value" array of genre objects holding sb_id, name and
                            // date.
                            if (!"response".equals(item.getName())) {
                                Object parsed = ResponseParser.parse(item);
                                if (parsed instanceof JSONArray) {
                                    JSONArray genreValue = (JSONArray) parsed;
                                    int size = genreValue.length();
                                    for (int index = 0; index < size; index++) {
                                        JSONObject object = genreValue.getJSONObject(index);
                                        JSONArray valueArray = object.getJSONArray("value");
                                        int singleSize = valueArray.length();
                                        for (int singleIndex = 0; singleIndex < singleSize; singleIndex++) {
                                            JSONObject genreObject = valueArray.getJSONObject(singleIndex);
                                            // A missing key, or a date that does not match the
                                            // pattern, throws. That aborts the whole result with
                                            // UNKNOWN rather than skipping one genre.
                                            genres.add(new Genre(
                                                    genreObject.getString("sb_id"),
                                                    genreObject.getString("name"),
                                                    DATE_FORMAT.parse(genreObject.getString("date"))));
                                        }
                                    }
                                } else {
                                    // A single non-array item fails the whole request even after
                                    // earlier items parsed. The return prevents a second dispatch.
                                    CallbackDispatcher.dispatch(callback, RequestError.UNKNOWN);
                                    return;
                                }
                            }
                        }
                        // Copied into a list whose order follows HashSet iteration, not response
                        // order.
                        CallbackDispatcher.dispatch(callback, new ArrayList<>(genres));
                    } catch (JSONException | ParseException e) {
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
     * Walks the registered bits and appends the name of each bit present in targets, changing
     * array in place. Bits outside TARGET_NAMES produce nothing.
     */
    private void addTargetNames(int targets, JSONArray array) {
        int size = TARGET_NAMES.size();
        for (int i = 0; i < size; i++) {
            int key = TARGET_NAMES.keyAt(i);
            if ((targets & key) != 0) {
                array.put(TARGET_NAMES.get(key));
            }
        }
    }

    /**
     * A builder class of {@link com.zalrotix.api.request.GenreListRequest}.
     */
    public static final class Builder {

        /**
         * Starts at 0, so build() without a prior setTypes call throws.
         */
        private int targetTypes = 0;

        /**
         * Set the target types of the request.
         * At least, one target type must be set.
         * @return {@link com.zalrotix.api.request.GenreListRequest.Builder} instance.
         */
        public Builder setTypes(int targetTypes) {
            // Values such as 0 or 64 are rejected here. The value is then stored unmasked.
            if ((targetTypes & TARGET_MASK) == 0) {
                throw new IllegalArgumentException("targetTypes must be selected at least one.");
            }
            this.targetTypes = targetTypes;
            return this;
        }

        public GenreListRequest build() {
            // Checked again because setTypes may never have been called.
            if ((targetTypes & TARGET_MASK) == 0) {
                throw new IllegalArgumentException("targetTypes must be selected at least one.");
            }
            return new GenreListRequest(this);
        }
    }
}
