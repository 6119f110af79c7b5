/*
 * ILogStream that always reports itself disabled and silently discards every message.
 */
package com.garmenia.dbs.ale.service.logger;

/**
 * Ale ロガー 出力無効クラス
 */
public class NullLogStream implements ILogStream {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void sendMessage(String message) {
    }
}
