/*
 * Fetches, for each requested genre, the pages matching the chosen target kinds, and returns a map
 * from genre to page list. The builder keeps a genre-to-bitmask map and ORs the masks when a genre
 * is added again. execute expands each entry into one {"type","sb_id"} object per set bit and
 * sends a GENRE_META request. Response group items are matched back to requested genres by sb_id
 * and their pages appended. Any requested genre left unmatched gets an empty list, so a successful
 * result has a key for every requested genre. Status failures map to a RequestError, and malformed
 * JSON to UNKNOWN.
 */
package com.zalrotix.api.request;

import android.util.Pair;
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
import com.zalrotix.internal.net.api.GroupResponseItem;
import com.zalrotix.internal.net.api.ResponseParser;
import com.zalrotix.internal.util.CallbackDispatcher;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.group.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenreRequest implements Request<Map<Genre, List<Page>>> {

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
     * Union of the five bits (31). Used by addGenre to reject masks with no known bit.
     */
    private static final int TARGET_MASK = TARGET_GPS | TARGET_WIFI | TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR;
    /**
     * Iterated in ascending key order, so each genre's type objects follow bit order.
     */
    private static final SparseArray<String> TARGET_NAMES;
    static {
        TARGET_NAMES = new SparseArray<>();
        TARGET_NAMES.put(TARGET_GPS, "gps");
        TARGET_NAMES.put(TARGET_WIFI, "wifi");
        TARGET_NAMES.put(TARGET_IBEACON, "ibeacon");
        TARGET_NAMES.put(TARGET_UBIQUITOUS, "ubeacon");
        TARGET_NAMES.put(TARGET_TRACKR, "trackr");
    }

    /**
     * A private copy of the builder's map, so adding genres to the builder later does not change a
     * built request.
     */
    private final Map<Genre, Integer> genreTargets;

    private GenreRequest(Builder builder) {
        this.genreTargets = new HashMap<>(builder.genreTargets);
    }

    @Override
    public void execute(final Callback<Map<Genre, List<Page>>> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        // Flattens every genre into one array. For example, genre "g1" with mask 3 adds
        // {"type":"gps","sb_id":"g1"} and {"type":"wifi","sb_id":"g1"}. The order across genres
        // follows HashMap iteration.
        JSONObject params = new JSONObject();
        JSONArray value = new JSONArray();
        try {
            for (Map.Entry<Genre, Integer> genreTarget : genreTargets.entrySet()) {
                putGenreTargets(genreTarget.getValue(), value, genreTarget.getKey());
            }
            params.put("value", value);
        } catch (JSONException ignored) {
        }
        ApiRequest request = ((ApiRequestBuilder) new ApiRequestBuilder()
                .setType(ApiRequestType.GENRE_META)
                .setParams(params))
                .build();
        // Each branch below ends in one dispatch: a status error, UNKNOWN, or the result map.
        RequestClient.getInstance().send(request, new ResponseCallback<ApiResponse<List<ResponseItem>>>() {
            @Override
            public void onResponse(ApiResponse<List<ResponseItem>> response) {
                if (response.getStatus() == ApiResultStatus.FAIL) {
                    ApiException.ErrorCause error = response.getError();
                    CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
                } else {
                    Map<Genre, List<Page>> result = new HashMap<>();
                    List<ResponseItem> items = response.getItems();
                    try {
                        for (ResponseItem item : items) {
                            // Only GroupResponseItem instances are read. Other items, and group
                            // items that do not parse to a JSONObject, are skipped without
                            // failing.
                            if (item instanceof GroupResponseItem) {
                                Object parsed = ResponseParser.parse(item);
                                if (parsed instanceof JSONObject) {
                                    JSONObject genreObject = (JSONObject) parsed;
                                    // A missing sb_id throws JSONException, which fails the whole
                                    // request.
                                    String sb_id = genreObject.getString("sb_id");
                                    Map.Entry<Genre, Integer> target = null;
                                    // Linear search, because the response carries only the id. The
                                    // first requested genre with that id wins.
                                    for (Map.Entry<Genre, Integer> entry : genreTargets.entrySet()) {
                                        if (entry.getKey().getId().equals(sb_id)) {
                                            target = entry;
                                            break;
                                        }
                                    }
                                    // Items whose sb_id matches no requested genre are dropped.
                                    if (target != null) {
                                        List<Page> pages = CallbackDispatcher.toPages(genreObject.getJSONArray("value"));
                                        // Several items for the same genre, such as one per target
                                        // type, are merged by appending their pages.
                                        if (result.containsKey(target.getKey())) {
                                            result.get(target.getKey()).addAll(pages);
                                        } else {
                                            result.put(target.getKey(), pages);
                                        }
                                    }
                                }
                            }
                        }
                        // Fills the gaps with empty lists. For example, with 3 genres requested
                        // and 1 returned, the other 2 map to empty lists, so callers can look up
                        // any requested genre.
                        if (result.size() != genreTargets.size()) {
                            // ensure all items are added to the result map (empty list)
                            List<Genre> all = new ArrayList<>(genreTargets.keySet());
                            all.removeAll(result.keySet());
                            for (Genre genre : all) {
                                result.put(genre, new ArrayList<Page>());
                            }
                        }
                    } catch (JSONException e) {
                        // The return keeps a partially built map from being dispatched.
                        CallbackDispatcher.dispatch(callback, RequestError.UNKNOWN);
                        return;
                    }
                    CallbackDispatcher.dispatch(callback, result);
                }
            }

            @Override
            public void onError(ApiException.ErrorCause error) {
                CallbackDispatcher.dispatch(callback, CallbackDispatcher.toRequestError(error));
            }
        });
    }

    /**
     * Adds one object per set bit, pairing the bit's wire name with the genre id. Its
     * JSONException is swallowed by execute.
     */
    private void putGenreTargets(int targets, JSONArray array, Genre genre) throws JSONException {
        int size = TARGET_NAMES.size();
        for (int i = 0; i < size; i++) {
            int key = TARGET_NAMES.keyAt(i);
            if ((targets & key) != 0) {
                array.put(new JSONObject()
                        .put("type", TARGET_NAMES.get(key))
                        .put("sb_id", genre.getId()));
            }
        }
    }

    /**
     * A builder class of {@link com.zalrotix.api.request.GenreRequest}.
     */
    public static final class Builder {

        /**
         * Key equality follows Genre's equals and hashCode, so equal genres share one entry.
         */
        private Map<Genre, Integer> genreTargets = new HashMap<>();

        /**
         * Add a {@link com.zalrotix.api.group.Genre} and target type to the request. If you want to request with other genre, you can also add another genre.
         * At least, any one of the genre must be registered.
         * @param genre A genre to be registered.
         * @param targetTypes A target type of the genre.
         * @return {@link com.zalrotix.api.request.GenreRequest.Builder} instance.
         */
        public Builder addGenre(Genre genre, int targetTypes) {
            if (genre == null) {
                throw new IllegalArgumentException("genre must not be null.");
            }
            if ((targetTypes & TARGET_MASK) == 0) {
                throw new IllegalArgumentException("targetTypes must be selected at least one.");
            }
            // Masks merge. addGenre(g, TARGET_GPS) followed by addGenre(g, TARGET_WIFI) stores 3.
            Integer value = this.genreTargets.get(genre);
            if (value != null) {
                this.genreTargets.put(genre, value | targetTypes);
            } else {
                this.genreTargets.put(genre, targetTypes);
            }
            return this;
        }

        /**
         * Add multiple genre and its target type pairs.
         * @param genres List of target genre.
         * @return {@link com.zalrotix.api.request.GenreRequest.Builder} instance.
         */
        public Builder addGenres(List<Pair<Genre, Integer>> genres) {
            if (genres == null) {
                throw new IllegalArgumentException("genres must not be null.");
            }
            int index = 0;
            try {
                for (Pair<Genre, Integer> pair : genres) {
                    // A null mask becomes 0, which fails the mask check, so it is rejected like an
                    // empty mask.
                    addGenre(pair.first, pair.second != null ? pair.second : 0);
                    index++;
                }
            } catch (IllegalArgumentException e) {
                // Rethrown with the zero-based index of the failing pair. Pairs before it stay in
                // the builder.
                throw new IllegalArgumentException(e.getMessage() + " index:" + index);
            }
            return this;
        }

        /**
         * Build a {@link com.zalrotix.api.request.GenreRequest} instance.
         * At least, one genre must be added.
         * @return {@link com.zalrotix.api.request.GenreRequest} instance.
         */
        public GenreRequest build() {
            // build() requires at least one genre. Each stored mask was already checked by
            // addGenre.
            if (genreTargets.isEmpty()) {
                throw new IllegalArgumentException("genre must set at least one.");
            }
            return new GenreRequest(this);
        }
    }
}
