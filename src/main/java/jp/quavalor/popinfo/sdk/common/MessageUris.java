package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.net.Uri;

/**
 * The URI of the messages in PopinfoMessageProvider (authority &lt;package&gt;.popinfo).
 */
public final class MessageUris {

    private MessageUris() {
    }

    public static Uri getMessagesUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".popinfo/messages");
    }
}
