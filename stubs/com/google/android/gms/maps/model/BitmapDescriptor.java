// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps.model;

/** Opaque image reference for a marker icon; the stand-in draws no icons. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
