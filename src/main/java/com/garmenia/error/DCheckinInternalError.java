/*
 * Internal-category subtype of DCheckinError that passes message, severity and optional cause
 * straight to its superclass.
 */
package com.garmenia.error;

public class DCheckinInternalError extends DCheckinError {
    public DCheckinInternalError(String message, String severity) {
        super(message, severity);
    }

    public DCheckinInternalError(String message, String severity, Throwable cause) {
        super(message, severity, cause);
    }
}
