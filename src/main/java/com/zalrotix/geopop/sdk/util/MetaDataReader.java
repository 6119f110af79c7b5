package com.zalrotix.geopop.sdk.util;

import android.content.Context;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.common.ManifestConfig;

/**
 * The application's manifest meta-data (an empty bundle when there is none).
 */
public final class MetaDataReader {

    private MetaDataReader() {
    }

    public static Bundle getMetaData(Context context) {
        return ManifestConfig.getMetaData(context);
    }
}
