/*
 * Drives ActivityMain through one navigation session under Robolectric. It goes from the menu to
 * About, back to the places controls in location-pick mode, then track to the compass, distance to
 * the route view, and close back to the normal map. Each step is checked through
 * MapActivity.viewMode (1, 2, 3, then 0), the fragments present, the map type and the centre pin.
 * The distance view is fed a fake magnetometer and a simulated GPS fix. Its text is checked in
 * metres, then in feet after the units preference changes. viewMode and the LandmarkDatabase
 * singleton outlive the activity, so tearDown resets them.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Locale;

import app.screens.AboutFragment;
import app.screens.MenuReturnFragment;

/** Places (ControlsFragment), navigation and the distance to the pin. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;

    @After
    public void tearDown() {
        // Pause, stop and destroy walk the activity out of its lifecycle in order, so its
        // listeners are released before the next test builds a new one.
        controller.pause().stop().destroy();
        LandmarkDatabase.getInstance().closeDatabase(app);
        // viewMode is static, so destroying the activity does not reset it; it is set back to
        // normal mode 0 so the next test starts clean.
        MapActivity.viewMode = 0;
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        // Clicks commit fragment transactions that run on the main looper, so idling it lets
        // find() see the result before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Fragment> T find(Class<T> c) {
        // Fragments are looked up with their class name as tag; a missing one gives null, which
        // the cast passes through.
        return c.cast(activity.getSupportFragmentManager().findFragmentByTag(c.getName()));
    }

    @Test
    public void placesTrackDistanceAndClose() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric's sensor manager starts with no sensors, so the magnetometer is added before
        // setup() builds the activity, as the permissions are granted before it.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(magnetometer);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();

        // About, "back to places": location-pick mode with the centre pin on the camera, hybrid map
        click(activity.findViewById(R.id.menuReturn).getRootView(), R.id.menuReturn);
        click(find(MenuReturnFragment.class).requireView(), R.id.buttonAbout);
        click(find(AboutFragment.class).requireView(), R.id.buttonBackToPlaces);
        ControlsFragment controls = find(ControlsFragment.class);
        assertEquals(1, MapActivity.viewMode);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.googleMap.getMapType());
        // centerMarker is a private field of MapActivity, which the activity extends, so it is
        // read by reflection.
        java.lang.reflect.Field pinField = MapActivity.class.getDeclaredField("centerMarker");
        pinField.setAccessible(true);
        Marker pin = (Marker) pinField.get(activity);
        assertTrue(pin.isVisible());
        // In the map stub shown, moveCamera calls the move and idle listeners before it returns,
        // so the pin has already followed the camera when the next lines check it.
        activity.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.0, 11.0)));
        assertEquals(48.0, pin.getPosition().latitude, 1e-9);
        assertEquals(11.0, pin.getPosition().longitude, 1e-9);

        // track: compass mode, the map hidden
        click(controls.requireView(), R.id.track);
        NavigateFragment navigate = find(NavigateFragment.class);
        assertTrue(navigate.isResumed());
        assertFalse(controls.isAdded());
        assertEquals(2, MapActivity.viewMode);
        assertTrue(find(SupportMapFragment.class).isHidden());

        // distance: route mode with the pin at the camera target
        click(navigate.requireView(), R.id.btn_distance);
        DistanceFragment distance = find(DistanceFragment.class);
        assertEquals(3, MapActivity.viewMode);
        // The route's pin location is the camera target set above, 48, 11.
        assertEquals(48.0, MapActivity.pinLocation.getLatitude(), 1e-9);
        TextView text = distance.requireView().findViewById(R.id.distance_text);
        // The one-element array lets the lambda advance the timestamp. Each event comes 20,000,000
        // ns (20 ms) after the last and carries the same field vector, so between runs only the
        // fix or the units change the text.
        long[] time = {0};
        Runnable compass = () -> {
            time[0] += 20_000_000L;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setTimestamp(time[0]).setValues(new float[]{0, 30, -40}).build());
        };
        compass.run();
        // Before any location fix, the text shows the acquiring message.
        assertEquals(activity.getString(R.string.state_gps_acquiring), text.getText().toString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.01);
        fix.setLongitude(11.0);
        // The fix is 0.01° due north of the pin, roughly 1.11 km away.
        fix.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected distance comes from the same distanceTo call, so the check covers only the
        // formatting: about 1112 m, printed with one decimal in the default locale.
        float metres = fix.distanceTo(MapActivity.pinLocation);
        compass.run();
        assertEquals(String.format(Locale.getDefault(), "%.1f m", metres), text.getText().toString());
        // commit() writes synchronously, so the next compass event already sees units "1" and
        // shows feet: metres divided by 0.3048, about 3648 ft for this fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distanceUnits", "1").commit();
        compass.run();
        assertEquals(String.format(Locale.getDefault(), "%.1f ft.", metres / 0.3048f), text.getText().toString());

        // close: back to the map in normal mode
        click(distance.requireView(), R.id.btn_close);
        assertEquals(0, MapActivity.viewMode);
        // The close must pop every back-stack entry, which leaves no NavigateFragment and shows
        // the map again in normal mode.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(find(SupportMapFragment.class).isHidden());
        assertNull(find(NavigateFragment.class));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.googleMap.getMapType());
        assertFalse(pin.isVisible());
    }
}
