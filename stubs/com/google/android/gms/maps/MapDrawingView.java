// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Draws a GoogleMap plainly: background by map type, shapes in an equirectangular projection. */
final class MapDrawingView extends View {
    private static final double METRES_PER_DEGREE = 111_320.0;
    private static final float MARKER_RADIUS_PX = 12.0f;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapDrawingView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setContentDescription("map");
        setOnClickListener(v -> map.tap());
        setOnLongClickListener(v -> {
            map.longPress();
            return true;
        });
    }

    static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return 0xFFF2EFE9;
            case GoogleMap.MAP_TYPE_SATELLITE:
                return 0xFF1E2B1E;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return 0xFFDDE6C9;
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xFF34473A;
            default:
                return 0xFFEEEEEE;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor(map.getMapType()));
        float scale = pixelsPerDegree();

        for (Circle circle : map.circles()) {
            if (!circle.isVisible()) {
                continue;
            }
            float r = (float) (circle.getRadius() / METRES_PER_DEGREE) * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(x(circle.getCenter(), scale), y(circle.getCenter(), scale), r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(Color.BLACK);
            canvas.drawCircle(x(circle.getCenter(), scale), y(circle.getCenter(), scale), r, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                canvas.drawLine(x(a, scale), y(a, scale), x(b, scale), y(b, scale), paint);
            }
        }

        List<Marker> markers = new ArrayList<>(map.markers());
        markers.sort(Comparator.comparingDouble(Marker::getZIndex));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, marker.getAlpha()))));
            canvas.drawCircle(x(marker.getPosition(), scale), y(marker.getPosition(), scale), MARKER_RADIUS_PX, paint);
        }
        paint.setAlpha(255);
    }

    /** 256 pixels span the whole world at zoom 0, doubling with each zoom level. */
    private float pixelsPerDegree() {
        return (float) (256.0 * Math.pow(2.0, map.getCameraPosition().zoom) / 360.0);
    }

    private float x(LatLng p, float scale) {
        double dLng = p.longitude - map.getCameraPosition().target.longitude;
        if (dLng >= 180.0) {
            dLng -= 360.0;
        } else if (dLng < -180.0) {
            dLng += 360.0;
        }
        return getWidth() / 2f + (float) dLng * scale;
    }

    private float y(LatLng p, float scale) {
        double dLat = p.latitude - map.getCameraPosition().target.latitude;
        return getHeight() / 2f - (float) dLat * scale;
    }
}
