/*
 * Log output target: an on/off switch plus a sink for message strings.
 */
package com.garmenia.dbs.ale.service.logger;

/**
 * Ale ロガーの出力先ストリーム
 */
public interface ILogStream {
    boolean isEnabled();

    void sendMessage(String message);
}
