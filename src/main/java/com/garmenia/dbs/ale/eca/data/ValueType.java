/*
 * Lists the five types a variable's value may take: boolean, integer, long, double or string.
 */
package com.garmenia.dbs.ale.eca.data;

/**
 * 変数の型
 */
public enum ValueType {
    BOOLEAN, INTEGER, LONG, DOUBLE, STRING
}
