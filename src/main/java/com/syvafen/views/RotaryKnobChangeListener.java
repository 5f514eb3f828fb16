package com.syvafen.views;

/**
 * Told by a RotaryKnob whenever its value changes; external is true only for changes made by touch.
 */
public interface RotaryKnobChangeListener {
	void onRotaryKnobChange(RotaryKnob knob, float newValue, boolean external);
}
