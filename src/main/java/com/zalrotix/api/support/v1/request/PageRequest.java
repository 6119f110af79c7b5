package com.zalrotix.api.support.v1.request;

import com.zalrotix.core.request.PageTaskExecutor;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.group.Page;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.request.Callback;
import com.zalrotix.api.request.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request which retrieves the information of Pages identified by the specified Page identifier.
 * @deprecated This class is deprecated.
 */
@Deprecated
public class PageRequest implements Request<Map<Page, List<GeoPoint>>> {

    /**
     * Holds the builder's own list, not a copy, so pages added to that builder after build() also
     * appear in this request.
     */
    private final List<Page> pages;

    private PageRequest(Builder builder) {
        this.pages = builder.pages;
    }

    @Override
    public void execute(Callback<Map<Page, List<GeoPoint>>> callback) {

        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();
        // The type comes from the first page only. The builder makes every page share one
        // PointType, and build() guarantees at least one page, so the type is never left null.
        String type = null;
        try {
            for (Page page : pages) {
                if (type == null) {
                    type = PageTaskExecutor.toTypeName(page.getPointType());
                }
                // Ids are sent in the order added, without removing duplicates; a page added twice
                // is sent twice.
                array.put(page.getId());
            }
            body.put("value", array);
            body.put("type", type);
        } catch (JSONException e) {
            // ignored
        }

        new PageTaskExecutor(pages, PageTaskExecutor.ApiVersion.V1, body).execute(callback);
    }

    /**
     * Create an instance of {@code PageRequest}.
     * @deprecated This class is deprecated.
     */
    @Deprecated
    public static final class Builder {

        private List<Page> pages;

        private PointType pointType;

        /**
         * Specify the {@link PointType} of Pages.
         *
         * @param targetType the type of point which is targeted
         * @throws IllegalArgumentException if {@code targetType} is null or {@link PointType#TRACKR}
         */
        public Builder(PointType targetType) {
            if (targetType == null) {
                throw new IllegalArgumentException("targetType must not be null.");
            }
            // Rejecting TRACKR here means no page of that type can ever reach execute.
            if (targetType == PointType.TRACKR) {
                throw new IllegalArgumentException("TrackR is not supported.");
            }
            this.pointType = targetType;
            this.pages = new ArrayList<>();
        }

        /**
         * Add a Page which has information to be requested to this request.
         *
         * @param page the Page which has information to be requested
         * @return this builder
         * @throws IllegalArgumentException if {@code page} is null or the {@link PointType} of the Page is
         *      not equal to {@code PointType} which are specified by {@link #Builder(PointType)}
         */
        public Builder addPage(Page page) {
            if (page == null) {
                throw new IllegalArgumentException("page must not be null.");
            }
            // Every page must match the builder's type; execute depends on this when it reads the
            // type from the first page.
            if (page.getPointType() != this.pointType) {
                throw new IllegalArgumentException("Illegal target point type.");
            }
            this.pages.add(page);
            return this;
        }

        /**
         * Add all Pages which specified by {@code pages} to this request.
         *
         * @param pages the list of Pages to be requested
         * @return this builder
         * @throws IllegalArgumentException if {@code pages} is null
         */
        public Builder addPages(List<Page> pages) {
            if (pages == null) {
                throw new IllegalArgumentException("pages must not be null.");
            }
            // Pages are added one at a time, so an invalid element throws after the earlier ones
            // are already in the builder.
            for (Page p : pages) {
                addPage(p);
            }
            return this;
        }

        /**
         * Build {@code PageRequest}.
         *
         * @return an instance of {@code PageRequest}
         * @throws IllegalArgumentException if no Pages are added
         */
        public PageRequest build() {
            // At least one page is required, so that execute can take the type from the first
            // page.
            if (this.pages.isEmpty()) {
                throw new IllegalArgumentException("pages must be set at least one.");
            }
            return new PageRequest(this);
        }
    }
}
