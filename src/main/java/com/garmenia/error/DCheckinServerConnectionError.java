package com.garmenia.error;

/**
 * Server connection DCheckinError.
 */
public class DCheckinServerConnectionError extends DCheckinError {
    public DCheckinServerConnectionError(String errorCode, String message) {
        super(errorCode, message);
    }
}
