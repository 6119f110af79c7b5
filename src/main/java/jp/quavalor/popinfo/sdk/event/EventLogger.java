package jp.quavalor.popinfo.sdk.event;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

/**
 * The name under which parts of the SDK track events: {@link EventTracker}, with the parameters as
 * the event's JSON text.
 */
public final class EventLogger {

    private EventLogger() {
    }

    public static boolean logEvent(Context context, String type, String params) {
        return EventTracker.trackEvent(context, type, params);
    }

    public static String createParams(String name, String value) {
        return toParams(Collections.singletonList(new PopinfoEventItem(name, value)));
    }

    public static String toParams(List<PopinfoEventItem> items) {
        return EventTracker.toJson(items);
    }
}
