/*
 * Tracks the device position from the GPS and network providers, plus satellite counts, and
 * notifies registered listeners. start seeds a position from the providers' last known fixes,
 * subscribes to both providers and to satellite status, then publishes; stop unsubscribes.
 * Accepted fixes go into a window of recent fixes that updateFix averages, weighted by inverse
 * accuracy, into lastLocation, which it changes in place and hands out to callers. Satellite
 * counts live in static fields, so every instance reads and writes the same values.
 */
package com.syvafen.arcompass;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class LocationTracker implements LocationListener, GpsStatus.Listener {
    /**
     * Static, so the status callbacks of any tracker overwrite them and readers see the latest
     * count from whichever reported last.
     */
    public static int satelliteCount = 0;
    public static int satellitesInFix = 0;

    public interface TrackerListener{
        void onLocationUpdated(LocationTracker tracker);
        void onSatellitesChanged(LocationTracker tracker);
    }

    private final ArrayList<TrackerListener> listeners = new ArrayList<>();
    Context context;
    SharedPreferences prefs;
    private final LocationManager locationManager;
    GpsStatus gpsStatus;
    private Object gnssCallback;
    private boolean started = false;
    /**
     * When true, up to 600 recent fixes are averaged; when false only the newest fix is kept.
     */
    public boolean highAccuracy = false;
    private final ArrayList<Location> recentLocations = new ArrayList<>();
    private Location lastLocation = null;
    private LatLng lastLatLng = null;

    public LocationTracker(Context context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * With both last fixes present, GPS wins if it is under 60 s old, otherwise network; with no
     * network fix, GPS is used at any age and may be null. A 30 s old GPS fix is chosen, a 90 s
     * old one gives way to network.
     */
    private void seedFromLastKnown(){
        try {
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Clearing the window means updateFix skips averaging and publishes the seeded
            // location unchanged.
            recentLocations.clear();
            if(network != null){
                if(gps != null){
                    long deltaTime = Math.abs(System.currentTimeMillis() - gps.getTime());
                    if(deltaTime < 60000)
                        lastLocation = gps;
                    else
                        lastLocation = network;
                }
                else
                    lastLocation = network;
            }
            else
                lastLocation = gps;

            updateFix();
        }
        catch (SecurityException e){}
    }

    // Averages the recent fixes, weighted by inverse accuracy, and notifies the listeners.
    private void updateFix(){
        // Oldest fixes are removed from the front until the window fits, e.g. 601 fixes in high
        // accuracy mode drop to 600.
        int recentCount = highAccuracy? 600 : 1;
        while(recentLocations.size() > recentCount)
            recentLocations.remove(0);

        if(recentLocations.size() > 0){
            // lastLocation may be the provider's own last-known object, which the averaging below
            // then changes in place.
            if(lastLocation == null)
                lastLocation = new Location("gps");

            double sumx = 0;
            double sumy = 0;
            double sumAltitude = 0;
            double sumw = 0;
            double sumSpeed = 0;
            int weighted = 0;

            for(Location location: recentLocations) {
                if(location.getAccuracy() != 0) {
                    // Weight is 1/accuracy: fixes of 5 m and 20 m get 0.2 and 0.05, so the 5 m fix
                    // counts four times as much; fixes reporting accuracy 0 are skipped.
                    double w = 1.0 / location.getAccuracy();
                    sumw += w;
                    sumx += location.getLatitude() * w;
                    sumy += location.getLongitude() * w;
                    sumAltitude += location.getAltitude() * w;
                    sumSpeed += location.getSpeed() * w;
                    ++weighted;
                }
            }

            // When no fix carries an accuracy, sumw stays 0 and lastLocation keeps its previous
            // values.
            if(sumw != 0) {
                lastLocation.setLatitude(sumx / sumw);
                lastLocation.setLongitude(sumy / sumw);
                lastLocation.setAltitude(sumAltitude / sumw);
                lastLocation.setSpeed((float) (sumSpeed / sumw));
                // Accuracy becomes count / Σ(1/accuracy): the 5 m and 20 m fixes give 2 / 0.25 = 8
                // m.
                lastLocation.setAccuracy((float) (weighted / sumw));
                // The timestamp is the moment of averaging, not the time of any single fix.
                lastLocation.setTime(System.currentTimeMillis());
            }
        }

        if(lastLocation != null) {
            // Listeners hear nothing until some location exists; the LatLng snapshot is rebuilt on
            // each publish.
            lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            for(TrackerListener listener : listeners){
                listener.onLocationUpdated(this);
            }
        }
    }

    public void addListener(TrackerListener listener){
        // Removing first keeps each listener listed once; adding an existing listener moves it to
        // the end of the notification order.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void stop(){
        // Calling stop before start, or twice, does nothing.
        if(!started)
            return;
        started = false;
        locationManager.removeUpdates(this);
        // Mirrors the branch in start: Android N and later use the GnssStatus callback, older
        // versions the GpsStatus listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
        else
            locationManager.removeGpsStatusListener(this);
    }

    public void start(){
        try {
            if (!started) {
                started = true;
                seedFromLastKnown();
                // Zero minimum time and distance request every update the providers produce.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The callback is created once and reused so that stop unregisters the same
                    // object that start registered.
                    if (gnssCallback == null)
                        gnssCallback = new GnssStatus.Callback() {
                            @Override
                            public void onSatelliteStatusChanged(GnssStatus status) {
                                super.onSatelliteStatusChanged(status);
                                try {
                                    satelliteCount = status.getSatelliteCount();
                                    satellitesInFix = 0;
                                    // Counts satellites whose usedInFix flag is set among the
                                    // getSatelliteCount entries, e.g. 12 visible with 7 used gives
                                    // 12 and 7.
                                    for (int i = 0; i < LocationTracker.satelliteCount; ++i) {
                                        if (status.usedInFix(i))
                                            ++satellitesInFix;
                                    }

                                    for (TrackerListener listener : listeners) {
                                        listener.onSatellitesChanged(LocationTracker.this);
                                    }
                                }
                                catch (SecurityException e){}
                            }
                        };
                    locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback);
                }
                else
                    locationManager.addGpsStatusListener(this);

                updateFix();
            }
        }
        catch (SecurityException e){
            // Without the permission nothing is registered, so a later start tries again.
            started = false;
        }
    }

    public LatLng getLatLng(){
        return lastLatLng;
    }

    public Location getLastLocation(){
        return lastLocation;
    }

    public boolean hasPermission(){
        // Both fine and coarse location must be granted for this to return true.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onLocationChanged(Location location) {
        Location last = null;
        if(recentLocations.size() > 0)
            last = recentLocations.get(recentLocations.size() - 1);

        // A fix is kept when the window is empty, when it comes from GPS, or when it is more than
        // 60 s newer than the last kept fix; a network fix 30 s after a kept fix is dropped, one
        // 61 s after is kept.
        if(last == null ||
                location.getTime() > last.getTime() + 60 * 1000 ||
                location.getProvider().equals(LocationManager.GPS_PROVIDER)){
            recentLocations.add(location);
            updateFix();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void removeListener(TrackerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS){
            try {
                // Passing the previous status object lets the manager fill it again rather than
                // build a new one.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                // On this older path, the satellites listed in the status are counted.
                satelliteCount = 0;
                satellitesInFix = 0;
                for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                    ++satelliteCount;
                    if (satellite.usedInFix())
                        ++satellitesInFix;
                }

                for (TrackerListener listener : listeners) {
                    listener.onSatellitesChanged(this);
                }
            }
            catch (SecurityException e){}
        }
    }
}
