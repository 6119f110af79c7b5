package com.zalrotix.api;

/**
 * アプリケーションのフォアグランド／バックグランド状態を通知します。
 */
public interface ApplicationLifecycle {

    /**
     * バックグランド時に呼び出されます。<br>
     * {@link ApplicationLifecycle#notifyInForeground()}と対で用いられます。
     */
    void notifyInBackground();

    /**
     * フォアグランド時に呼び出されます。<br>
     * {@link ApplicationLifecycle#notifyInBackground()}と対で用いられます。
     */
    void notifyInForeground();
}
