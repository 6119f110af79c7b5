package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

/**
 * Fetches the packages of the other apps running the SDK into popinfo_whitelist.
 */
public class WhitelistRequest {

    private final Context context;

    public WhitelistRequest(Context context) {
        this.context = context;
    }

    public void execute() throws IOException {
        PopinfoServer.storeList(context, "whitelist", "popinfo_whitelist");
    }
}
