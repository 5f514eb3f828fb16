/*
 * Drives the landmark list through ActivityMain under Robolectric, as a user would, and checks the
 * rows, the selection, the dialogs and the map markers. setUp stores two landmarks with no
 * selection and closes the database, so each test's activity opens it again itself. openList
 * starts the activity and opens the list through the return menu. rows() lays out the RecyclerView
 * so its children exist. markerAt finds a marker by centring the map on a place and tapping it.
 * cursor() reads the adapter's cursor by reflection, so a test can check that a refresh closed it.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The landmark list and its dialogs, driven through ActivityMain as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LandmarkListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;
    private LandmarkListFragment list;
    private Landmark home, peak;

    @Before
    public void setUp() {
        // Granting the permissions up front keeps the activity from asking for them, and enabling
        // GPS lets simulated fixes reach the app.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LandmarkDatabase db = LandmarkDatabase.openInstance(app);
        home = new Landmark("Home", "48.5", "9.25");
        peak = new Landmark("Peak", "47.25", "11.5");
        db.saveLandmark(home);
        db.saveLandmark(peak);
        // Saving selects the newest landmark, Peak here, so -1 clears that and every test starts
        // with nothing selected.
        db.selectLandmark(-1);
        db.closeDatabase(app);
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the shared database
        // instance is closed.
        if (controller != null) controller.pause().stop().destroy();
        LandmarkDatabase.getInstance().closeDatabase(app);
    }

    private void idle() {
        // Running the main looper's pending tasks lets fragment transactions and posted clicks
        // take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    /** Starts the app and opens the list: menuReturn, then Calibrate in the menu. */
    private void openList() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.menuReturn).performClick();
        idle();
        // Dialogs and fragments are looked up by their class name, which they use as their tag.
        DialogFragment menu = (DialogFragment) fm().findFragmentByTag(app.screens.MenuReturnFragment.class.getName());
        menu.requireDialog().findViewById(R.id.buttonCalibrate).performClick();
        idle();
        list = activity.findTrackFragment();
        assertTrue(list.isVisible());
    }

    private RecyclerView rows() {
        // A RecyclerView only creates row views once it is measured and laid out, so every lookup
        // lays it out at a fixed 800 by 1600 first.
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 1600);
        return rv;
    }

    private View row(int position) {
        // The child index equals the row position only while all rows fit on screen, as the two or
        // three rows here do.
        return rows().getChildAt(position);
    }

    private Cursor cursor() {
        // The cursor is kept before a change so the test can check afterwards that the refresh
        // closed it.
        return org.robolectric.util.ReflectionHelpers.getField(list.adapter, "cursor");
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The marker at a place, found by tapping the map there (the real map API's marker click). */
    private Marker markerAt(Location at) {
        // A one-element array lets the lambda store the clicked marker; it stays null when no
        // marker sits at the place.
        Marker[] hit = {null};
        // Returning true consumes the click, so the app's own marker handling does not run during
        // the lookup.
        activity.googleMap.setOnMarkerClickListener(m -> { hit[0] = m; return true; });
        activity.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(at.getLatitude(), at.getLongitude())));
        // Tapping the map's view after centring on the place hits the marker there, if there is
        // one.
        fm().findFragmentByTag(com.google.android.gms.maps.SupportMapFragment.class.getName()).requireView().performClick();
        return hit[0];
    }

    private Fragment shown(Class<?> type) {
        // The looper runs first, so a dialog shown by the last click is already added when it is
        // looked up.
        idle();
        return fm().findFragmentByTag(type.getName());
    }

    @Test
    public void listShowsEveryLandmarkWithTheSelection() {
        LandmarkDatabase.openInstance(app).selectLandmark(peak.id);
        // Format "1" shows degrees and decimal minutes, so 48.5 reads 48°30.000' and 9.25 reads
        // 9°15.000'.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("coordinateFormat", "1").commit();
        openList();
        // Rows follow the saving order, so Home is row 0 and Peak is row 1.
        assertEquals(2, rows().getChildCount());
        assertEquals("Home", text(row(0), R.id.markerTitle));
        assertEquals("Lat=48°30.000' Lon=9°15.000'", text(row(0), R.id.markerCoordinates));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.selected_indicator).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.selected_indicator).getVisibility());
        // The selected row's image is in the active drawable state.
        assertTrue(java.util.Arrays.stream(row(1).findViewById(R.id.imageView).getDrawableState())
                .anyMatch(s -> s == android.R.attr.state_active));
    }

    @Test
    public void tapOnARowSelectsItAndASecondTapClears() {
        openList();
        View edit = list.requireView().findViewById(R.id.edit_track), delete = list.requireView().findViewById(R.id.delete_track);
        // With no selection, the edit and delete buttons are gone.
        assertEquals(View.GONE, edit.getVisibility());
        row(1).performClick();
        assertEquals(peak.id, LandmarkDatabase.getInstance().getSelected().id);
        // Selecting a row also moves the map camera onto that landmark.
        assertEquals(new LatLng(47.25, 11.5), activity.googleMap.getCameraPosition().target);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The selected marker gets z-index 0.25 and the others 0.2, so the selection draws on top.
        assertEquals(0.25f, markerAt(peak.location).getZIndex(), 0);
        assertEquals(0.2f, markerAt(home.location).getZIndex(), 0);
        row(1).performClick();
        assertNull(LandmarkDatabase.getInstance().getSelected());
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(0.2f, markerAt(peak.location).getZIndex(), 0);
    }

    @Test
    public void addHereStoresTheCurrentFix() {
        openList();
        // Without a fix, the add dialog starts at zero coordinates.
        list.requireView().findViewById(R.id.button1).performClick();
        View none = shown(EditLandmarkFragment.class).requireView();
        assertEquals("without a fix", "0.000000°", text(none, R.id.landmark_longitude));
        none.findViewById(R.id.cancel).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(7.75);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix reaches the app only after the looper has run, as on the next
        // line.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        list.requireView().findViewById(R.id.button1).performClick();
        EditLandmarkFragment dialog = (EditLandmarkFragment) shown(EditLandmarkFragment.class);
        View v = dialog.requireView();
        // A new landmark gets a default name starting with "Place ".
        assertTrue(text(v, R.id.landmarkName).startsWith("Place "));
        assertEquals("46.500000°", text(v, R.id.landmark_latitude));
        ((EditText) v.findViewById(R.id.landmarkName)).setText("Camp");
        v.findViewById(R.id.confirm).performClick();
        assertNull(shown(EditLandmarkFragment.class));
        // The confirmed landmark becomes the third row, is selected, and its marker is tagged with
        // its id as a Long.
        assertEquals(3, rows().getChildCount());
        assertEquals("Camp", text(row(2), R.id.markerTitle));
        Landmark camp = LandmarkDatabase.getInstance().getSelected();
        assertEquals("Camp", camp.name);
        assertEquals(camp.id, (long) (Long) markerAt(fix).getTag());
    }

    private void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    @Test
    public void editWritesTheSelectedLandmarkInPlace() {
        openList();
        row(0).performClick();
        list.requireView().findViewById(R.id.edit_track).performClick();
        View v = shown(EditLandmarkFragment.class).requireView();
        assertEquals("Home", text(v, R.id.landmarkName));
        type(v, R.id.landmarkName, "House");
        // "48 40" is read as degrees and minutes, so the latitude becomes 48 + 40/60, about
        // 48.6667.
        type(v, R.id.landmark_latitude, "48 40");
        type(v, R.id.landmark_longitude, "9.5");
        // Pausing and resuming, as when coming back from another screen, must keep the text typed
        // so far.
        controller.pause().resume(); // as back from the help page: the typed text stays
        Cursor shown = cursor();
        v.findViewById(R.id.confirm).performClick();
        assertTrue("the refresh closes the old cursor", shown.isClosed());
        Landmark house = LandmarkDatabase.getInstance().findLandmark(home.id);
        assertEquals("House", house.name);
        assertEquals(48 + 40 / 60.0, house.location.getLatitude(), 1e-9);
        assertEquals(9.5, house.location.getLongitude(), 0);
        assertEquals(2, rows().getChildCount());
        assertEquals("House", text(row(0), R.id.markerTitle));
        // The marker moves with the edit, so nothing is left at the old place.
        assertNull(markerAt(home.location));
        assertEquals(home.id, (long) (Long) markerAt(house.location).getTag());
    }

    @Test
    public void deleteAsksFirstThenRemovesLandmarkAndMarker() {
        openList();
        row(1).performClick();
        // The same delete is asked twice: first cancelled, then confirmed.
        for (int button : new int[]{android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_POSITIVE}) {
            list.requireView().findViewById(R.id.delete_track).performClick();
            idle();
            // The confirmation is an AppCompat AlertDialog held by an AlertDialogFragment.
            androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog)
                    ((DialogFragment) fm().findFragmentByTag(app.screens.AlertDialogFragment.class.getName())).requireDialog();
            Cursor shown = cursor();
            ask.getButton(button).performClick();
            idle();
            // Cancelling keeps both the landmark and its marker.
            if (button == android.content.DialogInterface.BUTTON_NEGATIVE) {
                assertNotNull(LandmarkDatabase.getInstance().findLandmark(peak.id));
                assertNotNull(markerAt(peak.location));
            } else assertTrue("the delete closes the old cursor", shown.isClosed());
        }
        assertNull(LandmarkDatabase.getInstance().findLandmark(peak.id));
        assertNull(LandmarkDatabase.getInstance().getSelected());
        assertNull(markerAt(peak.location));
        assertEquals(1, rows().getChildCount());
        // Once the selection is deleted, the delete button hides again.
        assertEquals(View.GONE, list.requireView().findViewById(R.id.delete_track).getVisibility());
    }

    @Test
    public void backButtonClosesTheList() {
        openList();
        list.requireView().findViewById(R.id.backButton).performClick();
        assertNull(shown(LandmarkListFragment.class));
        // After the list closes, the recenter button stays invisible because no field warning is
        // showing.
        assertEquals("no field warning", View.INVISIBLE, activity.findViewById(R.id.recenterButton).getVisibility());
    }

    @Test
    public void menuKeyClosesTheListUnderTheMenu() {
        openList();
        // The menu key needs both its down and up events to open the menu.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNotNull(shown(app.screens.MenuReturnFragment.class));
        assertNull(shown(LandmarkListFragment.class));
    }

    /** Opens the menu under add_track and taps its entry at position. */
    private void menuEntry(int count, int position) {
        // The list is laid out first, so the add_track button has a real position and height.
        rows(); // laid out, as before any tap
        View more = list.requireView().findViewById(R.id.add_track);
        more.performClick();
        idle();
        MenuDialogFragment menu = (MenuDialogFragment) fm().findFragmentByTag(MenuDialogFragment.class.getName());
        int[] at = new int[2];
        more.getLocationOnScreen(at);
        android.view.WindowManager.LayoutParams placed = menu.requireDialog().getWindow().getAttributes();
        // The menu window opens just below the button, at its screen y plus its height.
        assertEquals(at[1] + more.getHeight(), placed.y);
        RecyclerView entries = (RecyclerView) menu.requireView();
        // Like the list, the menu's entries only exist after measure and layout.
        entries.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, 800, 1600);
        assertEquals(count, entries.getChildCount());
        entries.getChildAt(position).performClick();
        idle();
    }

    @Test
    public void menuOffersHelpAndWithASelectionShare() {
        openList();
        // With no selection the menu has one entry, which opens help; with a selection it has
        // four, and entry 1 shares.
        menuEntry(1, 0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://landmark.example.org/help/places", help.getDataString());
        row(0).performClick();
        menuEntry(4, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text holds an app link and a map link, both
        // with six decimals.
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("compasslink://place#lat=48.500000&lon=9.250000"));
        assertTrue(body, body.contains("https://www.google.com/maps/search/?api=1&query=48.500000,9.250000"));
    }

    @Test
    public void deselectOnTheMapLeavesNoRowSelected() {
        openList();
        row(1).performClick();
        // A tap on the map clears the selection the row tap made.
        fm().findFragmentByTag(com.google.android.gms.maps.SupportMapFragment.class.getName()).requireView().performClick();
        assertNull(LandmarkDatabase.getInstance().getSelected());
        // The menu now shows a single entry, which confirms that no landmark is selected.
        menuEntry(1, 0);
        row(1).performClick();
        assertEquals(peak.id, LandmarkDatabase.getInstance().getSelected().id);
    }

    @Test
    public void menuOffsetEditMovesTheLandmarkAndSaveAsAddsOne() {
        openList();
        row(0).performClick();
        // Entry 2 edits the selected landmark by an offset in metres.
        menuEntry(4, 2);
        View v = shown(LocationEditFragment.class).requireView();
        assertEquals("Home", text(v, R.id.wp_name));
        type(v, R.id.wp_meters_north, "1000");
        controller.pause().resume();
        v.findViewById(R.id.button_confirm).performClick();
        Landmark moved = LandmarkDatabase.getInstance().findLandmark(home.id);
        // For example, 1000 m north adds toDegrees(1000 / 6371000), about 0.008993°, to the
        // latitude and leaves the longitude unchanged.
        assertEquals(48.5 + Math.toDegrees(1000 / 6371000.0), moved.location.getLatitude(), 1e-9);
        assertEquals(9.25, moved.location.getLongitude(), 1e-9);
        assertEquals(home.id, (long) (Long) markerAt(moved.location).getTag());
        // Entry 3 saves the offset place as a new landmark, which becomes the selection, and
        // leaves the source untouched.
        menuEntry(4, 3);
        v = shown(LocationEditFragment.class).requireView();
        assertTrue(text(v, R.id.wp_name).startsWith("Place "));
        type(v, R.id.wp_name, "Old Mill Copy");
        // A negative east offset moves the copy west, so its longitude drops below 9.25.
        type(v, R.id.wp_meters_east, "-500");
        v.findViewById(R.id.button_confirm).performClick();
        Landmark added = LandmarkDatabase.getInstance().getSelected();
        assertNotEquals(home.id, added.id);
        assertEquals("Old Mill Copy", added.name);
        assertEquals(moved.location.getLatitude(), added.location.getLatitude(), 1e-9);
        assertTrue(added.location.getLongitude() < 9.25);
        assertEquals(moved.location.getLatitude(), LandmarkDatabase.getInstance().findLandmark(home.id).location.getLatitude(), 0);
        // The copy adds a third row.
        assertEquals(3, rows().getChildCount());
    }

    /** Taps confirm and expects the refusal alert with the dialog still open. */
    private void refused(DialogFragment dialog, int confirm, int message) {
        // A refused confirm shows an alert with the given message and leaves the dialog open, so
        // the user can correct the text.
        dialog.requireView().findViewById(confirm).performClick();
        idle();
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
        // The alert is dismissed so the next refusal finds a fresh one.
        alert.dismiss();
        assertTrue(dialog.isAdded());
    }

    @Test
    public void dialogsRefuseBadTextAndCancelSavesNothing() {
        openList();
        row(1).performClick();
        list.requireView().findViewById(R.id.edit_track).performClick();
        DialogFragment edit = (DialogFragment) shown(EditLandmarkFragment.class);
        type(edit.requireView(), R.id.landmarkName, "Summit");
        // "north" is not a coordinate, so confirming is refused.
        type(edit.requireView(), R.id.landmark_latitude, "north");
        refused(edit, R.id.confirm, R.string.wrong_coordinate_format);
        // A valid value is typed before cancelling, which shows that cancel saves nothing even for
        // good input.
        type(edit.requireView(), R.id.landmark_latitude, "47.5");
        edit.requireView().findViewById(R.id.cancel).performClick();
        assertNull(shown(EditLandmarkFragment.class));
        menuEntry(4, 2);
        DialogFragment offset = (DialogFragment) shown(LocationEditFragment.class);
        // "abc" is not a number of metres.
        type(offset.requireView(), R.id.wp_meters_north, "abc");
        refused(offset, R.id.button_confirm, R.string.wrong_offset_format);
        type(offset.requireView(), R.id.wp_meters_north, "100");
        offset.requireView().findViewById(R.id.button_cancel).performClick();
        assertNull(shown(LocationEditFragment.class));
        // Neither dialog changed Peak, and the list still has two rows.
        Landmark kept = LandmarkDatabase.getInstance().findLandmark(peak.id);
        assertEquals("Peak", kept.name);
        assertEquals(47.25, kept.location.getLatitude(), 0);
        assertEquals(2, rows().getChildCount());
    }
}
