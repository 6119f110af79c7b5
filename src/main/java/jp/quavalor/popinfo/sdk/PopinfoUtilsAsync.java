package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.core.AsyncMessageApi;

/**
 * pop@info SDKのデータを非同期に取得・更新するためのユーティリティクラスです。
 * 
 */
public final class PopinfoUtilsAsync {

    private PopinfoUtilsAsync() {
    }

    /**
     * セグメント設定画面のURLを取得します。<br>
     * 取得成功時はコールバックの引数にurlの文字列が格納されます。
     * 
     * @param context {@link Context}
     * @param callback 終了後に呼び出されるコールバック
     */
    public static void getSegmentForm(Context context, PopinfoAsyncCallback<String> callback) {
        AsyncMessageApi.getSegmentForm(context, callback);
    }

    /**
     * 未読メッセージの件数を非同期に取得します。
     * 
     * @param context {@link Context}
     * @param callback 終了後に呼び出されるコールバック
     */
    public static void getUnreadMessagesCount(Context context, PopinfoAsyncCallback<Integer> callback) {
        AsyncMessageApi.getUnreadMessagesCount(context, callback);
    }

    /**
     * messageIdからurlを取得します。<br>
     * 取得成功時はコールバックの引数にurlの文字列が格納されます。
     * 
     * @param context {@link Context}
     * @param messageId messageのId
     * @param callback 終了後に呼び出されるコールバック
     */
    public static void getUrlFromId(Context context, long messageId, PopinfoAsyncCallback<String> callback) {
        AsyncMessageApi.getUrlFromId(context, messageId, callback);
    }

    /**
     * 新着メッセージを取得させます。<br>
     * 取得処理を行わない場合はコールバックの引数にtrueが格納されます。
     * 
     * @param context {@link Context}
     * @param callback 終了後に呼び出されるコールバック
     */
    public static void updateMessages(final Context context, final PopinfoAsyncCallback<Boolean> callback) {
        // 登録済みかつプッシュ有効で、未受信の場合のみ処理を実行
        if (PrefsStore.isRegistered(context) && PrefsStore.getBoolean(context, "popinfo_enabled")
                && !PrefsStore.getBoolean(context, "popinfo_messages_received")) {
            // メッセージ更新処理の呼び出し
            AsyncMessageApi.updateMessages(context, callback);
        } else {
            // The callback runs immediately on the calling thread with true, so true does not mean
            // an update took place; the callback must not be null.
            callback.onResponse(true);
        }
    }
}
