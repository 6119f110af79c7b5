/*
 * Carries the category list and the index of the chosen category between screens as a single
 * Serializable intent extra.
 */
package jp.co.valralor.RocketBox.offlinecache;

import java.io.Serializable;

/**
 * Manage intent extra params
 */
public class OfflineCacheActivityExtra implements Serializable {


    private static final long serialVersionUID = 8451678950649277473L;

    private OfflineCacheCategoryArrayList mCategories;
    /**
     * Zero selects the first category. The selected-cache, name and id getters need categories to
     * be set and this index to be in range.
     */
    private int mSelectedCategory = 0;

    public void setCategories(OfflineCacheCategoryArrayList cat) {
        mCategories = cat;
    }

    public OfflineCacheCategoryArrayList getCategories() {
        return mCategories;
    }

    public void setSelectedCategory(int c) {
        mSelectedCategory = c;
    }

    public int getSelectedCategory() {
        return mSelectedCategory;
    }

    public OfflineCacheArrayList getSelectedCaches() {
        return mCategories.get(mSelectedCategory).getCaches();
    }

    public String getSelectedCategoryName() {
        return mCategories.get(mSelectedCategory).getName();
    }

    public String getSelectedCategoryId() {
        return mCategories.get(mSelectedCategory).getId();
    }
}
