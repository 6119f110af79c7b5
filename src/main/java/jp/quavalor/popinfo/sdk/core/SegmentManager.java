package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.common.ActivityUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's segments (per rule, the segment names the app set; kept as popinfo_segments) and the
 * opening of a message's URL.
 */
public final class SegmentManager {

    private SegmentManager() {
    }

    /**
     * One map {rule, segment} per segment; with all, a rule without segments gives one map with an
     * empty segment.
     */
    public static ArrayList<HashMap<String, String>> getSegments(Context context, boolean all) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject segments = new JSONObject(TextUtils.isEmpty(PrefsStore.getString(context, "popinfo_segments"))
                    ? "{}" : PrefsStore.getString(context, "popinfo_segments"));
            for (Iterator<String> rules = segments.keys(); rules.hasNext(); ) {
                String rule = rules.next();
                JSONArray names = segments.getJSONArray(rule);
                for (int i = 0; i < names.length() || (all && i == 0); i++) {
                    HashMap<String, String> segment = new HashMap<String, String>();
                    segment.put("rule", rule);
                    segment.put("segment", names.optString(i, ""));
                    list.add(segment);
                }
            }
        } catch (JSONException e) {
            PLog.e(e);
        }
        return list;
    }

    /**
     * Sends the segments of the rule to the server and keeps them once it took them.
     */
    public static boolean setSegments(Context context, String rule, String[] segments) {
        try {
            JSONArray names = new JSONArray(Arrays.asList(segments));
            PopinfoServer.post(context, "segments", new JSONObject().put("rule", rule).put("segments", names));
            String stored = PrefsStore.getString(context, "popinfo_segments");
            PrefsStore.putString(context, "popinfo_segments", new JSONObject(stored == null ? "{}" : stored).put(rule, names).toString());
            return true;
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return false;
        }
    }

    /**
     * Opens an http(s) URL of a message in the browser unless the app's callback takes the tap
     * (onInfoTapAction false), and tracks it as "_S.url.open".
     */
    public static void openUrl(Context context, String url, long messageId) throws InvalidArgumentException {
        if (url == null || !url.matches("(?i)https?://.+")) {
            throw new InvalidArgumentException("Not an http(s) URL: " + url);
        }
        EventTracker.trackEvent(context, "_S.url.open", EventTracker.toJson(Arrays.asList(
                new PopinfoEventItem("id", String.valueOf(messageId)),
                new PopinfoEventItem("url", url))));
        if (ActivityUtils.getCallback(context).onInfoTapAction(context, messageId, url)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
