/*
 * Drives ActivityMain's menu and the dialogs and fragments reached from it, all found by a tag
 * equal to their class name, and checks started intents, toasts, preferences and fragment state.
 * Fixes and sensor events come in through the shadow LocationManager and SensorManager: a fixed
 * accelerometer and magnetometer pair for the compass info window, and points on a sphere for
 * calibration. setUp grants permissions and adds the sensors before building the activity, so the
 * activity starts with tracking and compass listeners. tearDown destroys the activity and closes
 * the shared database after each test.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import app.screens.AboutFragment;
import app.screens.AppUtil;
import app.screens.HomeFragment;
import app.screens.MenuReturnFragment;
import app.screens.ResetFragment;
import app.screens.ServiceControlFragment;

/** Menu, About with the compass info window, the Preferences dialog and calibration, from ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndCalibrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The magnetometer's maximum range is set before the activity is built, so the activity
        // can read it on creation.
        shadowOf(magnetometer).setMaximumRange(1000);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LandmarkDatabase.getInstance().closeDatabase(app);
    }

    private String strength(double microTesla) {
        // Same format as the info window's field strength: default locale, one decimal place, µT
        // suffix.
        return String.format(Locale.getDefault(), "%.1fµT", microTesla);
    }

    private Fragment find(Class<?> c) {
        // Returns null once a fragment with that tag is removed. Several tests use this to see
        // that a screen has closed.
        return activity.getSupportFragmentManager().findFragmentByTag(c.getName());
    }

    /** Clicks button id of the fragment tagged with c's name. */
    private void tap(Class<?> c, int id) {
        find(c).requireView().findViewById(id).performClick();
        // Idling lets the fragment transaction or intent started by the click run before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openMenu() {
        activity.findViewById(R.id.menuReturn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) find(MenuReturnFragment.class)).getDialog().isShowing());
    }

    private void menu(int id) {
        openMenu();
        tap(MenuReturnFragment.class, id);
    }

    private Fragment openCalibration() {
        menu(R.id.buttonPreferences);
        tap(AboutFragment.class, R.id.buttonBackToSettings); // the Preferences dialog's tag
        return find(CalibrationFragment.class);
    }

    private void fix(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(13.4);
        // The info window is expected to show altitude 100 m, accuracy ±5 m and speed 2 m/s × 3.6
        // = 7.2 km/h.
        fix.setAltitude(100);
        fix.setSpeed(2);
        fix.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextView() {
        // Each call takes the next intent off the shadow's queue, so one activity start cannot
        // satisfy two checks.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    @Test
    public void menuOpensClosesAndOpensPages() {
        menu(R.id.buttonBack);
        assertNull(find(MenuReturnFragment.class));
        // A menu key press, down then up, is expected to open the menu as well.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        tap(MenuReturnFragment.class, R.id.buttonHelp);
        assertEquals(activity.getString(R.string.help_page_url), nextView());
        assertNull(find(MenuReturnFragment.class));
        menu(R.id.buttonSupport);
        assertEquals(activity.getString(R.string.support_page_url), nextView());
        menu(R.id.buttonPrivacy);
        assertEquals(activity.getString(R.string.privacy_page_url), nextView());

        // share without a fix: the error toast; with one: a chooser
        menu(R.id.buttonShareLocation);
        assertEquals(activity.getString(R.string.share_location_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        fix(52.5);
        tap(MenuReturnFragment.class, R.id.buttonShareLocation);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text to share carries the fix with six decimals.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("lat=52.500000&lon=13.400000"));

        // rate: the store page, or the fallback page when no app takes it
        menu(R.id.buttonRateApp);
        assertEquals(activity.getString(R.string.rating_page_url), nextView());
        // checkActivities(true) makes starting an unresolvable intent fail. Only the fallback URL
        // resolves, to the registered browser, so the fallback page opens.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.rating_page_url_fallback))), browser);
        menu(R.id.buttonRateApp);
        assertEquals(activity.getString(R.string.rating_page_url_fallback), nextView());
    }

    @Test
    public void aboutOpensInfoOnceAndPlaces() {
        menu(R.id.buttonAbout);
        tap(AboutFragment.class, R.id.buttonInfo);
        assertTrue(((DialogFragment) find(CompassInfoFragment.class)).getDialog().isShowing());
        menu(R.id.buttonAbout);
        tap(AboutFragment.class, R.id.buttonInfo);
        // A second Info tap must not add a second CompassInfoFragment.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CompassInfoFragment).count());

        menu(R.id.buttonAbout);
        tap(AboutFragment.class, R.id.buttonBackToPlaces);
        assertTrue(find(ControlsFragment.class).isVisible());
    }

    /**
     * A one-element array serves as the running timestamp. Each event adds 20 ms in nanoseconds.
     */
    private final long[] time = {0};

    /** An accelerometer and a magnetometer reading; an update uses the readings before it. */
    private void sendCompass(float magZ) {
        time[0] += 20_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(time[0]).setValues(new float[]{0, 0, 9.81f}).build());
        time[0] += 20_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setTimestamp(time[0]).setValues(new float[]{0, 30, magZ}).build());
    }

    private void drag(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share one time and start at (100, 100), so the window moves by exactly
        // dx, dy.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private CompassInfoFragment openInfo() {
        menu(R.id.buttonAbout);
        tap(AboutFragment.class, R.id.buttonInfo);
        return (CompassInfoFragment) find(CompassInfoFragment.class);
    }

    @Test
    public void infoFollowsUpdatesAndKeepsItsPlacePerRotation() throws Exception {
        // Coordinate format 2 is the same index passed to formatAngle in the position check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("coordinateFormat", "2").commit();
        fix(52.5);
        sendCompass(-40);
        CompassInfoFragment info = openInfo();
        // One more reading after the window opens, so it shows the values.
        sendCompass(-40);
        TextView position = info.requireView().findViewById(R.id.position);
        TextView field = info.requireView().findViewById(R.id.field_strength);
        String orientation = ((TextView) info.requireView().findViewById(R.id.orientation)).getText().toString();
        String place = position.getText().toString();
        assertTrue(place, place.contains(AppUtil.formatAngle(52.5, 2)) && place.contains(AppUtil.formatAngle(13.4, 2)));
        assertTrue(place, place.contains("100 m") && place.contains("±5 m"));
        assertTrue(orientation, orientation.contains("7.2 km/h"));
        assertTrue(orientation, orientation.contains(String.format(Locale.getDefault(), "%.1f°", activity.compassTracker.azimuth)));
        assertTrue(orientation, orientation.contains("%)"));
        assertEquals(strength(50), field.getText().toString());
        // At 50 µT the field bar is expected to show 56.
        assertEquals(56, ((ProgressBar) info.requireView().findViewById(R.id.field_bar)).getProgress());

        // later fixes and readings show, at most ten times a second
        fix(48.1);
        sendCompass(-80);
        // The 110 ms pause takes the second reading past the refresh limit, so the new fix and the
        // 85.4 µT field show.
        Thread.sleep(110);
        sendCompass(-80);
        assertTrue(position.getText().toString().contains(AppUtil.formatAngle(48.1, 2)));
        assertEquals(strength(Math.hypot(30, 80)), field.getText().toString());
        sendCompass(-40);
        sendCompass(-40);
        // These two readings come straight after, inside the same 100 ms, so the display still
        // shows 85.4. Only after another 110 ms does 50 show.
        assertEquals(strength(Math.hypot(30, 80)), field.getText().toString());
        Thread.sleep(110);
        sendCompass(-40);
        assertEquals(strength(50), field.getText().toString());

        // dragging moves the window; the place is kept per rotation and used again
        int x = info.getDialog().getWindow().getAttributes().x;
        int y = info.getDialog().getWindow().getAttributes().y;
        drag(info.requireView(), 30, 40);
        assertEquals(x + 30, info.getDialog().getWindow().getAttributes().x);
        // Positions are saved under keys ending in the display rotation index: Y0 for rotation 0
        // here, X1 after turning to ROTATION_90.
        assertEquals(y + 40, PreferenceManager.getDefaultSharedPreferences(app).getInt("infoPositionY0", -1));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        drag(info.requireView(), 5, 5);
        // The drag in rotation 1 starts from the window's current x, x + 30, so 5 more gives x +
        // 35.
        assertEquals(x + 35, PreferenceManager.getDefaultSharedPreferences(app).getInt("infoPositionX1", -1));
        info.dismiss();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        info = openInfo();
        // When the window reopens in rotation 0, it takes the place stored for that rotation, not
        // the later one.
        assertEquals(x + 30, info.getDialog().getWindow().getAttributes().x);
        assertEquals(y + 40, info.getDialog().getWindow().getAttributes().y);
    }

    @Test
    public void preferencesDialogOpensActivityOrCalibration() {
        menu(R.id.buttonPreferences);
        // The Preferences dialog is registered under AboutFragment's tag, so its buttons are
        // reached through that class.
        tap(AboutFragment.class, R.id.buttonPreferences);
        assertEquals(ActivityPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(openCalibration().isVisible());
        // While calibration is showing, the map fragment is hidden.
        assertTrue(find(SupportMapFragment.class).isHidden());
    }

    /** Magnetometer readings from..to on a sphere of radius 50 around (10, -20, 30). */
    private void sphere(int from, int to) {
        for (int i = from; i <= to; i++) {
            // Angles grow by 0.37 and 0.11 radians per reading, spreading points over the sphere;
            // i = 0 would give (60, −20, 30).
            double a = i * 0.37, b = i * 0.11;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setTimestamp(i * 20_000_000L).setValues(new float[]{
                            (float) (10 + 50 * Math.cos(a) * Math.cos(b)),
                            (float) (-20 + 50 * Math.sin(a) * Math.cos(b)),
                            (float) (30 + 50 * Math.sin(b))}).build());
        }
        // Timestamps are 20 ms apart. The idle lets calibration process the readings and swap
        // screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calibrationFitsOffsetsAndServiceControlReturns() {
        openCalibration();
        // The drawer handle is hidden during calibration.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.drawer_handle).getVisibility());
        tap(CalibrationFragment.class, R.id.button_auto);
        sphere(1, 1350);
        ProgressBar bar = find(ProgressFragment.class).requireView().findViewById(R.id.progress_circular);
        // 1350 readings are expected to give 75, which is 1350 of 1800. By reading 1801 the run
        // has ended and Start/Stop is shown.
        assertEquals(75, bar.getProgress());
        sphere(1351, 1801);
        assertNotNull(find(ServiceControlFragment.class));
        // The fitted offsets match the sphere centre, 10 and −20, within 1.
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getFloat("MagOfsX", 0), 1);
        assertEquals(-20, PreferenceManager.getDefaultSharedPreferences(app).getFloat("MagOfsY", 0), 1);

        tap(ServiceControlFragment.class, R.id.buttonStop);
        // Stopping removes every sensor listener and the calibration screen, and leaves the back
        // stack empty.
        assertTrue(sensors.getListeners().isEmpty());
        assertNull(find(CalibrationFragment.class));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void homeSetupAndReset() {
        openCalibration();
        tap(CalibrationFragment.class, R.id.button_notscared);
        tap(HomeFragment.class, R.id.buttonReset);
        tap(ResetFragment.class, R.id.buttonResetCancel);
        assertNull(find(ResetFragment.class));
        assertTrue(find(HomeFragment.class).isVisible());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("MagOfsX", 7).commit();
        // The offset is set to 7 and loaded into the compass, so the reset has a non-zero value to
        // clear.
        activity.compassTracker.loadCalibration();
        tap(HomeFragment.class, R.id.buttonReset);
        tap(ResetFragment.class, R.id.buttonResetConfirm);
        // The default of 7 means this passes only if the reset stored 0, not if it removed the
        // key.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getFloat("MagOfsX", 7), 0);
        assertEquals(activity.getString(R.string.reset_heading_notif), ShadowToast.getTextOfLatestToast());
        assertNull(find(HomeFragment.class));
        assertTrue(find(CalibrationFragment.class).isVisible());

        tap(CalibrationFragment.class, R.id.button_notscared);
        tap(HomeFragment.class, R.id.buttonSetup);
        // Setup from HomeFragment starts the same progress screen that the auto button uses.
        assertTrue(find(ProgressFragment.class).isResumed());
        // the finished calibration puts Start/Stop in the progress screen's place
        sphere(1, 1801);
        assertTrue(find(ServiceControlFragment.class).isVisible());
        assertFalse(find(ProgressFragment.class).isResumed());
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getFloat("MagOfsX", 0), 1);
    }
}
