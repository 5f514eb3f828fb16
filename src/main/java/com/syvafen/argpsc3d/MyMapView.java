/*
 * Wraps a maps-library MapView in a ViewGroup so it can be placed from a layout, and creates the
 * map only outside the layout editor. onMeasure gives each child exactly the container's measured
 * size, and onLayout centres each child, so the map fills the view.
 */
package com.syvafen.argpsc3d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

public class MyMapView extends ViewGroup {
	
	MapView mapView;

	public MyMapView( Context context ) {
		super( context );
		
		initMap();
	}

	public MyMapView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		initMap();
	}

	public MyMapView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initMap();
	}
	
	public void initMap() {
		// In the layout editor no map is made, so mapView stays null and the group has no
		// children.
		if ( ! isInEditMode() ) {
			mapView = new MapView( getContext(), "YOUR_MAPS_API_KEY" );
			addView( mapView );
			mapView.setClickable( true );
			mapView.setEnabled( true );
		}
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {

		final int width  = getWidth();
		final int height = getHeight();

		final int count = getChildCount();

		for( int i=0 ; i < count ; i++ ) {
			
			final View view = getChildAt( i );
			
			// Each child is at least 5 pixels in each direction; a 300x200 child in a 400x400
			// group is placed at left (400-300)/2 = 50 and top (400-200)/2 = 100.
			final int childWidth  = Math.max( view.getMeasuredWidth(),  5 );
			final int childHeight = Math.max( view.getMeasuredHeight(), 5 );

			final int childLeft = ( width  - childWidth  ) / 2;
			final int childTop  = ( height - childHeight ) / 2;
			
			view.layout( childLeft, childTop, childLeft + childWidth, childTop + childHeight );
		}
		
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		// getDefaultSize returns the spec's size for AT_MOST and EXACTLY specs, so children are
		// forced to that size, and super.onMeasure then records the same size for this group.
		final int width  = getDefaultSize( getSuggestedMinimumWidth(),  widthMeasureSpec  );
		final int height = getDefaultSize( getSuggestedMinimumHeight(), heightMeasureSpec );

		final int count = getChildCount();

		for( int i=0 ; i < count ; i++ ) {
			
			final View view = getChildAt( i );
			
			view.measure(
				MeasureSpec.makeMeasureSpec(width,  MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
			);
		}

		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
}
