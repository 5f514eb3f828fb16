package reminder;

import android.content.SharedPreferences;

/**
 * Reminder for the restore prompt. The user can put it off for a few days or stop it for good.
 * It is due at first, because no next time is stored yet.
 */
public class ReminderPrefs {

    private static final String KEY_NEXT_TIME = "reminder_next_time";
    private static final String KEY_STOPPED = "reminder_stopped";
    private static final long REMIND_LATER_MILLIS = 3L * 24 * 60 * 60 * 1000;

    private final SharedPreferences prefs;

    public ReminderPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** False once stopReminding was called, otherwise true when the next time has come. */
    public boolean shouldRemind() {
        if (prefs.getBoolean(KEY_STOPPED, false)) {
            return false;
        }
        return System.currentTimeMillis() >= prefs.getLong(KEY_NEXT_TIME, 0);
    }

    /** Puts the reminder off for three days. */
    public void remindLater() {
        prefs.edit().putLong(KEY_NEXT_TIME, System.currentTimeMillis() + REMIND_LATER_MILLIS).apply();
    }

    /** Stops the reminder for good. */
    public void stopReminding() {
        prefs.edit().putBoolean(KEY_STOPPED, true).apply();
    }
}
