/*
 * Tests LocationTracker by handing it Location objects directly through onLocationChanged and then
 * reading getLastLocation and getLatLng. A third test goes through a shadowed LocationManager to
 * check that start can be called again once the fine-location permission is granted. Each test
 * gets a new tracker, so no fix carries over from another test.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** LocationTracker's rules for keeping and averaging fixes, and its start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final LocationTracker tracker = new LocationTracker(RuntimeEnvironment.getApplication());

    /**
     * Sets only provider, latitude, accuracy and time, leaving longitude at 0, and calls the
     * tracker the way a location callback would.
     */
    private void fix(String provider, double lat, float accuracy, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        l.setTime(time);
        tracker.onLocationChanged(l);
    }

    @Test
    public void gpsIsKeptNetworkOnlyWhenAMinuteNewer() {
        fix("network", 1, 10, 1000);
        assertEquals(1, tracker.getLastLocation().getLatitude(), 1e-9);
        // Trace: the network fix at 1000 is kept, and this one at 61000, exactly 60000 ms later,
        // is refused. The GPS fix at 2000 then replaces it, and the network fix at 62001, 60001 ms
        // after that, is kept, so the gap must be more than a minute.
        fix("network", 2, 10, 1000 + 60_000);
        assertEquals(1, tracker.getLastLocation().getLatitude(), 1e-9);
        fix("gps", 3, 10, 2000);
        assertEquals(3, tracker.getLastLocation().getLatitude(), 1e-9);
        fix("network", 4, 10, 2000 + 60_001);
        assertEquals(4, tracker.getLastLocation().getLatitude(), 1e-9);
        assertEquals(4, tracker.getLatLng().latitude, 1e-9);
    }

    @Test
    public void highAccuracyAveragesUpTo600FixesByAccuracy() {
        tracker.highAccuracy = true;
        fix("gps", 0, 5, 1);
        fix("gps", 1, 20, 2);
        // weights 1/5 and 1/20: the 5 m fix counts four times as much
        assertEquals(0.2, tracker.getLastLocation().getLatitude(), 1e-9);
        // Accuracy is averaged with the same weights: (5·0.2 + 20·0.05) / 0.25 = 8.
        assertEquals(8, tracker.getLastLocation().getAccuracy(), 1e-4);

        for (int i = 0; i < 598; i++) fix("gps", 1, 20, 3 + i);
        // With 600 fixes held, one at latitude 0 with weight 0.2 and 599 at latitude 1 with weight
        // 0.05, the mean is 29.95 / 30.15, about 0.9934.
        assertEquals(599 * 0.05 / (0.2 + 599 * 0.05), tracker.getLastLocation().getLatitude(), 1e-6);
        fix("gps", 1, 20, 1000);
        // the 601st fix pushes the first one out
        assertEquals(1, tracker.getLastLocation().getLatitude(), 1e-9);
    }

    /** A location manager that, like a device's, refuses updates without the location permission. */
    @Implements(LocationManager.class)
    public static class PermissionCheckingLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // The permission is checked when the call is made, so the same shadow refuses before
            // the grant and passes the call on after it.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("no location permission");
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = PermissionCheckingLocationManager.class)
    public void startAgainAfterTheGrantGetsUpdates() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setAccuracy(5);
        // Without the permission the shadow throws, and this test still runs on, so start must not
        // let the SecurityException out; no listener is registered.
        tracker.start();
        shadowOf(manager).simulateLocation(fix);
        // Idling runs the queued delivery of the fix; no listener took it, so the last location
        // stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tracker.getLastLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant a second start registers the tracker, and the next fix at 53.5 reaches
        // it.
        tracker.start();
        fix.setLatitude(53.5);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(53.5, tracker.getLastLocation().getLatitude(), 1e-9);
    }
}
