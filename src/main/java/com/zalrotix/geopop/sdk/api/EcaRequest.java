package com.zalrotix.geopop.sdk.api;

import android.content.Context;

/**
 * A download of the ECA rules: the context and the address of the rules file.
 */
public class EcaRequest {
    public Context context;
    public String url;
}
