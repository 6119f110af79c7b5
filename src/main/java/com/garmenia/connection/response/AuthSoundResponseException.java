package com.garmenia.connection.response;

/**
 * Unchecked, so it needs no throws clause, and it carries no message.
 */
public class AuthSoundResponseException extends RuntimeException {
}
