/*
 * Keeps a queue of tracked events as JSON array text in preferences and sends it to the server in
 * one post. trackEvent appends {type, data, time} only while tracking is enabled; sendEvents posts
 * a snapshot and then removes just that many entries from the front. Both lock on the class, so an
 * event tracked during the post is kept.
 */
package jp.quavalor.popinfo.sdk.event;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoSettingUtils;
import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events: queued ({type, data, time} in popinfo_events) while tracking is on, and sent to the
 * popinfo server by the EVENT_SEND alarm.
 */
public final class EventTracker {

    private EventTracker() {
    }

    public static boolean track(Context context, String type, List<PopinfoEventItem> items) {
        return trackEvent(context, type, toJson(items));
    }

    /**
     * data: the event's JSON object as text, or null.
     */
    public static synchronized boolean trackEvent(Context context, String type, String data) {
        if (!PopinfoSettingUtils.isEventTrackingEnabled(context)) {
            return false;
        }
        try {
            JSONArray events = queue(context);
            // A null data removes the key under org.json's put, so such an event has only type and
            // time.
            events.put(new JSONObject().put("type", type).put("data", data).put("time", System.currentTimeMillis()));
            PrefsStore.putString(context, "popinfo_events", events.toString());
            return true;
        } catch (JSONException e) {
            PLog.e(e);
            return false;
        }
    }

    public static String toJson(List<PopinfoEventItem> items) {
        JSONObject json = new JSONObject();
        try {
            for (PopinfoEventItem item : items) {
                // A repeated name keeps the last value; if put throws, the loop stops and the
                // object built so far is returned.
                json.put(item.name, item.value);
            }
        } catch (JSONException e) {
            PLog.e(e);
        }
        return json.toString();
    }

    /**
     * Sends the queued events; those the server took leave the queue.
     */
    public static void sendEvents(Context context) {
        JSONArray events;
        synchronized (EventTracker.class) {
            events = queue(context);
        }
        if (events.length() == 0) {
            return;
        }
        try {
            PopinfoServer.post(context, "events", new JSONObject().put("events", events));
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return;
        }
        synchronized (EventTracker.class) {
            JSONArray queued = queue(context);
            JSONArray rest = new JSONArray();
            // Example: three events were posted and two were tracked meanwhile, so queued has five
            // and indexes 3 and 4 stay. A failed post returned above, leaving the whole queue for
            // the next send.
            for (int i = events.length(); i < queued.length(); i++) {
                rest.put(queued.opt(i));
            }
            PrefsStore.putString(context, "popinfo_events", rest.toString());
        }
    }

    private static JSONArray queue(Context context) {
        try {
            String events = PrefsStore.getString(context, "popinfo_events");
            // Unparseable stored text gives an empty queue, which the next write then replaces.
            return events == null ? new JSONArray() : new JSONArray(events);
        } catch (JSONException e) {
            PLog.e(e);
            return new JSONArray();
        }
    }
}
