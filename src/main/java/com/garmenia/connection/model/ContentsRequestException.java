/*
 * Empty unchecked exception that ContentsRequest's setters catch.
 */
package com.garmenia.connection.model;

public class ContentsRequestException extends RuntimeException {

}
