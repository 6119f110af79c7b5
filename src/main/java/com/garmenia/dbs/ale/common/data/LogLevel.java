package com.garmenia.dbs.ale.common.data;

/**
 * ログレベル
 */
public enum LogLevel {
	DEBUG
}
