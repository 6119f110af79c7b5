/*
 * Drives NavigationActivity from a "box:goto_location" link, from DetailActivity's navigation
 * button and across a pause. A @Before step grants fine location and adds an orientation sensor,
 * and the tests then use the same SensorManager to send compass readings. Location fixes move the
 * device toward the spot. The tests read the distance meter's fields and the arrow's image matrix,
 * and expect the arrival alert after the fix within 50 m.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class NavigationActivityTest extends AppTest {
    /**
     * An orientation-type sensor; the first value of each event sent through it is the heading the
     * arrow is turned against.
     */
    private final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private SensorManager sensors;

    @Before
    public void grantLocationAndAddACompass() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(compass);
    }

    private static ActivityController<NavigationActivity> navigate(Intent intent) {
        return Robolectric.buildActivity(NavigationActivity.class, intent).setup();
    }

    private static int meter(NavigationActivity activity, String field) {
        // Reads the named int field of the meter view by reflection; the tests use "goal" and
        // "current".
        return ReflectionHelpers.getField(activity.findViewById(R.id.navigationMeter), field);
    }

    private static double arrowDegrees(NavigationActivity activity) {
        float[] m = new float[9];
        ((ImageView) activity.findViewById(R.id.arrow)).getImageMatrix().getValues(m);
        // For a rotation matrix, atan2 of the skew-Y and scale-X entries gives the angle in (-180,
        // 180]. Adding 360 and taking the remainder maps it to [0, 360), so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])) + 360) % 360;
    }

    private static String arrivalTitle() {
        // String.valueOf turns the dialog's CharSequence title into a String for comparison.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void gotoLocationLinkShowsDistanceAndArrowThenTheArrival() {
        NavigationActivity activity = navigate(follow(launchMain().get(), "box:goto_location;101")).get();
        assertEquals("Clock Tower", ((TextView) activity.findViewById(R.id.navigationTitle)).getText().toString());
        fix(43.0581, 141.3579); // by Nijo Market, about 600 m south-east
        // With int arguments this resolves to assertEquals(double, double, double), so 5 is a
        // tolerance and any distance from 596 to 606 passes.
        assertEquals(601, meter(activity, "goal"), 5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {55, 0, 0}).build());
        // A bearing of -35 minus the heading of 55 gives -90, which arrowDegrees reports as 270.
        // waitUntil retries until the arrow is within one degree of it.
        waitUntil(() -> Math.abs(arrowDegrees(activity) - 270) < 1); // bearing about -35 degrees, facing 55
        fix(43.0603, 141.3558); // half way
        // The distance covered so far, within 10 of 300.
        assertEquals(300, meter(activity, "current"), 10);
        fix(43.0624, 141.3535); // within 50 m
        assertEquals(activity.getString(R.string.navigation_alert_title), arrivalTitle());
        assertEquals(activity.getString(R.string.navigation_alert_message_with_kokovideo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void detailNavigationButtonNavigatesToTheSpot() {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, follow(launchMain().get(), "box:detail;102")).setup().get();
        detail.findViewById(R.id.btnNavigation).performClick();
        // The navigation screen is built from the intent the button started, so the spot id
        // arrives exactly as the button sent it.
        NavigationActivity activity = navigate(shadowOf(detail).getNextStartedActivity()).get();
        assertEquals("Odori Park", ((TextView) activity.findViewById(R.id.navigationTitle)).getText().toString());
    }

    @Test
    public void afterAPauseTheArrivalIsStillAnnounced() {
        ActivityController<NavigationActivity> controller = navigate(follow(launchMain().get(), "box:goto_location;101"));
        fix(43.0581, 141.3579);
        // Pausing and resuming before the final fix shows that fixes still reach the screen after
        // a resume.
        controller.pause().resume();
        fix(43.0624, 141.3535);
        assertEquals(controller.get().getString(R.string.navigation_alert_title), arrivalTitle());
    }
}
