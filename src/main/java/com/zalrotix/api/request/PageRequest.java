package com.zalrotix.api.request;

import com.zalrotix.internal.util.CallbackDispatcher;
import com.zalrotix.internal.util.PageTaskExecutor;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.group.Page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request executor which responsible for preparing for retrieving {@link com.zalrotix.api.GeoPoint} by page.
 */
public final class PageRequest implements Request<Map<Page, List<GeoPoint>>> {

    /**
     * Copy of the builder's set, so later builder changes do not affect this request.
     */
    private final List<Page> pages;

    private PageRequest(Builder builder) {
        pages = new ArrayList<>(builder.pages);
    }

    @Override
    public void execute(final Callback<Map<Page, List<GeoPoint>>> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        JSONObject params = new JSONObject();
        JSONArray pageArray = new JSONArray();
        try {
            for (Page page : pages) {
                JSONObject pageObject = new JSONObject();
                // A page whose point type has no name cannot be sent; one such page fails the
                // whole request before anything goes out.
                String typeName = PageTaskExecutor.pointTypeName(page.getPointType());
                if (typeName != null) {
                    pageObject.put("type", typeName);
                    pageObject.put("page", page.getId());
                    pageArray.put(pageObject);
                } else {
                    // Reported through the callback rather than thrown, on the same path as other
                    // request errors.
                    CallbackDispatcher.dispatch(callback, RequestError.INVALID_REQUEST);
                    return;
                }
            }
            params.put("value", pageArray);
        } catch (JSONException ignored) {
        }
        // Reached only when every page got a name, so params holds one entry per page, in list
        // order.
        PageTaskExecutor taskExecutor = new PageTaskExecutor(pages, PageTaskExecutor.ApiVersion.V2, params);
        taskExecutor.execute(callback);
    }

    /**
     * A builder class of {@link com.zalrotix.api.request.PageRequest}.
     */
    public static final class Builder {

        /**
         * A set, so a page added twice (by Page.equals) is sent once.
         */
        private Set<Page> pages = new HashSet<>();

        /**
         * Add a {@link com.zalrotix.api.group.Page} to the request.
         * @param page A page to be registered.
         * @return {@link com.zalrotix.api.request.PageRequest.Builder} instance.
         */
        public Builder addPage(Page page) {
            if (page == null) {
                throw new IllegalArgumentException("page must not be null.");
            }
            pages.add(page);
            return this;
        }

        /**
         * Add multiple {@link com.zalrotix.api.group.Page}s.
         * @param pages List of target pages.
         * @return {@link com.zalrotix.api.request.PageRequest.Builder} instance.
         */
        public Builder addPages(List<Page> pages) {
            if (pages == null) {
                throw new IllegalArgumentException("pages must not be null.");
            }
            this.pages.addAll(pages);
            return this;
        }

        /**
         * Build a {@link com.zalrotix.api.request.PageRequest} instance.
         * At least, one page must be added.
         * @return {@link com.zalrotix.api.request.PageRequest} instance.
         */
        public PageRequest build() {
            if (this.pages.isEmpty()) {
                throw new IllegalArgumentException("pages must set at least one.");
            }
            return new PageRequest(this);
        }
    }
}
