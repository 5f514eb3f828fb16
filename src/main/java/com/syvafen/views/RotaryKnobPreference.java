/*
 * Shows a RotaryKnob as a preference row and stores its value as a float. Range and increment are
 * read from XML attributes without a namespace at construction. onCreateView inflates the knob
 * once and applies them, and later calls return the same view detached from its old parent. The
 * initial value comes from storage or the XML default. Touch changes are offered to the change
 * listener: accepted ones are persisted, rejected ones reset the knob to the stored value.
 */
package com.syvafen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RotaryKnobPreference extends Preference implements RotaryKnobChangeListener {
	
	private final String tag = "RotaryKnobPreference";
	private float value = 0;
	private float maxValue;
	private float minValue;
	private float increment;
	private RotaryKnob knob;
	private View knobView;
	
	public RotaryKnobPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		loadAttributes(context,attrs);
		
	}
	
	public RotaryKnobPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		loadAttributes(context,attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
    	// Defaults are max 100, min 0 and increment 0, meaning no stepping.
    	maxValue = readFloatAttribute(attrs,
    			"maxValue",
    			100);
    	minValue = readFloatAttribute(attrs,
    			"minValue",
    			0);
    	increment = readFloatAttribute(attrs,
    			"increment",
    			0);
	}
	
	/**
	 * Reads the attribute as a float first. If that throws, it retries as an int with the default
	 * truncated, and if that also throws it returns the given default.
	 */
	private float readFloatAttribute(AttributeSet attrs, String attributeName, float defaultValue) {
		try {
			defaultValue = attrs.getAttributeFloatValue(null, attributeName, defaultValue);
		} catch (Exception e) {
			// fall back to reading the attribute as an integer
			int defaultIntValue = (int) defaultValue;
			try { 
				return (float) attrs.getAttributeIntValue(null, attributeName, defaultIntValue); 
		    } catch (Exception ed) { 
		    	
		    }
		}
		return defaultValue;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		if(knobView==null) {
			try {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// attachToRoot is false, so the caller attaches the returned view itself.
				knobView = inflater.inflate(R.layout.rotary_knob_preference, parent,false);
		        knob = knobView.findViewById(R.id.rotaryKnob);
		        knob.setOnChangeListener(this);
		        // Each of these setters notifies this preference with external false, which
		        // onRotaryKnobChange ignores, so configuring the knob persists nothing.
		        knob.setMax(maxValue);
		        knob.setMin(minValue);
		        knob.setValue(value);
		        knob.setIncrement(increment);
		        Log.d(tag,"maxmin" + maxValue + " " + minValue);
			} catch (Exception ex) {
				Log.e(tag , "Error creating RotaryKnobPreference",ex);
			}
		} else {
			try {
				// The reused view is detached from its previous parent so the list can add it
				// again.
				ViewGroup parentView = (ViewGroup)knobView.getParent();
				parentView.removeView(knobView);
			} catch (Exception e) {};
		}
        return knobView;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Falls back to 50 when the default attribute has no float value.
		return a.getFloat(index,50);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if(restorePersistedValue) {
			// Restore existing state
			value = this.getPersistedFloat(this.value);
		} else {
			// Set default state from the XML attribute
			float defaultValueFloat = 0.0f;
			try {
				defaultValueFloat = (Float) defaultValue;
			} catch (Exception ex) {
				Log.e(tag,"Invalid default value: " + defaultValue.toString());
			}
			// The default is written to storage at once, not only when the knob is first turned.
			this.persistFloat(defaultValueFloat);
			this.value = defaultValueFloat;
		}
	}

	@Override
	public void onRotaryKnobChange(RotaryKnob knob, float newValue, boolean external) {
		// Only touch-driven changes carry external true; programmatic setValue calls are skipped
		// here.
		if (external) {
			if (callChangeListener(newValue)) persistFloat(newValue);
			else {
				// Value changed from UI has been rejected by the change listener. Set value back to the persisted value
				knob.setValue(getPersistedFloat(newValue));
				Log.e(tag, "setCurrentValue from onRotaryKnobChange");
			}
		}
	}

}
