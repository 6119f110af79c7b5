package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the popinfo server for its time and keeps how far the device's clock is off
 * (popinfo_time_offset, ms); execute() gives that offset.
 */
public class TimeStampRequest {

    private final Context context;

    public TimeStampRequest(Context context) {
        this.context = context;
    }

    public Long execute() throws IOException, JSONException {
        long offset = PopinfoServer.post(context, "time", new JSONObject()).getLong("time") - System.currentTimeMillis();
        PrefsStore.putLong(context, "popinfo_time_offset", offset);
        return offset;
    }
}
