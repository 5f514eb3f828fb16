/*
 * A GLSurfaceView that requests an EGL config with 8 bits each for red, green, blue and alpha, a
 * 16-bit depth buffer and no stencil.
 */
package com.syvafen.arcompass;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class SurfaceViewOpenGL extends GLSurfaceView {
    public SurfaceViewOpenGL(Context c, AttributeSet attrs) {
        super(c, attrs);
        // In the layout editor preview, the EGL config setup is skipped.
        if (isInEditMode()) return;
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }
}
