/*
 * Empty unchecked exception that FailureModel's setters catch.
 */
package com.garmenia.connection.model;

public class FailureModelException extends RuntimeException {

}
