/*
 * Checks CompassManager's calibration progress and its field strength warning by feeding it
 * magnetometer events built with SensorEventBuilder. The helper compass() registers a shadow
 * magnetometer, builds the manager and records every progress percent and every calibrated call in
 * the shared fields. The helper magnet() then hands it one field reading along x, moving the
 * timestamp on only when asked.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.*;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/** CompassManager's calibration progress and its field strength warning. */
@RunWith(RobolectricTestRunner.class)
public class CompassManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same sensor object is registered with the shadow SensorManager and set on every event,
     * so the events come from the sensor the manager sees.
     */
    private final Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private final List<Integer> progress = new ArrayList<>();
    private int calibrated = 0;
    private CompassManager compass;
    private long time = 0;

    private CompassManager compass() {
        // The sensor is added before the CompassManager is constructed, so it is present when the
        // manager is built.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(mag);
        compass = new CompassManager(app);
        compass.addListener(new CompassManager.CompassListener() {
            public void onOrientationChanged(CompassManager sensors) {}
            public void onCalibrationProgress(int percent) { progress.add(percent); }
            public void onCalibrated() { calibrated++; }
        });
        return compass;
    }

    /** A magnetometer event; with step, the time moves on so that the orientation is updated. */
    private void magnet(float x, boolean step) {
        // Timestamps are in nanoseconds, so each step moves the clock on by 0.1 s.
        if (step) time += 100_000_000L;
        compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[]{x, 0, 0}).setTimestamp(time).build());
    }

    @Test
    public void calibrationProgressRunsThroughDiscardedAndStoredSamplesAndAFailedFitKeepsTheOffset() {
        // A stored X offset of 7, loaded next, lets the end of the test see whether calibration
        // overwrote it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("MagOfsX", 7).commit();
        compass().loadCalibration();
        compass.startCalibration();
        // All 1800 samples are the same and share one timestamp.
        for (int i = 0; i < 1800; i++) magnet(30, false);
        assertEquals(1, (int) progress.get(0));
        assertTrue(progress.contains(50) && progress.contains(75));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(0, calibrated);
        // The calibrated callback only fires after these two further samples, once progress has
        // reached 100.
        magnet(30, false);
        magnet(30, false);
        assertEquals(1, calibrated);
        compass.saveCalibration(); // identical samples: no fit, the old offset stays
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getFloat("MagOfsX", 0), 0);
    }

    @Test
    public void fieldWarningComparesWithExpectedStrength() {
        compass();
        magnet(500, true);
        magnet(500, true);
        assertFalse("no expected field before a fix", compass.fieldWarning);

        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        here.setAccuracy(5);
        LocationTracker tracker = new LocationTracker(app);
        tracker.addListener(compass);
        tracker.onLocationChanged(here);
        // GeomagneticField gives nanotesla, and dividing by 1000 gives microtesla, the
        // magnetometer's unit.
        float expected = new GeomagneticField(52.5f, 13.4f, 0, System.currentTimeMillis()).getFieldStrength() / 1000f;
        // For example, 1.1 times the expected field gives no warning at "20", 1.3 times warns at
        // "20" but not at "50", and 3 times gives none at "0".
        float[] readings = {1.1f, 1.3f, 1.3f, 3f};
        String[] thresholds = {"20", "20", "50", "0"};
        boolean[] warned = {false, true, false, false};
        for (int i = 0; i < 4; i++) {
            // apply() updates the in-memory preferences at once, so the next readings already see
            // the new threshold.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fieldStrengthWarningThreshold", thresholds[i]).apply();
            magnet(expected * readings[i], true);
            magnet(expected * readings[i], true);
            assertEquals(thresholds[i] + " " + readings[i], warned[i], compass.fieldWarning);
        }
    }
}
