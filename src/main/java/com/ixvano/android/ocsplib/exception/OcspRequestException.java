package com.ixvano.android.ocsplib.exception;

/**
 * The OCSP request or the server's certificates could not be had.
 */
public class OcspRequestException extends OcspLibraryException {

    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
