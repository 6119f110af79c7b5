package com.garmenia.error;

/**
 * Unknown DCheckinError.
 */
public class DCheckinUnknownError extends DCheckinError {
    public DCheckinUnknownError(String errorCode, String message) {
        super(errorCode, message);
    }
}
