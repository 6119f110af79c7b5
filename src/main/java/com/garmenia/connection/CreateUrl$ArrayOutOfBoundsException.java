/*
 * Declares an unchecked exception that adds no members to RuntimeException.
 */
package com.garmenia.connection;

public class CreateUrl$ArrayOutOfBoundsException extends RuntimeException {
}
