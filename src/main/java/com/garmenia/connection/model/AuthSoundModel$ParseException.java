/*
 * RuntimeException subclass with an empty body; it carries no extra data.
 */
package com.garmenia.connection.model;

public class AuthSoundModel$ParseException extends RuntimeException {
}
