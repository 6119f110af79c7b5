package com.garmenia.dbs.ale.service.logger;

/**
 * Ale ロガー
 */
public interface IAsLogger {
}
