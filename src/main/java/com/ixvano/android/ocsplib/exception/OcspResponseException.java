/*
 * Checked library error for an OCSP response that is not valid, with a constructor taking a
 * message and one taking a message and a cause.
 */
package com.ixvano.android.ocsplib.exception;

/**
 * The OCSP response is not valid.
 */
public class OcspResponseException extends OcspLibraryException {

    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
