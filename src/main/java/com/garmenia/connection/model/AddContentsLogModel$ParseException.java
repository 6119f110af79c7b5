/*
 * Unchecked exception with no members; only its type distinguishes it from RuntimeException.
 */
package com.garmenia.connection.model;

public class AddContentsLogModel$ParseException extends RuntimeException {
}
