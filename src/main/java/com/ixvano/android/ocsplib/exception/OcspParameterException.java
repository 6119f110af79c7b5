package com.ixvano.android.ocsplib.exception;

/**
 * A wrong argument, or the library not initialized.
 */
public class OcspParameterException extends OcspLibraryException {

    public OcspParameterException(String message) {
        super(message);
    }

    public OcspParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
