/*
 * Checks LandmarkDatabase's selection, replace, delete and lookup rules, plus Landmark.fromJson,
 * against a database opened for each test and closed after it.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the list and its dialogs rest on: selection, replacing, deleting, lookups, JSON. */
@RunWith(RobolectricTestRunner.class)
public class LandmarkDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for every test, so each test opens the database afresh here
     * and closes it in tearDown.
     */
    private final LandmarkDatabase db = LandmarkDatabase.openInstance(app);

    @After
    public void tearDown() {
        db.closeDatabase(app);
    }

    @Test
    public void savingSelectsNewAndReplacesKnownLandmarks() {
        Landmark a = new Landmark("A", "1", "2");
        db.saveLandmark(a);
        // Saving gives an unsaved landmark a real id in place of -1.
        assertNotEquals(-1, a.id);
        assertSame(a, db.getSelected());
        Landmark b = new Landmark("B", "1", "2");
        db.saveLandmark(b);
        assertSame(b, db.getSelected());

        // A landmark carrying an existing id replaces that row rather than adding one.
        Landmark newA = new Landmark("A2", "3", "4");
        newA.id = a.id;
        db.saveLandmark(newA);
        assertSame("a known id that is not selected keeps the selection", b, db.getSelected());
        assertEquals("A2", db.findLandmark(a.id).name);
        assertEquals(3, db.findLandmark(a.id).location.getLatitude(), 0);
        Landmark newB = new Landmark("B2", "5", "6");
        newB.id = b.id;
        db.saveLandmark(newB);
        // Replacing the selected row makes the new object the selection.
        assertSame(newB, db.getSelected());
        assertEquals("B2", db.findLandmark(b.id).name);
    }

    @Test
    public void deletingClearsOnlyADeletedSelectionAndNegativeIdsFindNothing() {
        Landmark a = new Landmark("A", "1", "2"), b = new Landmark("B", "3", "4");
        db.saveLandmark(a);
        db.saveLandmark(b);
        // Deleting A, which is not selected, leaves B selected.
        db.deleteLandmark(a.id);
        assertNull(db.findLandmark(a.id));
        assertSame(b, db.getSelected());
        db.deleteLandmark(b.id);
        assertNull(db.getSelected());

        // C exists, so the null results below come from the negative id and not from an empty
        // database.
        db.saveLandmark(new Landmark("C", "5", "6"));
        assertNull(db.findLandmark(-1));
        db.selectLandmark(-1);
        assertNull(db.getSelected());
    }

    @Test
    public void fromJsonReadsNameAndCoordinatesAndRefusesMissingOrBadOnes() throws JSONException {
        // The latitude "48°30'" is read as degrees and minutes, 48 + 30/60 = 48.5, and a parsed
        // landmark has the unsaved id -1.
        Landmark a = Landmark.fromJson("{\"name\":\"A\",\"latitude\":\"48°30'\",\"longitude\":\"-9.25\"}");
        assertEquals("A", a.name);
        assertEquals(-1, a.id);
        assertEquals(48.5, a.location.getLatitude(), 1e-12);
        assertEquals(-9.25, a.location.getLongitude(), 1e-12);
        // A missing longitude is a JSONException, while an unreadable latitude is an
        // IllegalArgumentException.
        assertThrows(JSONException.class, () -> Landmark.fromJson("{\"name\":\"A\",\"latitude\":\"1\"}"));
        assertThrows(IllegalArgumentException.class,
                () -> Landmark.fromJson("{\"name\":\"A\",\"latitude\":\"x\",\"longitude\":\"1\"}"));
    }
}
