/*
 * Plain RuntimeException subclass that adds no fields, constructors or methods.
 */
package com.garmenia.connection.model;

public class AddLogModel$Exception extends RuntimeException {
}
