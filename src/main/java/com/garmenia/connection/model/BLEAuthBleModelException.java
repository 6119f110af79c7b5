/*
 * Empty unchecked exception that BLEAuthBleModel's setters and parsers catch.
 */
package com.garmenia.connection.model;

public class BLEAuthBleModelException extends RuntimeException {

}
