package com.zalrotix.api.monitoring;

import android.support.annotation.MainThread;

/**
 * さまざまなイベントに関して通知を受け取るリスナーのインターフェース。
 * <p>すべてのイベントはメインスレッド(UIスレッド)にて呼び出されます。
 * 従って、すべての処理はできるだけ早く終わらせる必要があります。
 */
public interface DetectionListener {
    /**
     * ポイントにデバイスが入ったタイミングで呼び出されます。
     *
     * @param info ポイントに対応したイベントの情報。
     */
    @MainThread
    void onEnter(EventInfo info);

    /**
     * ポイントからデバイスが出たタイミングで呼び出されます。
     *
     * @param info ポイントに対応したイベントの情報。
     */
    @MainThread
    void onExit(EventInfo info);
}
