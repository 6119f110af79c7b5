/*
 * Callback interface that reports on the main thread whether a migration succeeded.
 */
package com.zalrotix.api;

import android.support.annotation.MainThread;

public interface MigrationCallback {

    /**
     * APIの処理が完了した場合、本メソッドが呼び出されます.
     *
     * @param successed true:成功、false:失敗
     */
    @MainThread
    void onComplete(boolean successed);
}
