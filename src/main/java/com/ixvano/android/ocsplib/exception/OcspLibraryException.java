package com.ixvano.android.ocsplib.exception;

/**
 * Base of the OCSP library's errors; checked, and not an IOException.
 */
public class OcspLibraryException extends Exception {

    public OcspLibraryException(String message) {
        super(message);
    }

    public OcspLibraryException(String message, Throwable cause) {
        super(message, cause);
    }
}
