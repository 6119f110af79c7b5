package com.zalrotix.geopop.sdk.api;

import android.content.Context;

/**
 * Holds the application context for a piece of geopop's work.
 */
public class AppContextHolder {
    public Context context;
}
