/*
 * Checks the widget: with a stored message it shows the message text, starts a widget update in
 * PopinfoService, and a tap on its background opens the app's main activity.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.junit.Test;

public class PopinfoWidgetTest extends PopinfoTest {
    @Test
    public void widgetShowsLatestMessageAndOpensApp() {
        // The stored widget entry is three tab-separated fields, and only the last is expected on
        // screen.
        PrefsStore.putString(app, "popinfo_widget", "1001\tnull\tOdori Park lights up tonight");
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PopinfoWidget.class, R.layout.popinfo_widget);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Odori Park lights up tonight", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(PopinfoService.UPDATE_WIDGET, startedActions().get(0));
        view.findViewById(R.id.background).performClick();
        assertEquals("jp.co.valralor.RocketBox.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
