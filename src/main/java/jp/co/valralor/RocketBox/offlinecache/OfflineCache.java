/*
 * Describes one downloadable offline content package by id, display name and relative URL, plus a
 * download size and update flag that OfflineCacheUpdateCheckTask fills in. The relative URL drives
 * everything else: the remote URL, the directory name from the part before its first dot, the
 * locale-suffixed local save directory and the SharedPreferences name. The save directory can be
 * measured and deleted recursively. It is Serializable so lists of caches can travel in intent
 * extras.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import jp.co.valralor.RocketBox.R;

public class OfflineCache implements Serializable {

    private static final long serialVersionUID = 7362752398037982141L;

    private String m_Id;
    private String m_Name;
    private String m_URL;
    /**
     * Null until setDownloadSize is called; the update check task sets it from the Content-Length
     * header.
     */
    private Long m_DownloadSize;
    /**
     * Defaults to false; the update check task sets it by comparing remote and local Last-Modified
     * dates.
     */
    private boolean m_IsUpdate;

    public OfflineCache(String id, String name, String url) {
        m_Id = id;
        m_Name = name;
        m_URL = url;
    }

    public String getDownloadURL(Context context) {
        // Plain concatenation with no separators added, so each resource string must carry its own
        // slashes.
        return context.getString(R.string.preload_url) + context.getString(R.string.preload) + m_URL;
    }

    /**
     * ダウンロード後のディレクトリ名.
     *
     * @return ディレクトリ名
     */
    public String getDownloadDir() {
        // Keeps the text before the first literal dot: "maps.zip" gives "maps", "a.b.zip" gives
        // "a", and a URL without a dot is returned whole.
        return m_URL.split("\\.")[0];
    }

    public String getPreferenceName(Context context) {
        Uri url = Uri.parse(getLocalPath(context));
        // URLを手動で区切る.
        String id = url.getPath();
        if (url.getPathSegments().size() > 1) {
            id = "/" + url.getPathSegments().get(0) + "/" + url.getPathSegments().get(1);
        }
        Locale local = Locale.getDefault();
        return id.replace("/", "_") + "-" + local.getLanguage();
    }

    public File getSaveDirectory(Context context) {
        String dir;
        // Uses the external cache directory when external storage is mounted, and the internal
        // files directory otherwise.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            dir = context.getExternalCacheDir().toString();
        } else {
            dir = context.getFilesDir().toString();
        }
        // 中国語多言語対応
        Locale local = Locale.getDefault();
        // For "maps" the suffix is "maps-zh-rTW" under a zh_TW locale and "maps-en" under English.
        if (local.getLanguage().equalsIgnoreCase("zh")) {
            // 中国語の場合、-r{国名}を追加する
            // file_path + preload + download_dir + -{language}-r{country}
            return new File(dir + context.getString(R.string.preload) + getDownloadDir() + "-" + local.getLanguage() + "-r" + local.getCountry());
        } else {
            // file_path + preload + download_dir + -{language}
            return new File(dir + context.getString(R.string.preload) + getDownloadDir() + "-" + local.getLanguage());
        }

    }

    public String getLocalPath(Context context) {
        // Holds neither the storage root nor a locale suffix; getPreferenceName parses it to build
        // a preference file name.
        return "file://" + context.getString(R.string.preload) + getDownloadDir() + "/";
    }

    public Long getSaveDirectorySize(Context context) {
        return getDirectorySize(getSaveDirectory(context));
    }

    /**
     * A missing path is not a file and listFiles returns null for it, so it contributes 0 rather
     * than throwing.
     */
    private Long getDirectorySize(File file) {
        if (file.isFile()) {
            return file.length();
        } else {
            Long ret = 0L;
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    ret += getDirectorySize(f);
                }
            }
            return ret;
        }
    }

    /**
     * キャッシュの削除.
     *
     * @param context
     */
    public void deleteSaveDirectory(Context context) {
        deleteDirectory(getSaveDirectory(context));
    }

    /**
     * 指定のディレクトリを削除.
     *
     * @param file 削除したいディレクトリ
     */
    private void deleteDirectory(File file) {
        // Children are removed before their directory because File.delete fails on a non-empty
        // directory. Failed deletes are ignored, and a missing path is a silent no-op.
        if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteDirectory(f);
                }
            }
            file.delete();
        }
    }

    public String getId() {
        return m_Id;
    }

    public void setId(String id) {
        m_Id = id;
    }

    public String getName() {
        return m_Name;
    }

    public void setName(String name) {
        m_Name = name;
    }

    public String getURL() {
        return m_URL;
    }

    public void setURL(String url) {
        m_URL = url;
    }

    public Long getDownloadSize() {
        return m_DownloadSize;
    }

    public void setDownloadSize(Long size) {
        m_DownloadSize = size;
    }

    public boolean getIsUpdate() {
        return m_IsUpdate;
    }

    public void setIsUpdate(boolean b) {
        m_IsUpdate = b;
    }
}
