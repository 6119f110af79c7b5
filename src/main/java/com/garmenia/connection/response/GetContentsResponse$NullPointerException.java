/*
 * Unchecked exception with no members of its own, caught by GetContentsResponse setters.
 */
package com.garmenia.connection.response;

public class GetContentsResponse$NullPointerException extends RuntimeException {}
