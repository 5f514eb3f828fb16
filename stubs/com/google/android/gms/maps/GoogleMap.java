// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** The map: camera, map type, shapes and listeners. Made by SupportMapFragment. */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Largest distance, in degrees, between the camera target and a marker for a tap to hit it. */
    static final double TAP_TOLERANCE_DEGREES = 0.001;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f, 0.0f, 0.0f);
    private int mapType = MAP_TYPE_NORMAL;

    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        camera = update.applyTo(camera);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        cameraIdle();
    }

    /** The stand-in does not animate: the camera jumps, exactly as with moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---- used by the fragment, its view and the tests ----

    /** The camera has settled: tells the idle listener. */
    void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    List<Marker> markers() {
        return markers;
    }

    List<Circle> circles() {
        return circles;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    /** Long press on the view: reports the camera target. */
    void longPress() {
        // The real map passes the pressed point to onMapLongClick; this stub always passes the
        // camera target.
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(camera.target);
        }
    }

    /** Tap on the view: clicks the visible marker nearest the camera target, if close enough. */
    void tap() {
        // Unlike the real map, which tests the touch against marker icons, this stub picks the
        // visible marker nearest the camera target within TAP_TOLERANCE_DEGREES. If the listener
        // does not consume the click, it only moves the camera there, while the real map also
        // opens the info window.
        Marker nearest = null;
        double best = TAP_TOLERANCE_DEGREES;
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            double d = distanceDegrees(camera.target, marker.getPosition());
            if (d <= best) {
                best = d;
                nearest = marker;
            }
        }
        if (nearest == null) {
            return;
        }
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(nearest);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(nearest.getPosition()));
        }
    }

    private static double distanceDegrees(LatLng a, LatLng b) {
        double dLat = a.latitude - b.latitude;
        double dLng = Math.abs(a.longitude - b.longitude);
        dLng = Math.min(dLng, 360.0 - dLng);
        return Math.hypot(dLat, dLng);
    }
}
