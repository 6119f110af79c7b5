/*
 * Defines an unchecked exception type that adds nothing to RuntimeException.
 */
package jp.drareria.authentication.service;

public class DrareriaAuthenticationService$IOException extends RuntimeException {

	}
