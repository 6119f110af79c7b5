package com.zalrotix.api.monitoring.gps;

import android.support.annotation.MainThread;

import com.zalrotix.api.monitoring.DetectionListener;

/**
 * GPS 入検知監視で発生するイベントを処理するリスナ
 */
public interface GpsDetectionListener extends DetectionListener {
    /**
     * エラーが発生した時に呼び出されます。
     * 呼び出されるメソッドはUiThread上で実行されます。
     *
     * @param error エラーの種類を表す列挙体
     */
    @MainThread
    public void onError(GpsDetector.Error error);
}
