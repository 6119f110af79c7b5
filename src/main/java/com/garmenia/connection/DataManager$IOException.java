/*
 * Unchecked exception type that adds nothing beyond what RuntimeException already provides.
 */
package com.garmenia.connection;

public class DataManager$IOException extends RuntimeException {
}
