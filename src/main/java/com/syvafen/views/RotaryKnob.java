/*
 * Draws a rotary dial from three shared bitmaps and turns circular drags into a value clamped
 * between min and max. Touch handling measures the pointer's angle around the drawing centre. It
 * scales the change since the previous event from the angle span to the value span and passes the
 * sum to setValueAndNotify, which clamps, redraws and reports to the listener. onDraw maps the
 * value back to an angle and rotates the knob and an offset shadow over the deck. onSizeChanged
 * must run before any draw or touch, since it sets the size and scale matrix both use.
 */
package com.syvafen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class RotaryKnob extends View {

    /**
     * Static, so every instance shares one decoded copy; loadBitmaps decodes each one only while
     * it is still null.
     */
    private static Bitmap deckBitmap = null;
    private static Bitmap knobBitmap = null;
    private static Bitmap shadowBitmap = null;

    private int width;
    private int height;
    private int size;

    private Matrix scaleMatrix;
    
    Matrix knobMatrix = new Matrix();
    Matrix shadowMatrix = new Matrix();

    float value = 0;
    float increment = 0;
    float lastAngle;

    float dragStartValue = 0;

    float min = 0;
    float max = 32;
    float minAngle = -135;
    float maxAngle = +135;

    private RotaryKnobChangeListener listener;

    public RotaryKnob(Context context) {
        super(context);
        loadBitmaps();
    }

    public RotaryKnob(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
    }

    public RotaryKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadBitmaps();
    }
    
    private synchronized void loadBitmaps() {
    	if (deckBitmap==null)
        	deckBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rotaryknob_deck);
    	if (knobBitmap==null)
    		knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rotaryknob_knob);
    	if (shadowBitmap==null)
    		shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rotaryknob_shadow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // get the screen density
        float density = getContext().getResources().getDisplayMetrics().density;

        // WRAP_CONTENT in either dimension yields 80 dp rounded to pixels, e.g. density 2.0 gives
        // (int) 160.5 = 160; any other layout size takes the spec size as given.
        setMeasuredDimension(
                (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)?(int) (80 * density + 0.5f):measuredWidth,
                (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)?(int) (80 * density + 0.5f):measuredHeight
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // The smaller side defines a square drawing area at the top-left. The knob bitmap's
        // dimensions set the scale, which is also applied to the deck and shadow.
        size = Math.min(width, height);

        scaleMatrix = new Matrix();
        scaleMatrix.setScale((float) size / knobBitmap.getWidth(), (float) size / knobBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            // atan2 over π times 180 gives degrees in (-180, 180], with 0 pointing right of the
            // point (size/2, size/2). Positive angles run clockwise because screen y grows
            // downwards.
            float computeAngle = (float) Math.atan2((event.getY() / size) - 0.5, (event.getX() / size) - 0.5) / (float) Math.PI;
            computeAngle *= 180;            

            // Resetting lastAngle on press makes the first step zero, and the parent is stopped
            // from taking over the drag.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);                
            	lastAngle = computeAngle;
            }

            // Steps of 90 degrees or more are dropped, which skips the jump when the pointer
            // crosses the ±180 seam. With the default 270-degree span over 32 units, a 27-degree
            // turn adds 27 / 270 * 32 = 3.2.
            if ((Math.abs(computeAngle - lastAngle) < 90) & (Math.abs(computeAngle - lastAngle) > -90))
            	setValueAndNotify(value + ((computeAngle - lastAngle) / (maxAngle - minAngle)) * (max - min),true);

            // Updated even when a step was dropped, so the next step is measured from the
            // pointer's new position.
            lastAngle = computeAngle;
        }
        // Returns true even when disabled, so every touch event is consumed.
        return true;
    }
    
    /**
     * Stores the clamped value without quantising it, so small drags accumulate. The listener
     * receives the quantised getValue, with notify true only from touch.
     */
    private void setValueAndNotify(float value,boolean notify) {
    	if (value>max) value = max;
    	if (value<min) value = min;
    	this.value = value;
    	invalidate();
    	if (listener != null) listener.onRotaryKnobChange(RotaryKnob.this, getValue(), notify);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(deckBitmap, scaleMatrix, null);
        // Example: min 0, max 32, value 16 gives 16 / 32 * 270 - 135 = 0 degrees, the upright
        // position.
        float knobAngle = (getValue() - min) / (max - min) * (maxAngle - minAngle) + minAngle;
        knobMatrix.set(scaleMatrix);
        shadowMatrix.set(scaleMatrix);
        knobMatrix.postRotate(knobAngle, size / 2.0f, size / 2.0f);
        shadowMatrix.postRotate(knobAngle, size / 2.0f, size / 2.0f);
        // The shadow is shifted after rotation, so it always falls size/70 down and right whatever
        // the angle.
        shadowMatrix.postTranslate(size / 70.0f,size / 70.0f);
        canvas.drawBitmap(shadowBitmap, shadowMatrix, null);
        canvas.drawBitmap(knobBitmap, knobMatrix, null);
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
        // Reapplying the current value re-clamps it to the new range and notifies the listener
        // with notify false.
        setValue(value);
        invalidate();
    }
    
    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
        setValue(value);
        invalidate();
    }

    public float getValue() {
    	// Truncates toward zero to a multiple of increment, e.g. 7.9 with increment 2 gives (int)
    	// 3.95 = 3, so 6; an increment of 0 disables stepping.
    	if (increment != 0)
    		return (int) (value / increment) * increment;
    	else return value;
    }

    public void setValue(float value) {
        setValueAndNotify(value, false);
    }

    public void setIncrement(float inc) {
        this.increment = inc;
    }
    
    public float getIncrement() {
    	return this.increment;
    }

    public void setOnChangeListener(RotaryKnobChangeListener listener) {
        this.listener = listener;
    }
}
