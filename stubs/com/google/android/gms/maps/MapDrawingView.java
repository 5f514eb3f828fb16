// Stand-in for the map that Google Play services draws: a small local replacement used where Play services is unavailable.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

/** The map's view: a plain background that passes the user's tap and long press to the map. */
final class MapDrawingView extends View {

    MapDrawingView(Context context, GoogleMap map) {
        super(context);
        setBackgroundColor(0xFFF2EFE9);
        setOnClickListener(v -> map.tap());
        setOnLongClickListener(v -> {
            map.longPress();
            return true;
        });
    }
}
