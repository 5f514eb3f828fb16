package com.syvafen.argpsc3d;

import android.graphics.Canvas;

/**
 * Draws on top of a SplashView's image.
 */
public interface FrameListener {
	void draw(Canvas canvas);
}
