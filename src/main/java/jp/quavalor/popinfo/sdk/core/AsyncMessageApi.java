/*
 * Wraps each query in a Callable handed to run, which executes it on AsyncTask's thread pool and
 * passes the value to the callback on the main thread. A thrown exception is logged and becomes
 * null, so a null result can mean failure as well as nothing found. A null callback lets the work
 * run and drops the result.
 */
package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.Callable;

import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

/**
 * The SDK's data in the background; each callback runs on the main thread.
 */
public final class AsyncMessageApi {

    private AsyncMessageApi() {
    }

    /**
     * The address of the server's segment form for this device, or null before registration.
     */
    public static void getSegmentForm(final Context context, PopinfoAsyncCallback<String> callback) {
        run(new Callable<String>() {
            @Override
            public String call() {
                // Without a stored popinfo_id the result is null and no URL is built; with one
                // such as abc, the path is segments/form?popinfo_id=abc.
                String popinfoId = PrefsStore.getString(context, "popinfo_id");
                return popinfoId == null ? null : PopinfoServer.url(context, "segments/form?popinfo_id=" + popinfoId);
            }
        }, callback);
    }

    public static void getUnreadMessagesCount(final Context context, PopinfoAsyncCallback<Integer> callback) {
        run(new Callable<Integer>() {
            @Override
            public Integer call() {
                return MessageStore.getUnreadCount(context);
            }
        }, callback);
    }

    public static void getUrlFromId(final Context context, final long messageId, PopinfoAsyncCallback<String> callback) {
        run(new Callable<String>() {
            @Override
            public String call() {
                PopinfoMessage message = MessageStore.getMessage(context, messageId);
                return message == null ? null : message.url;
            }
        }, callback);
    }

    /**
     * Fetches the messages; the callback gets whether the fetch succeeded.
     */
    public static void updateMessages(final Context context, PopinfoAsyncCallback<Boolean> callback) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The result is true when fetchMessages returns non-null, false when it returns
                // null, and null if it throws.
                return MessageStore.fetchMessages(context) != null;
            }
        }, callback);
    }

    static <T> void run(final Callable<T> task, final PopinfoAsyncCallback<T> callback) {
        // THREAD_POOL_EXECUTOR lets several of these calls run at once rather than queuing on
        // AsyncTask's serial executor.
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                try {
                    return task.call();
                } catch (Exception e) {
                    PLog.e(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                // Skipping a null callback avoids a NullPointerException on the main thread.
                if (callback != null) {
                    callback.onResponse(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
