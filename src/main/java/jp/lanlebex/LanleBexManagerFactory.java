/*
 * Hands out one lazily created LanleBexManagerImpl. The first call builds it and stores it in a
 * static field, and later calls return that same instance.
 */
package jp.lanlebex;

import android.content.Context;

/**
 * Holds the single shared LanleBexManager.
 */
public abstract class LanleBexManagerFactory {

    static LanleBexManager sharedManager;

    /**
     * LanleBexManagerの取得
     *
     * @return {LanleBexManager}
     */
    public static LanleBexManager getSharedManager(Context applicationContext) {
        if (sharedManager == null) {
            sharedManager = new LanleBexManagerImpl();
        }

        return sharedManager;
    }
}
