/*
 * Unchecked exception with no members of its own, caught by DSDAuthSoundResponse setters.
 */
package com.garmenia.connection.response;

public class DSDAuthSoundResponse$ArrayOutOfBoundsException extends RuntimeException {

	}
