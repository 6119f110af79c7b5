package com.zalrotix.api.util.geofencing.genre;

import android.support.annotation.MainThread;

import com.zalrotix.api.util.geofencing.Error;

/**
 * 対象ジャンルの情報の準備結果を通知する Callback
 */
public interface PrepareCallback {

    /**
     * 準備に成功したときに呼び出されます.
     */
    @MainThread
    void onPrepared();

    /**
     * エラーが発生したときに呼び出されます.
     * エラーの詳細な理由等は{@link Error}を参照してください.
     *
     * @param error 発生したエラー.
     */
    @MainThread
    void onError(Error error);
}
