package jp.quavalor.popinfo.sdk.exception;

/**
 * An argument the SDK cannot use.
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
