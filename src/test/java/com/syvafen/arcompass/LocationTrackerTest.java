package com.syvafen.arcompass;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationTracker's rules for keeping and averaging fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final LocationTracker tracker = new LocationTracker(RuntimeEnvironment.getApplication());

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
        assertEquals(8, tracker.getLastLocation().getAccuracy(), 1e-4);

        for (int i = 0; i < 598; i++) fix("gps", 1, 20, 3 + i);
        assertEquals(599 * 0.05 / (0.2 + 599 * 0.05), tracker.getLastLocation().getLatitude(), 1e-6);
        fix("gps", 1, 20, 1000);
        // the 601st fix pushes the first one out
        assertEquals(1, tracker.getLastLocation().getLatitude(), 1e-9);
    }
}
