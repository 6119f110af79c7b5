/*
 * Empty unchecked exception type with no members of its own.
 */
package com.garmenia.connection.model;

public class LogListException extends RuntimeException {

}
