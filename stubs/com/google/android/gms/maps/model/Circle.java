// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps.model;

/** A circle on the map (radius in metres); the stand-in keeps only its radius. */
public final class Circle {
    private double radius;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        this.radius = options.radius;
    }

    public void setCenter(LatLng center) {
    }

    public void setFillColor(int color) {
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radiusMeters) {
        this.radius = radiusMeters;
    }

    public void setVisible(boolean visible) {
    }
}
