// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on the map; the stand-in keeps what the map and the app read back. */
public final class Marker {
    private final Consumer<Marker> onRemove;
    private LatLng position;
    private boolean visible;
    private float zIndex;
    private float rotation;
    private Object tag;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off the map. */
    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.onRemove = onRemove;
        this.position = options.position;
        this.visible = options.visible;
        this.zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.accept(this);
    }

    public void setAlpha(float alpha) {
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
