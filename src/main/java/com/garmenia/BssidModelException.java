/*
 * Unchecked exception that adds no constructor, field or message to RuntimeException.
 */
package com.garmenia;

public class BssidModelException extends RuntimeException {
}
