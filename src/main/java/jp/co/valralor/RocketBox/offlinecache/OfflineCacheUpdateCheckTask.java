/*
 * Checks each unsized cache against the server with an HTTP HEAD request. The Last-Modified and
 * Content-Length headers set the cache's update flag and its download size. The remote date is
 * compared with a date stored in the cache's SharedPreferences file, or with the save directory's
 * modification time when none is stored. Any request, header or date failure stops the loop at
 * once. onTaskComplete receives the inverted result.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Date;
import java.util.EventListener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OfflineCacheUpdateCheckTask extends AsyncTask<String, Integer, Boolean> {

    private OfflineCacheArrayList mCaches;
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private Context mContext;

    public interface OfflineCacheUpdateCheckTaskListenerInterface extends EventListener {
        void onCacheCheckComplete(OfflineCacheUpdateCheckTask sender,
                                  OfflineCache cache);

        void onTaskComplete(OfflineCacheUpdateCheckTask sender, boolean result);
    }

    private OfflineCacheUpdateCheckTaskListenerInterface mEventListener = null;

    public void start(Context context, OfflineCacheArrayList caches,
                      OfflineCacheUpdateCheckTaskListenerInterface listener) {
        mCaches = caches;
        mContext = context;
        mEventListener = listener;
        this.execute("");
    }

    public OfflineCacheArrayList getCaches() {
        return mCaches;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        for (OfflineCache cache : mCaches) {
            // A nonzero size marks a cache checked in an earlier pass. A cache whose
            // Content-Length was 0 keeps size 0 and is requested again next time.
            if (cache.getDownloadSize() != 0) {
                // 既にチェック済み
                continue;
            }

            // リモートファイル確認
            String url = cache.getDownloadURL(mContext);
            HttpHead httpget = new HttpHead(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            // 60,000 ms to connect; the following line gives the same limit for waiting on data.
            HttpConnectionParams.setConnectionTimeout(params, 60000); // 60 second
            HttpConnectionParams.setSoTimeout(params, 60000); // 60 second
            HttpResponse response;
            try {
                // HEADリクエスト
                response = client.execute(httpget);
            } catch (ClientProtocolException e) {
                // A failure on one cache ends the whole task, so later caches stay unchecked and
                // unsized.
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                // The headers are already held in the response object, and a HEAD response has no
                // body, so shutting down here loses nothing.
                client.getConnectionManager().shutdown();
            }
            Header lastModified = response.getFirstHeader(HEADER_LAST_MODIFIED);
            Header contentLength = response.getFirstHeader(HEADER_CONTENT_LENGTH);
            // Both headers are required; without either one the task stops as a failure.
            if (lastModified == null || contentLength == null) {
                return false;
            }
            Date remoteFileLastModified;
            try {
                // DateUtils accepts the standard HTTP date formats, such as RFC 1123.
                remoteFileLastModified = DateUtils.parseDate(lastModified.getValue());
            } catch (DateParseException e) {
                return false;
            }
            // 保存ファイル取得
            String name = cache.getPreferenceName(mContext);
            SharedPreferences prefObj = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
            // The stored date sits under the same key text as the header name, inside the
            // preference file named by getPreferenceName.
            String dateStr = prefObj.getString(HEADER_LAST_MODIFIED, null);
            Date localFileLastModified = null;
            if (dateStr == null) {
                // 一度もファイルダウンロードなし
                long time = cache.getSaveDirectory(mContext).lastModified();
                localFileLastModified = new Date(time);
            } else {
                try {
                    localFileLastModified = DateUtils.parseDate(dateStr);
                } catch (DateParseException e) {
                }
            }
            if (localFileLastModified != null) {
                // ローカルの更新日時が取得できた場合に三種類に判断
                // 1.ローカルファイルよりリモートファイルが新しい
                // 2.ローカルファイルよりリモートファイルが古い
                // 3.ローカルファイルと（どちらが新しいかが）同じ
                if (remoteFileLastModified.compareTo(localFileLastModified) <= 0) {
                    // 2.3.の場合、更新に対応してない
                    cache.setIsUpdate(false);
                } else {
                    cache.setIsUpdate(true);
                }
            }
            // ファイルサイズを取得(ステータスバー表示で利用する)
            cache.setDownloadSize(Long.parseLong(contentLength.getValue()));
            if (mEventListener != null) {
                // Runs on the background thread, once per cache that is checked successfully.
                mEventListener.onCacheCheckComplete(this, cache);
            }
            // Cancellation is checked after each cache. A cancelled task gets onCancelled instead
            // of onPostExecute, so onTaskComplete is not called.
            if (isCancelled()) {
                // キャンセル
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mEventListener != null) {
            // 逆で
            mEventListener.onTaskComplete(this, !result);
        }
    }

}
