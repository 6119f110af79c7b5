package com.garmenia.dbs.ale.aleengine.data;

/**
 * ALE エンジンへの入力イベント
 */
public class AleInputEvent {
}
