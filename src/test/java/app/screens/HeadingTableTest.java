/*
 * Checks interpolated deviation around the circle, including wrap-around and out-of-range entries.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HeadingTable interpolates the deviation between entries, across 0° too. */
@RunWith(RobolectricTestRunner.class)
public class HeadingTableTest {

    @Test
    public void interpolatesAcrossZero() throws Exception {
        HeadingTable table = new HeadingTable();
        assertEquals(0, table.valueAt(123), 0);
        table.load(new JSONArray("[{\"m\":350,\"d\":2},{\"m\":10,\"d\":4}]"));
        // 0 is halfway along the 20° span from 350 to 10, so (2 + 4) / 2 = 3.
        assertEquals(3, table.valueAt(0), 1e-5);
        assertEquals(2.5, table.valueAt(355), 1e-5);
        assertEquals(3.5, table.valueAt(5), 1e-5);
        // Expected 3, not the 2.96 a raw 9.6/20 would give.
        assertEquals(3, table.valueAt(359.6f), 1e-5);
        assertEquals(2, table.valueAt(-10), 1e-5);
        // 180 is midway along the long 340° span from 10 around to 350.
        assertEquals(3, table.valueAt(180), 1e-5);

        table.reset();
        table.load(new JSONArray("[{\"m\":-90,\"d\":190}]"));
        // One entry applies everywhere; 190 reads back as -170, and -90 as 270.
        assertEquals(-170, table.valueAt(42), 1e-5);
        assertEquals(270, table.toJson().getJSONObject(0).getInt("m"));
    }
}
