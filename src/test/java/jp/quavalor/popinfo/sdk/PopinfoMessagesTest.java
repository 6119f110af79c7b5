/*
 * Follows push messages from fetch to display. The GET_INFO_ALARM action pulls two messages from
 * the local server, posts a notification, saves a category icon and starts a widget update. The
 * list and message screens then show the messages and mark them read. A second test opens a
 * message through its notification's intent, which shows the HTML body and records a push-open
 * event. A third checks that with push off the info alarm fetches nothing and is no longer set,
 * while the location alarm stays set.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PopinfoMessagesTest extends PopinfoTest {
    @Test
    public void getInfoAlarmBringsMessagesToNotificationListAndMessageView() {
        register();
        run(PopinfoService.GET_INFO_ALARM);

        assertEquals(2, PopinfoUtils.getPopinfoMessages(app).size());
        assertEquals(2, PopinfoUtils.getUnreadMessagesCount(app));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification text is the title of message 1002, the one the widget line below names.
        assertEquals("Nijo Market morning coupon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon is saved as popinfo_icon_ plus the message's category.
        assertTrue(app.getFileStreamPath("popinfo_icon_market").exists());
        // The fetch starts an UPDATE_WIDGET service intent; running it writes the widget line.
        Intent widget = shadowOf(app).getNextStartedService();
        assertEquals(PopinfoService.UPDATE_WIDGET, widget.getAction());
        run(widget);
        // The widget line is the id, category and title joined by tabs.
        assertEquals("1002\tmarket\tNijo Market morning coupon", PrefsStore.getString(app, "popinfo_widget"));

        PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        // ListView children exist only after populateItems lays them out.
        shadowOf(listView).populateItems();
        TextView title = listView.getChildAt(0).findViewById(R.id.popinfo_list_title);
        assertEquals("Nijo Market morning coupon", title.getText().toString());
        // An unread message's title is shown in bold.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // Position 1 is the message with a plain body and a link, so the HTML view stays hidden
        // and the open-url button is shown.
        shadowOf(listView).performItemClick(1);

        Intent open = shadowOf(list).getNextStartedActivity();
        PopinfoMessageView view = Robolectric.buildActivity(PopinfoMessageView.class, open).setup().get();
        assertEquals("Odori Park lights up tonight", ((TextView) view.findViewById(R.id.popinfo_message_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.popinfo_html_message).getVisibility());
        // Opening a message marks it read, leaving one unread.
        assertEquals(1, PopinfoUtils.getUnreadMessagesCount(app));
        view.findViewById(R.id.popinfo_open_url).performClick();
        // The open-url button starts a view intent for the message's URL.
        assertEquals("http://127.0.0.1:18080/spots/101.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationOpensHtmlMessageThroughStartActivity() {
        register();
        run(PopinfoService.GET_INFO_ALARM);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification PendingIntent's saved intent is passed to run, following the path a tap
        // would take.
        run(shadowOf(notification.contentIntent).getSavedIntent());

        PopinfoMessageView view = Robolectric.buildActivity(PopinfoMessageView.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView html = view.findViewById(R.id.popinfo_html_message);
        assertEquals(View.VISIBLE, html.getVisibility());
        // The HTML body is loaded into the WebView with loadDataWithBaseURL.
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Nijo Market"));
        assertEquals(View.GONE, view.findViewById(R.id.popinfo_open_url).getVisibility());
        // Opening through the notification records a _S.push.open event in the queue.
        assertTrue(PrefsStore.getString(app, "popinfo_events").contains("_S.push.open"));
    }

    @Test
    public void getInfoAlarmWithPushOffFetchesNothingAndKeepsLocationPolling() {
        register();
        // Push is turned off after registering, so only the info fetch is affected.
        PrefsStore.putBoolean(app, "popinfo_enabled", false);
        run(PopinfoService.LOCATION_ALARM);
        run(PopinfoService.GET_INFO_ALARM);
        assertEquals(0, PopinfoUtils.getPopinfoAllMessages(app).size());
        assertFalse(jp.quavalor.popinfo.sdk.common.AlarmHelper.isAlarmSet(app, PopinfoService.GET_INFO_ALARM));
        assertTrue(jp.quavalor.popinfo.sdk.common.AlarmHelper.isAlarmSet(app, PopinfoService.LOCATION_ALARM));
    }
}
