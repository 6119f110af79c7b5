package com.ixvano.android.ocsplib;

import android.util.Log;

/**
 * Debug log of the OCSP library, under the tag "ocsplib".
 */
final class LogUtil {

    private LogUtil() {
    }

    static void d(String message) {
        Log.d("ocsplib", message);
    }
}
