/*
 * Checks whether a named file exists in the app's private files directory, found through
 * getFileStreamPath.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.Context;

/**
 * The app's private files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }
}
