package com.zalrotix.api.monitoring.ble;

import android.support.annotation.MainThread;

import com.zalrotix.api.monitoring.DetectionListener;

import java.util.List;

/**
 * {@link com.zalrotix.api.BeaconPoint} の入った・出たのイベントに関して通知を受け取るリスナーのインターフェースです。
 * <p>すべてのイベントはメインスレッド(UIスレッド)にて呼び出されます。
 * 従って、すべての処理はできるだけ早く終わらせる必要があります。
 */
public interface BeaconDetectionListener extends DetectionListener {
    /**
     * スキャンの結果、入りつつある状態のポイントがあったタイミングで呼び出されます。
     * <p>一回のスキャンで検出した対象ポイント群を一度に通知します。
     *
     * @param eventInfoList 入りつつある状態の {@link com.zalrotix.api.BeaconPoint} の情報のリスト。
     */
    @MainThread
    void onRange(List<BeaconEventInfo> eventInfoList);

    /**
     * エラーの通知です。
     *
     * @param error エラーの種類
     */
    @MainThread
    void onError(BeaconDetector.Error error);
}
