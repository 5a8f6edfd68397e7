/*
 * Robolectric checks of the staff attendance screen: a staff code, a selfie from the front camera
 * and a GPS fix are submitted, and the answer dialog, toast or follow-up fragment is checked. The
 * FrontCamera shadow and device() set up the phone before each check; open() launches the screen
 * for a stored code, submit() takes the selfie, feeds the fix and presses submit, and answer() and
 * text() read what the screen said. searches() counts running timer threads so one check can see
 * that GPS searches do not pile up, and the last check listens to the location broadcasts the
 * location services send.
 */
package com.priderel.vws.Attandence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.priderel.vws.Device;
import com.priderel.vws.InfoFragments.AttendanceFrag;
import com.priderel.vws.R;
import com.priderel.vws.Utils.LocationService;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow below replaces the camera for every check in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AttendanceTest.FrontCamera.class)
public class AttendanceTest {

    /** The device's camera: a shot hands the app a JPEG, as the hardware does. */
    @Implements(Camera.class)
    public static class FrontCamera extends ShadowCamera {
        /**
         * Static, so device() must clear it before each check; it is set once face detection
         * starts.
         */
        static boolean detectingFaces;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            // Camera.Parameters.getMaxNumDetectedFaces reads this key, so the camera reports
            // support for up to 3 faces instead of 0.
            p.set("max-num-detected-faces-hw", 3);
            return p;
        }

        /** As the hardware does, face detection starts only on a running preview. */
        @Implementation
        protected void startFaceDetection() {
            // Throwing when no preview runs makes a screen that starts detection before its
            // preview fail as on a phone.
            if (!isPreviewing()) throw new RuntimeException("start face detection failed");
            detectingFaces = true;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The JPEG callback gets a blank 640 × 480 image compressed at quality 90,
            // synchronously; the shutter and raw callbacks are never called.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "default" preferences that hold the staff code under USERNAME and the IS_FRAG flag.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("default", Context.MODE_PRIVATE);
    /**
     * Its shadow feeds fixes to the screen and services and reports their listeners.
     */
    private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** A phone with both cameras, the permissions granted and mock locations off; the portal has set the config defaults. */
    @Before
    public void device() {
        FrontCamera.detectingFaces = false;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Camera 0 faces back and camera 1 front, since facing takes CAMERA_FACING_BACK 0 and
        // CAMERA_FACING_FRONT 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        // Loads the XML defaults, so keys such as ask_text have values without a fetch.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    private static Location fix(double lat, double lng, long ageMs, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // The fix is back-dated by ageMs: 5000 makes it 5 s old, 150_000 makes it 150 s old.
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    private Attendance open(String user) {
        // Stored before the build, so the screen finds the code during setup and shows it at once.
        prefs.edit().putString("USERNAME", user).putBoolean("IS_APP_LAUNCH_FIRST_TIME", true).commit();
        return Robolectric.buildActivity(Attendance.class).setup().get();
    }

    /** Takes a selfie, has the phone find the fix, presses submit and waits for the answer. */
    private void submit(Attendance a, Location at) throws InterruptedException {
        // The selfie comes first, then the fix; idling the main looper delivers the fix to the
        // listeners before submit is pressed.
        a.findViewById(R.id.take_picture).performClick();
        if (at != null) shadowOf(gps).simulateLocation(at);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing old toasts and dialogs lets the wait below see only what this submit produced.
        ShadowToast.reset();
        ShadowDialog.reset();
        a.findViewById(R.id.submit).performClick();
        Device.waitFor(() -> answer() != null || ShadowToast.getTextOfLatestToast() != null);
    }

    /** The alert that answers the user, once shown. */
    private static Dialog answer() {
        // Only a shown SweetAlertDialog or AlertDialog counts, so other dialog types are passed
        // over; the first in shown order wins.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (d instanceof SweetAlertDialog || d instanceof AlertDialog)) return d;
        return null;
    }

    private static String text(Dialog d) {
        // SweetAlertDialog keeps its content text itself; an AlertDialog shows it in the platform
        // message view.
        return d instanceof SweetAlertDialog ? ((SweetAlertDialog) d).getContentText()
                : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The GPS searches running: the app's timer threads. */
    private static int searches() {
        int n = 0;
        // java.util.Timer names its thread Timer-N, so each live thread with that prefix is one
        // running timer.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().startsWith("Timer-")) n++;
        return n;
    }

    @Test
    public void marksAttendanceThenShowsTodaysLecturesOrEndsOnOk() throws Exception {
        // Morning, on the campus: the first mark of the day shows today's lectures; closing them ends the screen.
        Attendance a = open("E1001");
        TextView code = a.findViewById(R.id.faculty_code);
        assertEquals("E1001", code.getText().toString());
        assertFalse(code.isEnabled());
        // Id 1 is the camera set up as front-facing, and detection has started on its preview.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(FrontCamera.detectingFaces);
        // Dragging the brightness slider keeps one GPS search running.
        int searches = searches();
        SeekBar slider = a.findViewById(R.id.brightness_seekbar);
        for (int p = 10; p <= 50; p += 10) slider.setProgress(p);
        // Waits until the count is back to what it was before the five drags from 10 to 50, so the
        // drags leave no extra timers.
        Device.waitFor(() -> searches() == searches);
        assertEquals(searches, searches());
        // The two location services are expected to start in this order, AttendaceService first.
        assertEquals(AttendaceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AttendanceGoogleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A fix 5 s old with 12 m accuracy is accepted and reported as 15 m away.
        submit(a, fix(30.8606, 77.1171, 5000, 12));
        assertTrue(text(answer()), text(answer()).startsWith("Check-in marked for Rahul Mehta (E1001)"));
        // The selfie was taken, so the answer must carry no "No photo" note.
        assertTrue(text(answer()).contains(" 15 m from Main Campus. ") && !text(answer()).contains("No photo"));
        Device.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("info") != null);
        TodayFragment today = (TodayFragment) a.getSupportFragmentManager().findFragmentByTag("info");
        ListView lectures = today.getView().findViewById(R.id.my_lecture_list);
        View row = lectures.getAdapter().getView(0, null, lectures);
        assertEquals("Data Structures", ((TextView) row.findViewById(R.id.subject_name)).getText().toString());
        assertEquals("CS201-B.Tech CSE 2nd year", ((TextView) row.findViewById(R.id.subject_code)).getText().toString());
        today.getView().findViewById(R.id.close_dialog).performClick();
        Device.waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        // Closing the lectures sets IS_FRAG in the preferences as well as finishing the screen.
        assertTrue(prefs.getBoolean("IS_FRAG", false));

        // Evening, outside every circle: the config's question; "Yes" marks it as outside, and OK ends the screen.
        prefs.edit().putBoolean("IS_FRAG", false).commit();
        // IS_FRAG was cleared just above, so this second screen starts with it false, like the
        // first.
        Attendance b = open("E1001");
        // 30.9505 lies 0.09° of latitude north of the 30.86 fixes, about 10 km, which the answer
        // later gives as 10008 m.
        submit(b, fix(30.9505, 77.1170, 5000, 8));
        SweetAlertDialog ask = (SweetAlertDialog) answer();
        // The question is the remote-config ask_text, from the defaults loaded in device().
        assertEquals(FirebaseRemoteConfig.getInstance().getString("ask_text"), ask.getContentText());
        // Reset so that answer() does not return the question dialog again.
        ShadowDialog.reset();
        ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Device.waitFor(() -> answer() != null && prefs.getBoolean("IS_FRAG", false));
        assertTrue(text(answer()), text(answer()).startsWith("Check-out marked for Rahul Mehta (E1001)"));
        assertTrue(text(answer()).contains(" 10008 m from Main Campus, outside the campus. "));
        ((AlertDialog) answer()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on the outside-campus answer finishes the screen once the main looper has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void turningThePhoneLeavesTodaysLecturesAndTheScreenOpen() throws Exception {
        prefs.edit().putString("USERNAME", "E1001").putBoolean("IS_APP_LAUNCH_FIRST_TIME", true).commit();
        ActivityController<Attendance> screen = Robolectric.buildActivity(Attendance.class).setup();
        Attendance a = screen.get();
        // Shows the lectures fragment directly, under the same "info" tag the screen uses.
        TodayFragment.Companion.instance().show(a.getSupportFragmentManager(), "info");
        shadowOf(Looper.getMainLooper()).idle();
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        assertFalse(a.isFinishing());
        // The GPS follows the new screen alone.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Turning the phone does not set IS_FRAG, unlike closing the lectures.
        assertFalse(prefs.getBoolean("IS_FRAG", false));
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("info") instanceof TodayFragment);
    }

    @Test
    public void refusesMockedStaleAndInaccurateFixesAndUnconfirmedOutsideOnes() throws Exception {
        Attendance a = open("E1002");
        // Apart from its mock flag this fix would pass: 5 s old and 10 m accurate.
        Location mocked = fix(30.8605, 77.1170, 5000, 10);
        mocked.setMock(true);
        submit(a, mocked);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Stop Mocking us"));
        assertNull(answer());
        // One fix 150 s old and one 45 m accurate both get the same refusal; each answer is
        // dismissed before the next submit.
        for (Location refused : new Location[]{fix(30.8605, 77.1170, 150_000, 10), fix(30.8605, 77.1170, 5000, 45)}) {
            submit(a, refused);
            assertEquals("Unable to get your GPS location try again", text(answer()));
            answer().dismiss();
        }
        submit(a, fix(30.9505, 77.1170, 5000, 8));
        Dialog ask = answer();
        ShadowDialog.reset();
        // Cancelling the outside-campus question gives a toast and leaves no dialog.
        ask.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        Device.settle();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyCodeNoSelfieAndNoNetworkGetTheirAnswersAndInfoOpens() throws Exception {
        // Without a stored code the field stays editable and must be filled in.
        prefs.edit().remove("USERNAME").commit();
        Attendance a = Robolectric.buildActivity(Attendance.class).setup().get();
        TextView code = a.findViewById(R.id.faculty_code);
        assertTrue(code.isEnabled());
        a.findViewById(R.id.submit).performClick();
        Device.waitFor(() -> code.getError() != null);
        assertEquals("Staff code required", code.getError().toString());
        code.setText("e1002");
        // The info menu item opens a different fragment, AttendanceFrag, under the same "info"
        // tag.
        shadowOf(a).clickMenuItem(R.id.infoBox);
        Device.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("info") != null);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("info") instanceof AttendanceFrag);
        ShadowToast.reset();
        a.findViewById(R.id.submit).performClick();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please click image", ShadowToast.getTextOfLatestToast());
        // With both GPS and network providers off, submit opens the location settings for result
        // 100.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            shadowOf(gps).setProviderEnabled(provider, false);
        a.findViewById(R.id.user_image).performClick();
        a.findViewById(R.id.submit).performClick();
        Device.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals(100, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Returning from those settings without turning location on gives a toast.
        shadowOf(a).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        assertEquals("Location need to get turn on to get Services", ShadowToast.getTextOfLatestToast());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the submit ends in a dialog with the app's problem string.
        shadowOf(cm).setActiveNetworkInfo(null);
        // null skips feeding a fix.
        submit(a, null);
        assertEquals(app.getString(R.string.problem), text(answer()));
    }

    @Test
    public void theLocationServicesBroadcastTheirFixes() throws Exception {
        List<Location> heard = new ArrayList<>();
        // Collects every fix sent on the local FOUND_LOCATION broadcast, carried in the
        // LOCATION_HERE extra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getParcelableExtra("LOCATION_HERE"));
            }
        }, new IntentFilter("FOUND_LOCATION"));
        // The plain service listens on the GPS provider and is expected to send the fix once.
        new LocationService(app).getLocation(LocationManager.GPS_PROVIDER);
        shadowOf(gps).simulateLocation(fix(30.6, 77.1, 0, 5));
        Device.waitFor(() -> heard(heard, 30.6) == 1);
        assertEquals(1, heard.size());

        ServiceController<AttendanceGoogleService> fused = Robolectric.buildService(AttendanceGoogleService.class).create();
        // Idling the main looper runs the fused service's pending start-up work before the fix
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(gps).simulateLocation(fix(30.8605, 77.1170, 0, 5));
        // Both services now send this fix, so its latitude is heard twice.
        Device.waitFor(() -> heard(heard, 30.8605) == 2);
        assertEquals(2, heard(heard, 30.8605));
        // Stopped, the fused service no longer follows the GPS; the plain one still does.
        fused.destroy();
        Location later = fix(30.8606, 77.1170, 0, 5);
        // fix() leaves elapsed realtime at 0; this fix carries 2 s.
        later.setElapsedRealtimeNanos(2_000_000_000L);
        shadowOf(gps).simulateLocation(later);
        Device.waitFor(() -> heard(heard, 30.8606) >= 1);
        // Idling after the first copy gives any second copy the chance to arrive before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard(heard, 30.8606));

        Robolectric.buildService(AttendaceService.class).create();
        Location mocked = fix(30.7, 77.1, 0, 5);
        mocked.setMock(true);
        shadowOf(gps).simulateLocation(mocked);
        // AttendaceService sends a mocked fix with latitude -69.6354 in place of the 30.7 it was
        // given; the check counts that value once.
        Device.waitFor(() -> heard(heard, -69.6354) == 1);
        assertEquals(1, heard(heard, -69.6354));
    }

    private static int heard(List<Location> heard, double lat) {
        int n = 0;
        // Exact double comparison works because each fix keeps the latitude it was built with.
        for (Location l : heard) if (l.getLatitude() == lat) n++;
        return n;
    }
}
