/*
 * Launches ActivityMain under Robolectric and drives it through shadowed permissions, sensors,
 * LocationManager and preferences. Simulated fixes, GNSS status, sensor events, clicks and touches
 * go in. Views, map shapes read by reflection from googleMap, stored landmarks, preferences and
 * started intents are checked on the way out. The fix and sense helpers idle or pace the main
 * thread so that callbacks run before the assertions. setUp registers the three sensors before any
 * activity is built, and tearDown closes the shared LandmarkDatabase instance after each test.
 */
package com.syvafen.arcompass;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.content.res.ColorStateList;
import android.hardware.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.screens.AppSettingsFragment;
import app.screens.AppUtil;
import app.screens.PermissionsFragment;

/** The main screen's jobs, driven through ActivityMain as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The permission test compares the requested permissions with this array as an ordered list,
     * so the order matters.
     */
    private static final String[] ALL = {CAMERA, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * One shadow does both jobs: it registers sensors in setUp and broadcasts events to listeners
     * in sense.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
            mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    /**
     * Sensor timestamps in nanoseconds; each event in sense moves them forward by one second, so
     * they only ever grow within a test.
     */
    private long sensorTime = 0;

    @Before
    public void setUp() {
        // The sensors must exist before start(), because the activity registers its listeners
        // while it starts; sensorsDriveCompassCameraAndRenderer checks the gyroscope listener.
        for (Sensor s : new Sensor[]{accel, mag, gyro}) sensors.addSensor(s);
    }

    @After
    public void tearDown() {
        LandmarkDatabase.getInstance().closeDatabase(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityMain start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is fully shown when this returns.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private void grant() {
        // Tests that need tracking at launch call this before start(), so the activity finds the
        // permissions already granted.
        shadowOf(app).grantPermissions(ALL);
    }

    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private void fix(double lat, double lon, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // The fix gets wall-clock time, so each fix is later than the one before it.
        l.setTime(System.currentTimeMillis());
        // simulateLocation only queues the callback; idle() then runs it on the main looper.
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Sends accelerometer, magnetometer, gyroscope, accelerometer events past the screen's update interval. */
    private void sense(float[] a, float[] m) throws InterruptedException {
        // The accelerometer reading is sent again last, so the final event comes after the
        // magnetometer and gyroscope readings. The gyroscope reports zero rotation.
        Sensor[] order = {accel, mag, gyro, accel};
        float[][] values = {a, m, {0, 0, 0}, a};
        for (int i = 0; i < 4; i++) {
            // A 40 ms real sleep separates the events for the screen's timing, while sensorTime
            // jumps a full second per event.
            Thread.sleep(40);
            sensorTime += 1_000_000_000L;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(order[i]).setValues(values[i]).setTimestamp(sensorTime).build());
        }
    }

    private static <T> List<T> shapes(ActivityMain a, String kind) {
        // Calls the no-argument method named by kind on googleMap by reflection and returns its
        // list unchecked. A wrong T only fails with a ClassCastException where the list is used.
        return ReflectionHelpers.callInstanceMethod(a.googleMap, kind);
    }

    /** The landmarks' markers, or with mine, my-location marker alone. */
    private static List<Marker> markers(ActivityMain a, boolean mine) {
        List<Marker> result = new ArrayList<>();
        for (Marker m : MainScreenTest.<Marker>shapes(a, "markers"))
            if (mine ? m.getZIndex() == 0.99f : m.getTag() != null) result.add(m);
        return result;
    }

    private static View mapView(ActivityMain a) {
        return a.getSupportFragmentManager().findFragmentByTag(SupportMapFragment.class.getName()).getView();
    }

    private static View button(ActivityMain a, Class<? extends Fragment> type, int id) {
        // Returns the view with that id from the first fragment of the given type, or null when no
        // such fragment is attached. longPressAddsLandmark relies on the null to see that the edit
        // screen has closed.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView().findViewById(id);
        return null;
    }

    private Landmark store(double lat, double lon) {
        Landmark landmark = new Landmark("stored", String.valueOf(lat), String.valueOf(lon));
        // Saved before the activity starts, so it is loaded at launch. The tests treat it as
        // selected, which is why markerTapSelectsAndSecondTapClears clears the selection with
        // selectLandmark(-1).
        LandmarkDatabase.openInstance(app).saveLandmark(landmark);
        return landmark;
    }

    private static void touch(View v, int action, float y) {
        // The event has down time and event time 0, x fixed at 10, the given y and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void permissionsAreRequestedGrantedExplainedAndHelped() {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(ALL), Arrays.asList(request.requestedPermissions));
        // granted: the tracker asks for fixes and the renderer runs
        grant();
        // new int[3] holds three zeros, each equal to PERMISSION_GRANTED.
        c.get().onRequestPermissionsResult(request.requestCode, ALL, new int[3]);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(c.get().locationTracker));
        assertTrue(c.get().trackingActive);
        c.pause().stop().destroy();

        // denied while the permission screen covered the app: back on it, the snackbar offers Help
        shadowOf(app).denyPermissions(ALL);
        c = Robolectric.buildActivity(ActivityMain.class).setup();
        request = shadowOf(c.get()).getLastRequestedPermission();
        // Pausing before the result arrives mimics the system permission screen covering the app.
        // The snackbar only has to be there after the resume.
        c.pause();
        c.get().onRequestPermissionsResult(request.requestCode, ALL, new int[]{-1, -1, -1});
        c.resume();
        idle();
        c.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        button(c.get(), AppSettingsFragment.class, R.id.buttonConfirm).performClick();
        // Confirming in AppSettingsFragment opens this app's details screen in system settings,
        // addressed by a package: data URI.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        c.pause().stop().destroy();

        // rationale due: PermissionsFragment asks first, its confirm makes the request
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        ActivityMain a = start();
        idle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        button(a, PermissionsFragment.class, R.id.buttonConfirm).performClick();
        idle();
        assertEquals(Arrays.asList(ALL), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void gpsOffOffersLocationSettings() {
        grant();
        // With GPS off at launch, a dialog is expected whose positive button opens the location
        // source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void fixesReachTrackerAndScreen() {
        grant();
        // Unit setting 1 is the same index that formatDistance receives in the distance check
        // below.
        prefs.edit().putString("distanceUnits", "1").apply();
        Landmark target = store(52.51, 13.41);
        ActivityMain a = start();
        TextView count = a.findViewById(R.id.dataCount), distance = a.findViewById(R.id.markerDistance);
        ImageView status = a.findViewById(R.id.statusIcon);

        // Builder arguments after svid are cn0, elevation, azimuth, hasEphemeris, hasAlmanac and
        // usedInFix. Only the first satellite is used in the fix, so the count shows 1, not 2.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30, 45, 90, true, true, false, false, 0, false, 0).build());
        idle();
        assertEquals("1", count.getText().toString());

        fix(52.5, 13.4, 8);
        float metres = a.locationTracker.getLastLocation().distanceTo(target.location);
        // The status icon is dark straight after a fix and light again after 600 ms of main-looper
        // time.
        assertEquals(R.drawable.ic_gps_dark, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(AppUtil.formatDistance(metres, 1), distance.getText().toString());
        assertTrue(markers(a, true).get(0).isVisible());
        assertEquals(new LatLng(52.5, 13.4), markers(a, true).get(0).getPosition());
        // The accuracy circle's radius equals the fix accuracy, and the polyline runs from my
        // position to the selected landmark.
        assertEquals(8, MainScreenTest.<Circle>shapes(a, "circles").get(0).getRadius(), 1e-6);
        assertEquals(Arrays.asList(new LatLng(52.5, 13.4), new LatLng(52.51, 13.41)),
                MainScreenTest.<Polyline>shapes(a, "polylines").get(0).getPoints());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(R.drawable.ic_gps_light, shadowOf(status.getDrawable()).getCreatedFromResId());

        LandmarkDatabase.getInstance().selectLandmark(-1);
        fix(52.5, 13.4, 8);
        // With no landmark selected, the distance text falls back to three dashes.
        assertEquals("---", distance.getText().toString());

        ImageView track = a.findViewById(R.id.autoTrack);
        track.performClick();
        assertTrue(a.locationTracker.highAccuracy);
        // The vector drawable's tint is held in private state, so it is read by reflection. With
        // high accuracy on, the test expects this colour.
        Object state = ReflectionHelpers.getField(track.getDrawable(), "mVectorState");
        assertEquals(0xFF8080FF, ReflectionHelpers.<ColorStateList>getField(state, "mTint").getDefaultColor());
        track.performClick();
        assertFalse(a.locationTracker.highAccuracy);
    }

    @Test
    public void sensorsDriveCompassCameraAndRenderer() throws Exception {
        grant();
        ActivityMain a = start();
        CompassManager compass = a.compassTracker;
        assertTrue(sensors.hasListener(compass, gyro));
        fix(52.5, 13.4, 5);
        // Declination comes from the platform field model at the fix position, altitude 0 and the
        // current time, and the compass is expected to match it within 0.01°.
        GeomagneticField field = new GeomagneticField(52.5f, 13.4f, 0, System.currentTimeMillis());
        assertEquals(field.getDeclination(), compass.declination, 0.01);

        // camera pointing east and tilted 30° down: magnetic north is to the left
        float strength = field.getFieldStrength() / 1000f, g = 9.81f;
        // Gravity is split as y = g·cos30° and z = g·sin30°, which the compass should read as
        // pitch −30 and roll 0. With the field along −x, the expected azimuth is east, 90° plus
        // declination.
        float[] tilted = {0, g * (float) Math.cos(Math.PI / 6), g * (float) Math.sin(Math.PI / 6)};
        sense(tilted, new float[]{-strength, 0, 0});
        assertEquals(90 + field.getDeclination(), compass.azimuth, 0.1);
        assertEquals(-30, compass.pitch, 0.1);
        assertEquals(0, compass.roll, 0.1);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.recenterButton).getVisibility());

        // the camera settled when the map was ready: compass updates keep it there, against a move
        // by code, and turn my marker
        LatLng settled = a.googleMap.getCameraPosition().target;
        // The camera is moved away by code, and the next compass update is expected to bring it
        // back to where it settled.
        a.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.6, 13.5)));
        sense(tilted, new float[]{-strength, 0, 0});
        assertEquals(settled, a.googleMap.getCameraPosition().target);
        assertEquals(compass.azimuth, markers(a, true).get(0).getRotation(), 0.001);
        // The renderer keeps its bearing in a private field, read here by reflection.
        assertEquals(compass.azimuth, (float) ReflectionHelpers.getField(a.renderer, "bearing"), 0.001);

        // a field three times the expected strength shows the recenter button
        sense(tilted, new float[]{-3 * strength, 0, 0});
        assertEquals(View.VISIBLE, a.findViewById(R.id.recenterButton).getVisibility());
    }

    @Test
    public void mapControlsDrawerAndSurfaceTap() throws Exception {
        grant();
        store(48.1, 11.6);
        ActivityMain a = start();
        // Each gpsInfo click moves to the next map type and stores the same number as a string
        // under mapmode. From the default type the clicks give 4, then 3, then 1.
        for (String type : new String[]{"4 sat", "3 terrain", "1 map"}) {
            a.findViewById(R.id.gpsInfo).performClick();
            assertEquals(type, a.googleMap.getMapType() + " " + prefs.getString("mapmode", null));
        }

        // exportKML is expected to move the camera to the stored landmark at 48.1, 11.6.
        a.findViewById(R.id.exportKML).performClick();
        assertEquals(new LatLng(48.1, 11.6), a.googleMap.getCameraPosition().target);
        fix(48.2, 11.7, 5);
        a.findViewById(R.id.settingsButton).performClick();
        // After a settingsButton click, the next compass update re-centres the camera on the
        // latest fix.
        sense(new float[]{0, 9.81f, 0}, new float[]{-40, 0, 0});
        assertEquals(new LatLng(48.2, 11.7), a.googleMap.getCameraPosition().target);

        // a finger on the handle, dispatched through the window, drags the drawer
        View handle = a.findViewById(R.id.drawer_handle), panel = a.findViewById(R.id.drawer_panel);
        View window = a.getWindow().getDecorView();
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // y lands 5 px inside the handle. size is the panel's starting height, and max is the
        // surface height minus the handle height.
        int y = at[1] + 5, size = panel.getLayoutParams().height;
        int max = a.findViewById(R.id.map_surface).getHeight() - handle.getLayoutParams().height;
        touch(window, MotionEvent.ACTION_DOWN, y);
        touch(window, MotionEvent.ACTION_MOVE, y - 50);
        // Moving the finger up 50 px lowers the panel height by 50. With size 300, for example, it
        // becomes 250.
        assertEquals(size - 50, panel.getLayoutParams().height);
        touch(window, MotionEvent.ACTION_MOVE, 5000);
        // A move far down to y = 5000 is clamped to max.
        assertEquals(max, panel.getLayoutParams().height);
        touch(window, MotionEvent.ACTION_MOVE, y - 20);
        touch(window, MotionEvent.ACTION_UP, y - 20);
        // On release the height is saved under the portrait key only.
        assertEquals(size - 20, prefs.getInt("drawerPositionPort", -1));
        assertFalse(prefs.contains("drawerPositionLand"));
        // viewMode is a static field on MapActivity. Each surface tap switches it between 0 and 4.
        assertEquals(0, MapActivity.viewMode);

        View surface = a.findViewById(R.id.map_surface);
        touch(surface, MotionEvent.ACTION_DOWN, 10);
        assertEquals(4, MapActivity.viewMode);
        touch(surface, MotionEvent.ACTION_DOWN, 10);
        assertEquals(0, MapActivity.viewMode);
    }

    @Test
    public void mapSettlesOnTheLastFixAtLaunchAndMeRecenters() throws Exception {
        grant();
        // commit() writes at once, so the activity reads zoom 12 when it creates the map.
        prefs.edit().putInt("mapzoomlevel", 12).commit();
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(49.5);
        last.setLongitude(8.5);
        last.setTime(System.currentTimeMillis());
        // With no live fix, the camera should settle at launch on this last known GPS location at
        // the stored zoom.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        ActivityMain a = start();
        idle();
        assertEquals(new LatLng(49.5, 8.5), a.googleMap.getCameraPosition().target);
        assertEquals(12, a.googleMap.getCameraPosition().zoom, 0);
        fix(49.6, 8.6, 5);
        a.findViewById(R.id.settingsButton).performClick();
        sense(new float[]{0, 9.81f, 0}, new float[]{-40, 0, 0});
        assertEquals(49.6, a.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(8.6, a.googleMap.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void longPressAddsLandmark() {
        // No permissions are granted, so adding a landmark must work without location.
        ActivityMain a = start();
        a.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(47.25, 8.5)));
        // The long press is expected to open EditLandmarkFragment at the camera target. Confirming
        // saves and selects the landmark, gives its marker the id as tag and z-index 0.25, and
        // closes the editor.
        mapView(a).performLongClick();
        idle();
        button(a, EditLandmarkFragment.class, R.id.confirm).performClick();
        idle();
        Landmark saved = LandmarkDatabase.getInstance().getSelected();
        assertEquals(47.25, saved.location.getLatitude(), 1e-4);
        assertEquals(8.5, saved.location.getLongitude(), 1e-4);
        assertEquals(saved.id, markers(a, false).get(0).getTag());
        assertEquals(0.25f, markers(a, false).get(0).getZIndex(), 0);
        assertNull(button(a, EditLandmarkFragment.class, R.id.confirm));
    }

    @Test
    public void markerTapSelectsAndSecondTapClears() {
        grant();
        Landmark landmark = store(46.0, 7.0);
        LandmarkDatabase.getInstance().selectLandmark(-1);
        ActivityMain a = start();
        fix(46.1, 7.1, 5);
        Marker marker = markers(a, false).get(0);
        // Unselected landmark markers sit at z-index 0.2 and the selected one at 0.25; this test
        // checks both.
        assertEquals(0.2f, marker.getZIndex(), 0);
        a.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.0, 7.0)));

        // With the camera centred on the landmark, a plain click on the map view is expected to
        // select it.
        mapView(a).performClick();
        assertEquals(landmark.id, LandmarkDatabase.getInstance().getSelected().id);
        assertEquals(0.25f, marker.getZIndex(), 0);
        assertEquals(new LatLng(46.0, 7.0), MainScreenTest.<Polyline>shapes(a, "polylines").get(0).getPoints().get(1));

        mapView(a).performClick();
        assertNull(LandmarkDatabase.getInstance().getSelected());
        assertEquals(0.2f, marker.getZIndex(), 0);
        // Clearing the selection removes the line to the landmark.
        assertTrue(shapes(a, "polylines").isEmpty());
    }

    @Test
    public void viewIntentLinkBecomesSelectedLandmark() {
        // The schema string followed by a fragment carrying lat and lon makes a link the activity
        // turns into a selected landmark.
        Uri link = Uri.parse(app.getString(R.string.geo_url_schema) + "#lat=45.5&lon=9.25");
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Landmark selected = LandmarkDatabase.getInstance().getSelected();
        assertEquals(45.5, selected.location.getLatitude(), 1e-9);
        assertEquals(9.25, selected.location.getLongitude(), 1e-9);
        assertEquals(selected.id, markers(a, false).get(0).getTag());
        assertEquals(0.25f, markers(a, false).get(0).getZIndex(), 0);
        assertEquals(new LatLng(45.5, 9.25), a.googleMap.getCameraPosition().target);
        // The activity clears the intent's data once the link is handled.
        assertNull(a.getIntent().getData());
    }

    @Test
    public void landmarksAndSelectionSurviveRestartAndOldDataImportsOnce() {
        // Each waypoint here is a JSON string holding a JSON object, with latitude filled in by
        // String.format. oldTrackImportSelectsTheWaypointAtItsIndex uses plain objects instead,
        // and both forms are imported.
        String waypoint = "\"{\\\"name\\\":\\\"a\\\",\\\"latitude\\\":\\\"%s\\\",\\\"longitude\\\":\\\"6\\\"}\"";
        app.getSharedPreferences("tracks", Context.MODE_PRIVATE).edit().putString("track", "{\"waypoints\":["
                + String.format(waypoint, "44") + "," + String.format(waypoint, "44.5") + "]}").commit();
        app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit()
                .putString("lat", "43.5").putString("lon", "5.5").commit();
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        // Two waypoints plus the referral point make three markers.
        assertEquals(3, markers(c.get(), false).size());
        c.pause().stop().destroy();

        // the referral, stored last, is the selection; nothing is imported a second time
        List<Marker> markers = markers(start(), false);
        assertEquals(3, markers.size());
        for (Marker m : markers)
            assertEquals(m.getPosition().equals(new LatLng(43.5, 5.5)) ? 0.25f : 0.2f, m.getZIndex(), 0);
        assertEquals(43.5, LandmarkDatabase.getInstance().getSelected().location.getLatitude(), 1e-9);
        // The second launch still shows three markers, and the old track key has been removed.
        assertFalse(app.getSharedPreferences("tracks", Context.MODE_PRIVATE).contains("track"));
    }

    @Test
    public void oldTrackImportSelectsTheWaypointAtItsIndex() {
        app.getSharedPreferences("tracks", Context.MODE_PRIVATE).edit().putInt("waypoint_index", 1).putString("track",
                "{\"waypoints\":[{\"name\":\"a\",\"latitude\":\"1\",\"longitude\":\"2\"},"
                        + "{\"name\":\"b\",\"latitude\":\"3\",\"longitude\":\"4\"},"
                        + "{\"name\":\"c\",\"latitude\":\"5\",\"longitude\":\"6\"}]}").commit();
        start();
        // waypoint_index is zero-based, so index 1 selects "b".
        assertEquals("b", LandmarkDatabase.getInstance().getSelected().name);
    }

    @Test
    public void restorePromptAnswers() {
        grant();
        Intent restore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/restore"));
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).create();
        // pendingIntent is set between create and start, so the restore prompt appears when the
        // activity resumes.
        c.get().pendingIntent = restore;
        c.start().resume().visible();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("reminder_stopped", false));
        assertEquals(restore, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.notice_restore), ShadowToast.getTextOfLatestToast());

        // decline stops the reminder; later and cancel put it off for three days
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, 0}) {
            // Both reminder keys are cleared before each answer. The pause and resume then show
            // the same dialog object again.
            prefs.edit().remove("reminder_stopped").remove("reminder_next_time").commit();
            c.pause().resume();
            assertTrue(dialog.isShowing());
            if (answer == 0) dialog.cancel();
            else dialog.getButton(answer).performClick();
            idle();
            boolean stopped = answer == DialogInterface.BUTTON_NEGATIVE;
            assertEquals(stopped, prefs.getBoolean("reminder_stopped", false));
            // A reminder put off for three days must be more than two days ahead of now. A
            // declined reminder leaves the time at its default of 0.
            assertEquals(!stopped, prefs.getLong("reminder_next_time", 0) > System.currentTimeMillis() + 2 * 86_400_000L);
            assertFalse(dialog.isShowing());
        }
        // Only the accepted prompt started an activity, and that intent was consumed earlier.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
