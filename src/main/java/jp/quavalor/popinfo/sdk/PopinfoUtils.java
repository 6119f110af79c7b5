package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.core.MessageStore;
import jp.quavalor.popinfo.sdk.core.SegmentManager;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.sensor.LocationAvailability;

/**
 * pop@info SDKのインターナルデータを取得するためのユーティリティクラスです。<br>
 * 
 * 具体的には最新の位置情報やメッセージデータを取得するための機能を利用できます。
 * 
 */
public final class PopinfoUtils {

    /**
     * Static utility; not meant to be instantiated.
     */
    private PopinfoUtils() {
    }

    /**
     * 最近の位置情報を取得します。
     * 
     * @param context {@link Context}
     * @return {@link Location}
     */
    public static Location getLatestLocation(Context context) {

        return LocationAvailability.getLatestLocation(context);
    }

    /**
     * SDKが内部的に保持する全てのメッセージを、{@link PopinfoMessage}のリストで返します。
     * 
     * @param context {@link Context}
     * @return {@link PopinfoMessage}のList
     */
    public static List<PopinfoMessage> getPopinfoAllMessages(Context context) {
        // This differs from getPopinfoMessages only by passing false to MessageStore.getMessages,
        // and is documented as returning every message the SDK holds.
        return MessageStore.getMessages(context, false);
    }

    /**
     * 端末に蓄積されたpop@infoメッセージをidで指定して、
     * {@link PopinfoMessage}で取り出します。
     * 
     * @param context {@link Context}
     * @param id
     *            取得したいメッセージのID
     * @return {@link PopinfoMessage}オブジェクト
     */
    public static PopinfoMessage getPopinfoMessage(Context context, long id) {
        return MessageStore.getMessage(context, id);
    }

    /**
     * 端末に蓄積されたpop@infoメッセージをCursorで取り出します。
     * 
     * @param context {@link Context}
     * @return Cursorオブジェクト
     */
    public static Cursor getPopinfoMessageCursor(Context context) {
        // The caller receives an open Cursor and is responsible for closing it.
        return MessageStore.getMessageCursor(context, true);
    }

    /**
     * 端末に蓄積されたpop@infoメッセージを、
     * {@link PopinfoMessage}のリストで返します。
     * 
     * @param context {@link Context}
     * @return {@link PopinfoMessage}のList
     */
    public static List<PopinfoMessage> getPopinfoMessages(Context context) {
        // This passes true, so the list may be narrower than getPopinfoAllMessages.
        return MessageStore.getMessages(context, true);
    }

    /**
     * SDKが保持するセグメント設定を返します。
     * 
     * @param context {@link Context}
     * @return {@link HashMap}のArrayList
     */
    public static ArrayList<HashMap<String, String>> getSegments(Context context) {
        // This passes false, while getSegmentsAll passes true for the full set.
        return SegmentManager.getSegments(context, false);
    }

    /**
     * SDKが保持する全てのセグメント設定を返します。
     * 
     * @param context {@link Context}
     * @return {@link HashMap}のArrayList
     */
    public static ArrayList<HashMap<String, String>> getSegmentsAll(Context context) {
        return SegmentManager.getSegments(context, true);
    }

    /**
     * 未読メッセージの件数を取得します。
     * 
     * @param context {@link Context}
     * @return int 未読メッセージ件数
     */
    public static int getUnreadMessagesCount(Context context) {
        // This is read synchronously; PopinfoUtilsAsync offers a callback form.
        return MessageStore.getUnreadCount(context);
    }

    /**
     * アイコン画像を、ImageViewに設定します。
     * 
     * @param context {@link Context}
     * @param imageView アイコン画像を設定するImageViewオブジェクト
     * @param appIconKey アイコンの種別を表すkey
     */
    public static void setIcon(Context context, ImageView imageView, String appIconKey) {
        ResourceHelper.setIcon(context, imageView, appIconKey);
    }

    /**
     * 指定したセグメント要素を設定します。
     * 
     * @param context {@link Context}
     * @param rule セグメントのルール
     * @param segments セグメント名（複数）
     * @return 設定結果
     */
    public static boolean setSegments(Context context, String rule, String[] segments) {
        return SegmentManager.setSegments(context, rule, segments);
    }
}
