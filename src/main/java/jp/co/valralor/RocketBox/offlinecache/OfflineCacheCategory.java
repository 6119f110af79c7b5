/*
 * A named, identified group of offline caches; addCache builds each cache from its id, name and
 * URL and appends it to the group's own list.
 */
package jp.co.valralor.RocketBox.offlinecache;

import java.io.Serializable;

public class OfflineCacheCategory implements Serializable {

    private static final long serialVersionUID = -1823398695426770611L;
    private String m_Name;
    private String m_Id;
    /**
     * Starts empty so getCaches never returns null. Callers receive this live list, so changes
     * they make alter the category.
     */
    OfflineCacheArrayList m_Caches = new OfflineCacheArrayList();

    public String getName() {
        return m_Name;
    }

    public String getId() {
        return m_Id;
    }

    public void setId(String id) {
        m_Id = id;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public void addCache(String id, String name, String url) {
        OfflineCache cache = new OfflineCache(id, name, url);
        m_Caches.add(cache);
    }

    public int getCacheCount() {
        return m_Caches.size();
    }

    public OfflineCacheArrayList getCaches() {
        return m_Caches;
    }
}
