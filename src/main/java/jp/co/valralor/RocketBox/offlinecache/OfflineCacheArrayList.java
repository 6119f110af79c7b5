/*
 * A list of caches that picks out the entries needing a download. An entry needs one when it is
 * flagged as updatable or its locale-specific save directory does not exist. getDownloadArray
 * returns those entries and getDownloadSize totals their sizes.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class OfflineCacheArrayList extends ArrayList<OfflineCache> {

    private static final long serialVersionUID = 8591972648744159006L;

    /**
     * 更新可能なキャッシュまたは保存ディレクトリが無いキャッシュから構成されるリストを返す.
     *
     * @param context
     * @return
     */
    public OfflineCacheArrayList getDownloadArray(Context context) {
        OfflineCacheArrayList ret = new OfflineCacheArrayList();
        for (OfflineCache cache : this) {
            File directory = cache.getSaveDirectory(context);
            // キャッシュ更新可能か判断
            boolean isUpdate = cache.getIsUpdate();
            // This rule must stay the same as in getDownloadSize so that the listed caches and the
            // reported traffic agree.
            if (isUpdate || !directory.exists()) {
                ret.add(cache);
            }
        }
        return ret;
    }

    /**
     * 更新可能なキャッシュ全ダウンロードによるトラフィック.
     *
     * @param context
     * @return
     */
    public Long getDownloadSize(Context context) {
        Long ret = 0L;
        for (OfflineCache cache : this) {
            File directory = cache.getSaveDirectory(context);
            // キャッシュ更新可能か判断
            boolean isUpdate = cache.getIsUpdate();
            if (isUpdate || !directory.exists()) {
                // The size comes from the update check, so every counted cache must have been
                // checked first. For sizes 10, 20 and 30, where only the first is updatable, the
                // second has no directory and the third is present and current, the total is 30.
                Long size = cache.getDownloadSize();
                ret += size;
            }
        }
        return ret;
    }

}
