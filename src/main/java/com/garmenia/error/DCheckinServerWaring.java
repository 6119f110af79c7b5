/*
 * Server warning subtype of DCheckinError that passes message, severity and optional cause
 * straight to its superclass.
 */
package com.garmenia.error;

public class DCheckinServerWaring extends DCheckinError {
    public DCheckinServerWaring(String message, String severity) {
        super(message, severity);
    }

    public DCheckinServerWaring(String message, String severity, Throwable cause) {
        super(message, severity, cause);
    }
}
