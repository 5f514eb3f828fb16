// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps.model;

/** A circle on the map (radius in metres); every change asks the map to redraw. */
public final class Circle {
    private final Runnable onChange;
    private LatLng center;
    private int fillColor;
    private double radius;
    private final float strokeWidth;
    private boolean visible;

    /** Made by GoogleMap.addCircle; onChange redraws the map. */
    public Circle(CircleOptions options, Runnable onChange) {
        if (options.center == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        this.onChange = onChange;
        this.center = options.center;
        this.fillColor = options.fillColor;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        onChange.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        onChange.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radiusMeters) {
        this.radius = radiusMeters;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
