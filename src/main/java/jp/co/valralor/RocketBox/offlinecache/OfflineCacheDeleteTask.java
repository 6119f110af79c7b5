/*
 * Deletes the save directories of a list of caches on a background thread. start stores the
 * context, list and listener and then executes the task. Because an AsyncTask runs only once, each
 * instance serves a single start. onCacheDeleteComplete fires on the worker thread after each
 * deletion, and onTaskComplete fires on the UI thread once the loop ends without cancellation.
 */
package jp.co.valralor.RocketBox.offlinecache;

import android.content.Context;
import android.os.AsyncTask;

import java.util.EventListener;

public class OfflineCacheDeleteTask extends AsyncTask<String, Integer, Boolean> {

    private OfflineCacheArrayList mDeleteCaches;
    private Context mContext;

    public interface OfflineCacheDeleteTaskListenerInterface extends EventListener {
        void onCacheDeleteComplete(OfflineCacheDeleteTask sender,
                                   OfflineCache cache);

        void onTaskComplete(OfflineCacheDeleteTask sender, boolean result);
    }

    private OfflineCacheDeleteTaskListenerInterface mEventListener = null;

    public void start(Context context, OfflineCacheArrayList caches,
                      OfflineCacheDeleteTaskListenerInterface listener) {
        mDeleteCaches = caches;
        mContext = context;
        mEventListener = listener;
        // The "" argument is ignored by doInBackground.
        this.execute("");
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        for (OfflineCache cache : mDeleteCaches) {
            cache.deleteSaveDirectory(mContext);
            if (mEventListener != null) {
                // Runs on the background thread, so a listener must not touch views here directly.
                mEventListener.onCacheDeleteComplete(this, cache);
            }
            // Cancellation is checked only after each deletion. A cancelled task gets onCancelled
            // instead of onPostExecute, so onTaskComplete is not called.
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
            mEventListener.onTaskComplete(this, result);
        }

    }

}
