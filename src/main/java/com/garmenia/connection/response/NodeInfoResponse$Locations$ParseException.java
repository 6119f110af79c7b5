/*
 * Unchecked exception type declaring no fields, constructors or methods of its own.
 */
package com.garmenia.connection.response;

public class NodeInfoResponse$Locations$ParseException extends RuntimeException {
        }
