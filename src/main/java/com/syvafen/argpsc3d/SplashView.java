/*
 * ImageView that draws its image as usual and then lets an optional FrameListener paint over it on
 * each draw; while renderer is null only the image appears.
 */
package com.syvafen.argpsc3d;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SplashView extends ImageView {

	public FrameListener renderer;
	
	public SplashView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	public SplashView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public SplashView( Context context ) {
		super( context );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		if( renderer != null ) renderer.draw( canvas );
	}

}
