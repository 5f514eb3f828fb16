package reminder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The restore reminder is due at first, put off by three days, and stopped for good. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPrefsTest {

    @Test
    public void dueLaterAndStopped() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("r", Context.MODE_PRIVATE);
        ReminderPrefs reminder = new ReminderPrefs(prefs);
        assertTrue(reminder.shouldRemind());
        reminder.remindLater();
        assertFalse(reminder.shouldRemind());
        long next = prefs.getLong("reminder_next_time", 0);
        assertTrue(Math.abs(next - System.currentTimeMillis() - 3L * 24 * 3600 * 1000) < 60_000);
        prefs.edit().putLong("reminder_next_time", System.currentTimeMillis() - 1).apply();
        assertTrue(reminder.shouldRemind());
        reminder.stopReminding();
        assertFalse(reminder.shouldRemind());
    }
}
