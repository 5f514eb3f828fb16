/*
 * Checks ReminderPrefs against real shared preferences: remindLater puts the reminder off, a next
 * time in the past makes it due, and stopReminding turns it off for good.
 */
package reminder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The restore reminder is not due while put off or once stopped; MainScreenTest answers it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPrefsTest {

    @Test
    public void notDueWhilePutOffOrStopped() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("r", Context.MODE_PRIVATE);
        ReminderPrefs reminder = new ReminderPrefs(prefs);
        reminder.remindLater();
        assertFalse(reminder.shouldRemind());
        // Moving reminder_next_time 1 ms into the past makes the put-off reminder due again.
        prefs.edit().putLong("reminder_next_time", System.currentTimeMillis() - 1).apply();
        assertTrue(reminder.shouldRemind());
        // Once stopped, the reminder stays off even though the stored time is already past.
        reminder.stopReminding();
        assertFalse(reminder.shouldRemind());
    }
}
