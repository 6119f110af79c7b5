/*
 * Tests Kokocamera, opened from MainActivity's menu. Its frames list holds the server's contents
 * near a location within a set distance, and its photos tab holds photos saved as "ID.jpg" in the
 * app's private files, each with a database row. Shooting goes through CameraActivity, with focus
 * and JPEG data from ShadowCamera. CameraConfirmActivity then draws the frame onto the photo and
 * saves it, and the photo screen opens the spot's details, shares the photo or deletes it. Each
 * screen is built on its own, so results go back up the chain by hand with receiveResult, from the
 * innermost screen outward.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.OutputStream;
import java.util.Objects;

import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

/** Kokocamera from MainActivity's menu: frames near the fix, a framed photo taken and saved, the photo screen. */
public class KokocameraTest extends AppTest {
    /**
     * The same value as MENU_MAP, but the two ids belong to different screens' menus.
     */
    private static final int MENU_KOKOCAMERA = 1; // MainActivity's
    private static final int MENU_MAP = 1; // KokocameraActivity's

    /**
     * Stamped with the current time only; unlike AppTest.fix, it sets no elapsed-realtime value.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The shadow of the application's LocationManager. Last known fixes, provider states and
     * simulated fixes all go through it.
     */
    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Picks Kokocamera in MainActivity's menu and starts the screen it asks for. */
    private static KokocameraActivity openFromMenu() {
        MainActivity main = launchMain().get();
        // The menu must already hold the item before it is clicked.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(MENU_KOKOCAMERA));
        shadowOf(main).clickMenuItem(MENU_KOKOCAMERA);
        Intent kokocamera = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(KokocameraActivity.class, kokocamera).setup().get();
    }

    /** With a last known fix beside the Clock Tower frame (spot 104), waits for the frames near it. */
    private static KokocameraActivity openNearFrame() {
        // The last known fix is set before the screen opens, so the frames load without any
        // simulated update.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(43.0621, 141.3544));
        KokocameraActivity kokocamera = openFromMenu();
        CoverFlow frames = kokocamera.findViewById(R.id.frameList);
        waitUntil(() -> frames.getCount() > 0);
        return kokocamera;
    }

    /** A photo of spot 104 saved earlier, as CameraConfirmActivity leaves it: 104.jpg and its row. */
    private static void savedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file name must match item.id below. The photos tab and the delete test both find the
        // photo by "104.jpg".
        try (OutputStream out = context.openFileOutput("104.jpg", Context.MODE_PRIVATE)) {
            // A 40 by 30 bitmap compressed as JPEG at quality 90. The tests only need the file to
            // exist.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        KokocameraItem item = new KokocameraItem();
        item.id = 104;
        item.title = "Clock Tower photo frame";
        item.latitude = 43.0626;
        item.longitude = 141.3538;
        // Adds the row that lists spot 104 in the photos tab.
        SQLiteDatabaseManager.updateKokocamera(context, item);
    }

    /** On a saved photo opened from the photos tab, presses a button and waits for the screen it starts. */
    private static Intent pressOnPhoto(int button) throws Exception {
        savedPhoto();
        KokocameraActivity kokocamera = openNearFrame();
        // Switches to the photos tab, then clicks its first entry with no view, which is enough
        // for its click listener.
        kokocamera.findViewById(R.id.radioTakedPicture).performClick();
        ((CoverFlow) kokocamera.findViewById(R.id.takedPicture)).performItemClick(null, 0, 0);
        Intent toPicture = shadowOf(kokocamera).getNextStartedActivity();
        KokocameraPictureActivity picture = Robolectric.buildActivity(KokocameraPictureActivity.class, toPicture).setup().get();
        picture.findViewById(button).performClick();
        // The photo screen's buttons may run a task first, so the test waits for the intent rather
        // than reading it at once.
        return nextStarted(picture);
    }

    private static CameraActivity.CameraView cameraView(CameraActivity camera) {
        ViewGroup content = camera.findViewById(android.R.id.content);
        // Depends on the layout: the CameraView must be the first child of the content view's
        // first child. Moving it makes the cast fail.
        return (CameraActivity.CameraView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The shutter; the focus and the JPEG come from Robolectric's ShadowCamera. */
    private static IntentForResult shoot(CameraActivity camera) {
        CameraActivity.CameraView view = cameraView(camera);
        // The shutter only requests autofocus. The confirm screen is started after the focus
        // callback below reports success.
        camera.findViewById(R.id.btnTake).performClick();
        ShadowCamera lens = shadowOf(view.camera);
        assertTrue(lens.hasRequestedAutoFocus());
        lens.invokeAutoFocusCallback(true, view.camera);
        // Returns the intent for CameraConfirmActivity, which is started for a result.
        return shadowOf(camera).getNextStartedActivityForResult();
    }

    private static void assertToast(int message) {
        // Toasts appear once background tasks finish, so this polls. Objects.equals copes with no
        // toast yet, when the latest text is null.
        waitUntil(() -> Objects.equals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gpsFixListsTheFramesNearAndTheSavedPhotos() throws Exception {
        // The fix is simulated only after the screen opens, so the frames come through the live
        // location listener rather than the last known location.
        savedPhoto();
        KokocameraActivity kokocamera = openFromMenu();
        locations().simulateLocation(location(43.0621, 141.3544));
        CoverFlow frames = kokocamera.findViewById(R.id.frameList);
        waitUntil(() -> frames.getCount() > 0);
        assertTrue(LocalServer.REQUESTS.contains("GET /api/contents/list"));
        // Exactly one frame is near this fix, and its title is shown beside the cover flow.
        assertEquals(1, frames.getCount());
        assertEquals("Clock Tower frame", ((TextView) kokocamera.findViewById(R.id.coverFlowTitle)).getText().toString());

        kokocamera.findViewById(R.id.radioTakedPicture).performClick();
        CoverFlow photos = kokocamera.findViewById(R.id.takedPicture);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(104, ((KokocameraItem) photos.getItemAtPosition(0)).id);
        assertEquals(View.VISIBLE, kokocamera.findViewById(R.id.shareLayout).getVisibility());

        // The map item shows the map view and hides the list view.
        shadowOf(kokocamera).clickMenuItem(MENU_MAP);
        assertEquals(View.VISIBLE, kokocamera.findViewById(R.id.kokocameraMap).getVisibility());
        assertEquals(View.GONE, kokocamera.findViewById(R.id.kokocameraList).getVisibility());
    }

    @Test
    public void withoutLocationTheScreenSaysSo() {
        // With both providers off, the screen shows no_location and never asks the server for
        // contents.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openFromMenu();
        assertToast(R.string.no_location);
        assertFalse(LocalServer.REQUESTS.contains("GET /api/contents/list"));
    }

    @Test
    public void frameOutsideTheDistanceIsLeftOut() {
        // 1.3 km north of spot 104: inside the request's radius, outside rocketbox_kokocamera_m
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(43.0746, 141.3538));
        // The contents request is still sent, but the frame fails the distance check, so the list
        // stays empty and the empty message is shown.
        KokocameraActivity kokocamera = openFromMenu();
        assertToast(R.string.kokocamera_take_empty_message);
        assertTrue(LocalServer.REQUESTS.contains("GET /api/contents/list"));
        assertEquals(0, ((CoverFlow) kokocamera.findViewById(R.id.frameList)).getCount());
    }

    @Test
    public void tapOnFrameTakesAFramedPhotoAndSavesIt() {
        KokocameraActivity kokocamera = openNearFrame();
        ((CoverFlow) kokocamera.findViewById(R.id.frameList)).performItemClick(null, 0, 0);
        IntentForResult toCamera = shadowOf(kokocamera).getNextStartedActivityForResult();
        ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup();
        CameraActivity camera = cameraController.get();
        // Robolectric's surface calls back nothing: it is created and sized here as on a device.
        CameraActivity.CameraView view = cameraView(camera);
        // Creates the surface and gives it a 480 by 640 size, so the camera preview can start.
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        view.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);

        // The first shot leaves preview.jpg in the camera screen's files dir.
        IntentForResult toConfirm = shoot(camera);
        assertTrue(new File(camera.getFilesDir(), "preview.jpg").length() > 0);
        CameraConfirmActivity confirm = Robolectric.buildActivity(CameraConfirmActivity.class, toConfirm.intent).setup().get();
        // Retake finishes the confirm screen. The cancelled result goes back to the camera, and
        // pause/resume brings it back without finishing it.
        confirm.findViewById(R.id.btnRetake).performClick();
        assertTrue(confirm.isFinishing());
        shadowOf(camera).receiveResult(toConfirm.intent, Activity.RESULT_CANCELED, null);
        cameraController.pause().resume();
        assertFalse(camera.isFinishing());

        // Cleared so that the overlay check below sees only what the second confirm screen
        // fetched.
        LocalServer.REQUESTS.clear();
        toConfirm = shoot(camera);
        CameraConfirmActivity confirmed = Robolectric.buildActivity(CameraConfirmActivity.class, toConfirm.intent).setup().get();
        // Waits until the latest dialog is dismissed, which marks the end of the overlay download
        // and composition.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(LocalServer.REQUESTS.contains("GET /images/overlay104.png"));
        String composed = shadowOf(((BitmapDrawable) ((ImageView) confirmed.findViewById(R.id.preview)).getDrawable()).getBitmap()).getDescription();
        // The preview's bitmap description must name as many bytes as the stub file frame104.png
        // has. This ties the shown image to the downloaded one.
        assertTrue(composed, composed.contains("Bitmap for " + new File("stubs/data/images/frame104.png").length() + " bytes"));
        // Save writes 104.jpg, adds its database row and inserts a copy into the external
        // MediaStore images.
        confirmed.findViewById(R.id.btnSave).performClick();
        waitUntil(confirmed::isFinishing);
        assertTrue(new File(confirmed.getFilesDir(), "104.jpg").exists());
        assertEquals(104, SQLiteDatabaseManager.selectKokocamera(confirmed).get(0).id);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(confirmed.getContentResolver()).getInsertStatements().get(0).getUri());

        // The confirm screen's result finishes the camera. The camera's result then reaches
        // Kokocamera, which shows the photos tab with the new photo and the complete message.
        shadowOf(camera).receiveResult(toConfirm.intent, shadowOf(confirmed).getResultCode(), shadowOf(confirmed).getResultIntent());
        assertTrue(camera.isFinishing());
        shadowOf(kokocamera).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        CoverFlow photos = kokocamera.findViewById(R.id.takedPicture);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(104, ((KokocameraItem) photos.getItemAtPosition(0)).id);
        assertToast(R.string.kokocamera_complete);
    }

    @Test
    public void photoDetailOpensTheSpot() throws Exception {
        // The detail screen is opened for spot 104 with hiddenNavigation set.
        Intent detail = pressOnPhoto(R.id.btnDetail);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(104, ((BoxItem) detail.getSerializableExtra("data")).id);
        assertTrue(detail.getBooleanExtra("hiddenNavigation", false));
    }

    @Test
    public void photoShareOpensTheShareScreenWithThePhoto() throws Exception {
        // The share intent carries the saved item along with the spot's long URL and a shortened
        // URL.
        Intent share = pressOnPhoto(R.id.btnShare);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(104, ((KokocameraItem) share.getSerializableExtra("data")).id);
        assertEquals("http://127.0.0.1:18080/content/show-details/id/104", share.getStringExtra("url"));
        assertTrue(share.getStringExtra("shortUrl").startsWith("http://127.0.0.1:18080/s/"));
    }

    @Test
    public void photoDeletedFromTheMapInfoWindowLeavesTheList() throws Exception {
        savedPhoto();
        KokocameraActivity kokocamera = openNearFrame();
        kokocamera.findViewById(R.id.radioTakedPicture).performClick();
        shadowOf(kokocamera).clickMenuItem(MENU_MAP);
        GoogleMap map = map(kokocamera);
        // Tapping the info window of the only marker opens the photo screen for a result.
        map.clickInfoWindow(map.getMarkers().get(0));
        IntentForResult toPicture = shadowOf(kokocamera).getNextStartedActivityForResult();
        KokocameraPictureActivity picture = Robolectric.buildActivity(KokocameraPictureActivity.class, toPicture.intent).setup().get();

        picture.findViewById(R.id.btnDelete).performClick();
        // Confirms the delete dialog. Idling the looper then runs the deletion the dialog posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picture.isFinishing());
        // Deleting removes both the file and the row, so the list is empty once the result comes
        // back.
        assertFalse(new File(picture.getFilesDir(), "104.jpg").exists());
        assertTrue(SQLiteDatabaseManager.selectKokocamera(picture).isEmpty());

        shadowOf(kokocamera).receiveResult(toPicture.intent, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        assertEquals(0, ((CoverFlow) kokocamera.findViewById(R.id.takedPicture)).getCount());
        assertToast(R.string.kokocamera_delete_message);
    }
}
