/*
 * A typed, serializable list of categories that OfflineCacheActivityExtra carries in an intent.
 */
package jp.co.valralor.RocketBox.offlinecache;

import java.util.ArrayList;

public class OfflineCacheCategoryArrayList extends ArrayList<OfflineCacheCategory> {
    private static final long serialVersionUID = -7863726759148557525L;
}
