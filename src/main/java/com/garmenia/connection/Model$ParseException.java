/*
 * Bare RuntimeException subclass with no extra state or behavior.
 */
package com.garmenia.connection;

public class Model$ParseException extends RuntimeException {
}
