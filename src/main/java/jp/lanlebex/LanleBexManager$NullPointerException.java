/*
 * Unchecked exception type that adds no fields, constructors or methods.
 */
package jp.lanlebex;

public class LanleBexManager$NullPointerException extends RuntimeException {
}
