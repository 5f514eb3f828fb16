// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on the map; every change asks the map to redraw. */
public final class Marker {
    private final Runnable onChange;
    private final Consumer<Marker> onRemove;
    private LatLng position;
    private boolean visible;
    private final boolean flat;
    private BitmapDescriptor icon;
    private float zIndex;
    private final float anchorU;
    private final float anchorV;
    private float alpha = 1.0f;
    private float rotation;
    private Object tag;

    /** Made by GoogleMap.addMarker; onChange redraws the map, onRemove takes the marker off it. */
    public Marker(MarkerOptions options, Runnable onChange, Consumer<Marker> onRemove) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.onChange = onChange;
        this.onRemove = onRemove;
        this.position = options.position;
        this.visible = options.visible;
        this.flat = options.flat;
        this.icon = options.icon;
        this.zIndex = options.zIndex;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
        onChange.run();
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
        onChange.run();
    }

    public void remove() {
        onRemove.accept(this);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onChange.run();
    }

    BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        onChange.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        onChange.run();
    }
}
