/*
 * Unchecked exception with no members, named in AddLogResponse's catch clauses.
 */
package com.garmenia.connection.response;

public class AddLogResponseException extends RuntimeException {
}
