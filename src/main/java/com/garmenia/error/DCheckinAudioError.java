/*
 * Audio-category subtype of DCheckinError that passes message, severity and optional cause
 * straight to its superclass.
 */
package com.garmenia.error;

public class DCheckinAudioError extends DCheckinError {
    public DCheckinAudioError(String message, String severity) {
        super(message, severity);
    }

    public DCheckinAudioError(String message, String severity, Throwable cause) {
        super(message, severity, cause);
    }
}
