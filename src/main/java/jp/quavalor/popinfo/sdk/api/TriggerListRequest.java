package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

/**
 * Fetches the beacons that trigger messages ({uuid, major, minor}) into popinfo_trigger_list.
 */
public class TriggerListRequest {

    private final Context context;

    public TriggerListRequest(Context context) {
        this.context = context;
    }

    public void execute() throws IOException {
        PopinfoServer.storeList(context, "triggers", "popinfo_trigger_list");
    }
}
