/*
 * Abstract logger base that leaves level checks, message output and the separate LogDroid send to
 * its subclasses.
 */
package com.garmenia.dbs.ale.service.logger;

import com.garmenia.dbs.ale.common.data.LogLevel;

/**
 * Ale ロガーの基底クラス
 */
public abstract class AbsAsLogger implements IAsLogger {
    public abstract boolean isEnabled(LogLevel level);

    public abstract void sendMessage(String message);

    public abstract void sendToLogDroid(String msg);
}
