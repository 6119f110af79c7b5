/*
 * Defines an unchecked exception type that adds nothing to RuntimeException.
 */
package jp.drareria.authentication.device;

public class DrareriaAScaner$IOException extends RuntimeException {

	}
