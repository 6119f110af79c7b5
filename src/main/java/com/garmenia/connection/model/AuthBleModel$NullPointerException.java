/*
 * A plain RuntimeException subclass, unrelated to java.lang.NullPointerException despite the name.
 */
package com.garmenia.connection.model;

public class AuthBleModel$NullPointerException extends RuntimeException {
}
