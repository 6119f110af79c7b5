/*
 * Unchecked exception type declaring nothing beyond what RuntimeException provides.
 */
package jp.lanlebex;

public class LanleBexManagerFactory$ParseException extends RuntimeException {
}
