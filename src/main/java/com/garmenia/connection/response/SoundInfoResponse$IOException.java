/*
 * Unchecked exception with no members, caught by SoundInfoResponse setters.
 */
package com.garmenia.connection.response;

public class SoundInfoResponse$IOException extends RuntimeException {
}
