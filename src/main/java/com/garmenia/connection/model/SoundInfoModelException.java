/*
 * Empty unchecked exception that SoundInfoModel's setters and parse wrapper catch.
 */
package com.garmenia.connection.model;

public class SoundInfoModelException extends RuntimeException {

}
