/*
 * Drives ActivityPreferences as a user would. It checks the Up option and the rendered preference
 * list, switches the theme, turns two rotary knobs by touch and reads back the stored floats, and
 * presses Exit. It then starts a fresh instance to test Up.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.syvafen.views.RotaryKnob;
import com.syvafen.views.RotaryKnobPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ActivityPreferences on its own: the list, the action bar, the theme, the knobs and Exit. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferencesTest {

    @After
    public void tearDown() {
        // The default night mode is process-wide static state that the theme checks change, so it
        // is reset for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void listThemeKnobExitAndUp() {
        ActivityPreferences activity = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragment list = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preferenceList);
        // Counts only the top-level items of the preference screen.
        assertEquals(12, list.getPreferenceScreen().getPreferenceCount());
        // A non-empty ListView shows the list was actually laid out with rows.
        assertTrue(((ListView) list.getView().findViewById(android.R.id.list)).getChildCount() > 0);

        ((ListPreference) list.findPreference("theme")).setValue("dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) list.findPreference("theme")).setValue("light");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // turning a knob stores its float
        for (String key : new String[]{"compassUpdateRate", "compassFilterRatio"}) {
            RotaryKnobPreference preference = (RotaryKnobPreference) list.findPreference(key);
            RotaryKnob knob = preference.getView(null, null).findViewById(R.id.rotaryKnob);
            // An exact 200 by 200 layout puts the knob's centre at (100, 100), and the touch
            // points below are chosen around it.
            knob.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            knob.layout(0, 0, 200, 200);
            float before = PreferenceManager.getDefaultSharedPreferences(activity).getFloat(key, -1);
            long t = SystemClock.uptimeMillis();
            // Down at (150, 100) and a move to (150, 150) turn the pointer 45° about the centre.
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 150, 0));
            // This is read straight after the move, so the touch handling itself must already have
            // stored the value.
            float after = PreferenceManager.getDefaultSharedPreferences(activity).getFloat(key, -1);
            assertNotEquals(before, after, 1e-6);
            // The stored float must equal the knob's own value, not just differ from before.
            assertEquals(knob.getValue(), after, 1e-6);
        }

        activity.findViewById(R.id.buttonExit).performClick();
        assertTrue(activity.isFinishing());

        // Up is handled, and goes to the main screen
        activity = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        // clickMenuItem returns true only if the activity handled the Up item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(ActivityMain.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
