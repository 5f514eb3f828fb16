/*
 * Shows a map inside a resizable drawer alongside an OpenGL compass view, and keeps both in step
 * with location and compass sensor updates. onCreate wires the views and trackers and asks for the
 * map asynchronously. onMapReady then installs camera and marker listeners, draws the saved
 * landmarks from the database and imports landmarks carried by the launching intent's data.
 * Location updates move the user marker, its accuracy circle and the route line to the selected
 * landmark. Compass updates, throttled to an interval from preferences, turn the camera and arrow
 * and feed the renderer. The camera preview runs only while the activity is resumed, outside
 * location-pick mode, with the landmark list not visible and the drawer larger than 10 pixels.
 */
package com.syvafen.arcompass;

import app.screens.AppSettingsFragment;
import app.screens.AppUtil;
import app.screens.MenuReturnFragment;
import app.screens.PermissionsFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.syvafen.views.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import reminder.ReminderPrefs;

/**
 * The activity itself receives map readiness, touches on the drawer handle and GL surface, button
 * clicks, back-stack changes, tracker and compass callbacks, and saves from the landmark edit
 * dialog.
 */
public class MapActivity extends AppCompatActivity
        implements OnMapReadyCallback, View.OnTouchListener, View.OnClickListener,
        FragmentManager.OnBackStackChangedListener, LocationTracker.TrackerListener, CompassManager.CompassListener, EditLandmarkFragment.EditLandmarkListener {

    /**
     * While false, loadMapOrientation forces north-up, the map's rotate and tilt gestures are
     * turned off, and the compass arrow gets no click listener.
     */
    private static final boolean debugMode = false; // set true to enable map orientation selector

    // view modes: 0 = normal, 1 = location pick, 2 = compass, 3 = route, 4 = toggled by tapping the surface
    public static int viewMode = 0;
    /**
     * Filled from the camera target by enterRouteMode; the "gps" provider string only labels the
     * Location object.
     */
    public static Location pinLocation = new Location("gps");
    /**
     * Loaded in onCreate before super.onCreate so the theme stored in it can be applied first.
     */
    public SharedPreferences prefs;
    /**
     * Created in onCreate; its start and stop follow onResume, onPause and the permission result.
     */
    public LocationTracker locationTracker;
    /**
     * Registered as a listener of locationTracker in onCreate, so it receives that tracker's
     * callbacks.
     */
    public CompassManager compassTracker;
    // OpenGL overlay renderer
    CompassRenderer renderer;
    /**
     * Compass pitch at the moment route mode is entered, converted from degrees, e.g. 45 becomes
     * 45 / 180 * π ≈ 0.785.
     */
    public float startPitchRadians;
    /**
     * Null until onMapReady runs; most map helpers return early while it is null.
     */
    public GoogleMap googleMap;
    /**
     * Landmark id to marker; entries are added by addOrUpdateMarker and dropped by removeMarker,
     * and each marker's tag holds the same id so a click can be mapped back to its landmark.
     */
    private final LongSparseArray<Marker> markersById = new LongSparseArray<>();
    // orientation mode: 0=north-up, 1=heading-up, 2=heading-up with tilt from pitch
    private int mapOrientation = 0;
    /**
     * pendingCenter is set by the settings button when a location exists and makes compass updates
     * aim at the live position; camera gestures and moveToPlace clear it. trackingActive is true
     * only between startRendering and stopRendering and gates sensor data to the renderer.
     */
    boolean pendingCenter, trackingActive = false;
    /**
     * Together these throttle onOrientationChanged; the interval is 1000 divided by the
     * update-rate preference, e.g. 30 per second gives 33 ms.
     */
    protected long nextUpdateTime;
    protected int updateIntervalMs;
    /**
     * Raw touch coordinates and drawer size captured on ACTION_DOWN, against which each
     * ACTION_MOVE measures the drag.
     */
    int dragStartX, dragStartY, dragStartSize;
    // true once rememberedTarget holds the camera target that compass updates keep the map on
    private boolean followingLocation;
    // camera target kept while the map follows the compass
    private LatLng rememberedTarget;
    /**
     * Launched when the user confirms the restore dialog; while null, showRestorePromptIfDue shows
     * nothing.
     */
    public Intent pendingIntent = null;
    /**
     * Shows the satellite count, reset to "0" in onCreate and updated by the tracker callbacks.
     */
    private TextView countText;
    /**
     * Shows the distance to the selected landmark, or "---" when there is none or formatting
     * fails.
     */
    private TextView distanceText;
    /**
     * Switched to the dark icon on each location update and back to the light one 500 ms later.
     */
    private ImageView statusIcon;
    /**
     * Tinted and marked selected by setTrackingEnabled to match the tracker's high-accuracy flag.
     */
    private ImageButton trackButton;
    /**
     * Visible only while the compass reports a field warning and the landmark list is not shown;
     * tapping it opens the calibration fragment.
     */
    private ImageButton recenterButton;
    /**
     * Its layout width in landscape, or height in portrait, is the drawer size read by
     * getDrawerSize and written by setDrawerSize.
     */
    private View drawerPanel;
    /**
     * Dragging this handle resizes the drawer; it is hidden by setDrawerExpanded and shown again
     * by expandDrawerLayout.
     */
    private View dragHandle;
    /**
     * Hosts the compass renderer and also toggles viewMode when touched.
     */
    private SurfaceViewOpenGL mapSurface;
    // GPS user location marker and accuracy circle
    private Marker myMarker;
    /**
     * Radius is the accuracy of the last location in meters, centered on myMarker.
     */
    private Circle accuracyCircle;
    // center pick marker used in locate-on-map mode
    private Marker centerMarker;
    /**
     * Currently highlighted landmark marker; the route line runs from the last location to it.
     */
    private Marker selectedMarker;

    /**
     * Removed and redrawn each time updateRouteLine runs.
     */
    private Polyline routeLine;
    /**
     * True from the end of onResume until onPause; startRendering and the permission result check
     * it before starting anything.
     */
    private boolean resumed = false;
    /**
     * Set when a permission result is refused and cleared in onPause; while set, onResume shows
     * the snackbar instead of asking again.
     */
    private boolean permissionDenied = false;
    /**
     * Blocks a second launch while a request is pending and suppresses the snackbar; cleared when
     * the result arrives.
     */
    private boolean permissionRequested = false;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

    // handler used to reset status icon
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    // rotating compass indicator drawable
    private RotateDrawable compassArrow;
    // mirrors the compass field warning, shown by recenterButton
    boolean recenterVisible = false;

    static {
        // Runs once when the class loads, before any layout is inflated, so vector resources work
        // in compat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // ── private helpers ────────────────────────────────────────────────────────
    /**
     * Moves the center pin so it tracks the current map camera position.
     * Set as camera listener while in location-pick mode.
     */
    private void moveCenterToCamera() {
        // Installed as the camera move listener only by enterLocationPickMode, and relies on
        // centerMarker having been created by loadSavedMarkers.
        CameraPosition pos = googleMap.getCameraPosition();
        centerMarker.setPosition(pos.target);
    }

    private void showPermissionSnackbar() {
        // While the system request is pending, no snackbar is shown.
        if (permissionRequested) return;
        // Anchored to the toolbar; the Help action opens the settings fragment.
        Snackbar.make(findViewById(R.id.toolbar3), R.string.msg_grant_permissions, Snackbar.LENGTH_LONG)
                .setAction(R.string.lbl_help, this::showHelpDialog)
                .show();
    }

    /**
     * A permission missing from the results map is treated as refused, since a null Boolean fails
     * the checks below.
     */
    private void onPermissionResult(Map<String, Boolean> results) {
        Boolean cameraGranted = results.get(Manifest.permission.CAMERA);
        Boolean locationGranted = results.get(Manifest.permission.ACCESS_COARSE_LOCATION);
        Boolean preciseGranted = results.get(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granted camera restarts the preview only if the activity is already resumed; otherwise
        // onResume and the back-stack and drawer paths start it later.
        if (cameraGranted != null && cameraGranted) {
            if (resumed) startRendering();
        } else {
            permissionDenied = true;
        }
        // Location counts as granted only when both coarse and fine are granted; either refusal
        // marks the request as denied.
        if (locationGranted != null && locationGranted && preciseGranted != null && preciseGranted) {
            if (resumed) locationTracker.start();
        } else {
            permissionDenied = true;
        }
        // Cleared last so the next onResume may ask again.
        permissionRequested = false;
    }

    private void showPermissionRationale() {
        // The listener is bound to this activity's lifecycle; when the rationale fragment posts
        // the "request_permissions_now" result, the real request is launched.
        getSupportFragmentManager().setFragmentResultListener("request_permissions_now", this, this::onPermissionFragmentResult);
        new PermissionsFragment().show(getSupportFragmentManager(), "");
    }

    /**
     * Layout change listener, registered only on API 29 and later, that excludes the whole drag
     * handle from system back gestures so dragging it does not navigate; the Rect uses the view's
     * own coordinates.
     */
    private static void excludeSystemGestures(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        v.setSystemGestureExclusionRects(Collections.singletonList(
                new Rect(0, 0, v.getWidth(), v.getHeight())));
    }

    // ── layout helpers ─────────────────────────────────────────────────────

    private void onDrawerLayoutChanged(View view, int l, int t, int r, int b, int ol, int ot, int oRight, int ob) {
        // The renderer's screen height comes from the drawer's horizontal extent in landscape and
        // its vertical extent in portrait, e.g. a drawer laid out from 0 to 540 px across gives
        // 540 in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            renderer.setScreenHeight(r - l);
        } else {
            renderer.setScreenHeight(b - t);
        }
    }

    /**
     * Cycles the map orientation mode:
     * 0 = north-up
     * 1 = heading-up
     * 2 = heading-up with tilt from pitch
     */
    private void cycleMapOrientation(View view) {
        // Cycles 0 → 1 → 2 → 0; only reachable when debugMode wires the arrow click, and the saved
        // value is what loadMapOrientation reads in debug mode.
        mapOrientation = (mapOrientation + 1) % 3;
        prefs.edit().putInt("mapOrientation", mapOrientation).apply();
    }

    private void onSettingsClick(View view) {
        // Click handler of the recenter button, which opens the calibration fragment.
        showSettingsFragment();
    }

    // ── dialog callbacks ───────────────────────────────────────────────────

    private void openLocationSettings(DialogInterface dialog, int which) {
        // Positive button of dialog 0, which opens the system location settings.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        // no-op
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        // Negative button of dialog 0; the dialog is not cancelable otherwise.
        dialog.cancel();
    }

    private void onRestoreConfirmed(DialogInterface dialog, int which) {
        // Stops the reminder and shows the notice before launching pendingIntent; any exception
        // from starting it is caught so the dialog still closes normally.
        new ReminderPrefs(prefs).stopReminding();
        Toast.makeText(this, getString(R.string.notice_restore), Toast.LENGTH_LONG).show();
        try {
            startActivity(pendingIntent);
        } catch (Exception ignored) {}
    }

    private void onRestoreDeclined(DialogInterface dialog, int which) {
        // Decline also stops the reminder but launches nothing.
        new ReminderPrefs(prefs).stopReminding();
    }

    private void onRestoreLater(DialogInterface dialog, int which) {
        // The Later button and a cancel of the dialog both call remindLater.
        new ReminderPrefs(prefs).remindLater();
    }

    private void onRestoreCancelled(DialogInterface dialog) {
        new ReminderPrefs(prefs).remindLater();
    }

    /**
     * Placeholder camera move listener installed in onMapReady until pick mode replaces it.
     */
    private static void doNothing() {}

    private void resetStatusIcon() {
        // Posted 500 ms after each location update so the status icon flashes.
        statusIcon.setImageResource(R.drawable.ic_gps_light);
    }

    // ── map callbacks ──────────────────────────────────────────────────────────

    private void onDragStateChanged(int reason) {
        // Moves this class starts with moveCamera or animateCamera report developer animation and
        // keep following; any other reason, such as a user gesture, stops the compass follow and
        // the pending recenter.
        if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            followingLocation = false;
            pendingCenter = false;
        }
    }

    private void rememberCameraTarget() {
        // Runs when the camera goes idle; the target is captured only once after following was
        // dropped, so compass updates keep the map where the user left it, and later idle events
        // do not overwrite it.
        if (!followingLocation) {
            rememberedTarget = googleMap.getCameraPosition().target;
            followingLocation = true;
        }
    }

    private void onMapLongClick(LatLng point) {
        // The new landmark gets a default name and the pressed point; a save comes back through
        // onSave.
        if (viewMode == 1) return; // ignore taps while location-picker is open
        Location loc = new Location("gps");
        loc.setLatitude(point.latitude);
        loc.setLongitude(point.longitude);
        DialogFragment f = EditLandmarkFragment.newInstance(new Landmark(AppUtil.defaultPlaceName(), loc));
        // Tagged with the class name.
        f.show(getSupportFragmentManager(), f.getClass().getName());
    }

    private boolean onMarkerClick(Marker marker) {

        // Saved markers carry their landmark id as tag; the user-location and center markers have
        // none, so they fall through to return true.
        Long landmarkId = (Long) marker.getTag();
        if (landmarkId != null) {
            LandmarkListFragment trackFragment;

            // tapping the selected marker again clears the selection
            Landmark currentlySelectedLandmark = LandmarkDatabase.openInstance(this).getSelected();
            // The Long tag is unboxed and compared with the selected landmark's id.
            if (currentlySelectedLandmark != null && currentlySelectedLandmark.id == landmarkId) {
                // -1 clears the selection in the database and, since no marker has that id, only
                // removes the highlight on the map.
                LandmarkDatabase.openInstance(this).selectLandmark(-1);
                selectMarker(-1);
            } else {
                LandmarkDatabase.openInstance(this).selectLandmark(landmarkId);
                selectMarker(landmarkId);
            }
            // refresh the list if it is shown
            trackFragment = findTrackFragment();
            // Only a list fragment that passes the isVisible check is refreshed, so a list that is
            // not shown is left alone.
            if (trackFragment != null && trackFragment.isVisible()) {
                trackFragment.refresh();
            }
            return false; // false = also run the default marker click behaviour
        }
        // Returning true consumes the click, so untagged markers get no default behaviour.
        return true;
    }

    // ── listener callbacks ─────────────────────────────────────────────────────

    private void showHelpDialog(View view) {
        // Help action of the permission snackbar.
        new AppSettingsFragment().show(getSupportFragmentManager(), "");
    }

    private void onPermissionFragmentResult(String requestKey, Bundle bundle) {
        // Result of the rationale fragment; runs the real request.
        requestLocationPermissions();
    }

    private void requestLocationPermissions() {
        // A launch already pending is not repeated.
        if (permissionRequested) return;
        permissionRequested = true;
        // All three permissions are asked for at once; onPermissionResult handles the answers.
        permissionLauncher.launch(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        });
    }

    /**
     * Rasterizes a drawable, vector ones included, to a bitmap at its intrinsic size, because
     * BitmapDescriptorFactory works from bitmaps; a new bitmap is made on every call.
     */
    private BitmapDescriptor markerIconFrom(int drawableResId) {
        Drawable d = AppCompatResources.getDrawable(this, drawableResId);
        // Bounds must be set before draw, otherwise the drawable draws into empty bounds.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Pauses the OpenGL renderer.
     * It is resumed by {@link #startRendering()}.
     */
    private void stopRendering() {
        // Clearing the flag stops onOrientationChanged from feeding the renderer before the camera
        // is released.
        trackingActive = false;
        renderer.releaseCamera();
    }

    /**
     * Resumes the OpenGL renderer after it was stopped by {@link #stopRendering()}.
     * No-op while paused, in location-pick mode or while the landmark list is shown.
     */
    private void startRendering() {
        // Each guard leaves the renderer paused: the activity is not resumed, location-pick mode
        // is active, or the landmark list fragment passes the isVisible check.
        if (!resumed) return;
        if (viewMode == 1) return;
        Fragment detail = findTrackFragment();
        if (detail != null && detail.isVisible()) return;
        // The preview starts only after all guards pass, and the flag is raised after it.
        renderer.startCameraPreview();
        trackingActive = true;
    }

    /**
     * Returns the layout parameter, not the measured size, so it can read WRAP_CONTENT or 0 after
     * the drawer layout is switched.
     */
    int getDrawerSize() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return drawerPanel.getLayoutParams().width;
        } else {
            return drawerPanel.getLayoutParams().height;
        }
    }

    /**
     * Adds (or brings to front) the landmark list fragment in the detail container.
     */
    public void showTrackFragment() {
        // Reusing the fragment found by tag keeps its state instead of creating a second one.
        LandmarkListFragment frag = findTrackFragment();
        showDetailFragment(frag == null ? new LandmarkListFragment() : frag);
    }

    LandmarkListFragment findTrackFragment() {
        // The tag is the class name, matching the tag showDetailFragment uses.
        return (LandmarkListFragment) getSupportFragmentManager().findFragmentByTag(LandmarkListFragment.class.getName());
    }

    void showMenuFragment() {
        // Looked up by its class-name tag and shown as a dialog.
        MenuReturnFragment f = (MenuReturnFragment) getSupportFragmentManager().findFragmentByTag(MenuReturnFragment.class.getName());
        if (f == null) f = new MenuReturnFragment();
        // Already visible: nothing happens; otherwise the whole back stack is popped first so no
        // drawer or overlay fragment stays open behind the menu.
        if (!f.isVisible()) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            f.show(getSupportFragmentManager(), MenuReturnFragment.class.getName());
        }
    }

    /**
     * Switches the drawer between wrapping its content and being tied to the guideline; in both
     * states the handle is hidden, and only expandDrawerLayout shows it again.
     */
    void setDrawerExpanded(boolean on) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.guideline).getLayoutParams();
        ConstraintLayout.LayoutParams viewLp = (ConstraintLayout.LayoutParams) findViewById(R.id.drawer_panel).getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (on) {
                // -1 is ConstraintLayout's unset value, removing the drawer's constraint to the
                // guideline.
                viewLp.rightToLeft = -1;
                viewLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                viewLp.rightToLeft = R.id.guideline;
                // A size of 0 means match constraints, so the collapsed drawer fills the space up
                // to the guideline.
                viewLp.width = 0;
            }
        } else {
            if (on) {
                viewLp.bottomToTop = -1;
                viewLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // In portrait the guideline is resized opposite to the drawer: 0 when the drawer
                // wraps, WRAP_CONTENT when it is tied to it.
                params.height = 0;
            } else {
                viewLp.bottomToTop = R.id.guideline;
                viewLp.height = 0;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        // Writing the parameters back makes the layout take the changes.
        findViewById(R.id.guideline).setLayoutParams(params);
        findViewById(R.id.drawer_panel).setLayoutParams(viewLp);
        dragHandle.setVisibility(View.INVISIBLE);
    }

    public void showPlacesFragment() {
        // Reuses the controls fragment found by its class-name tag, like showTrackFragment.
        ControlsFragment frag = (ControlsFragment) getSupportFragmentManager().findFragmentByTag(ControlsFragment.class.getName());
        showDetailFragment(frag == null ? new ControlsFragment() : frag);
    }

    public void showRestorePromptIfDue() {
        // With nothing to launch there is no prompt.
        if (pendingIntent == null) return;
        ReminderPrefs reminder = new ReminderPrefs(prefs);
        // showDialog(4) builds the restore dialog in onCreateDialog.
        if (reminder.shouldRemind())
            showDialog(4);
    }

    public void updateRecenterButton() {
        // Acts only when the warning changes, so visibility is not recomputed on every update; the
        // button stays hidden while the list is visible even with the warning set.
        if (recenterVisible != compassTracker.fieldWarning) {
            recenterVisible = compassTracker.fieldWarning;
            Fragment detail = findTrackFragment();
            recenterButton.setVisibility(
                    recenterVisible && (detail == null || !detail.isVisible())
                            ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // ── marker / overlay management ────────────────────────────────────────

    void removeMarker(long landmarkId) {
        // Before the map is ready nothing is removed.
        if (googleMap == null) return;
        Marker marker = markersById.get(landmarkId);
        if (marker != null) {
            // The selection reference is cleared so later highlight and route code never touches
            // the removed marker.
            if (selectedMarker == marker) selectedMarker = null;
            marker.remove();
            markersById.remove(landmarkId);
        }
        // Redrawn so a route to a removed selected marker disappears.
        updateRouteLine();
    }

    void updateControlsVisibility() {
        // The map fragment is found by tag; showSettingsOverlay hides it, which this check
        // detects.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(SupportMapFragment.class.getName());
        // Controls are hidden and the drawer collapsed unless the map fragment exists and passes
        // the isAdded and isHidden checks.
        if (frag == null || !frag.isAdded() || frag.isHidden()) {
            // The five map controls are hidden and the drawer collapsed, e.g. while the
            // calibration overlay covers the map.
            findViewById(R.id.compassArrow).setVisibility(View.INVISIBLE);
            findViewById(R.id.settingsButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.exportKML).setVisibility(View.INVISIBLE);
            findViewById(R.id.gpsInfo).setVisibility(View.INVISIBLE);
            findViewById(R.id.autoTrack).setVisibility(View.INVISIBLE);
            setDrawerExpanded(false);
        } else {
            findViewById(R.id.compassArrow).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
            findViewById(R.id.exportKML).setVisibility(View.VISIBLE);
            findViewById(R.id.gpsInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.autoTrack).setVisibility(View.VISIBLE);
            // Pick mode keeps the drawer expanded without the handle; other modes restore the
            // handle and the saved size.
            if (viewMode != 1)
                expandDrawerLayout();
            else
                setDrawerExpanded(true);
        }
    }

    void moveToStoredPlace(long landmarkId) {
        // A missing id gives null, which moveToPlace ignores.
        moveToPlace(LandmarkDatabase.getInstance().findLandmark(landmarkId));
    }

    void moveToPlace(Landmark landmark) {
        if (landmark != null) {
            // Both flags are cleared; the animation is a developer move, and when it ends the idle
            // listener records the landmark as the new followed target.
            pendingCenter = false;
            followingLocation = false;
            if (googleMap != null) {
                // Only the target changes; zoom, tilt and bearing are kept.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        new LatLng(landmark.location.getLatitude(), landmark.location.getLongitude()),
                        googleMap.getCameraPosition().zoom,
                        googleMap.getCameraPosition().tilt,
                        googleMap.getCameraPosition().bearing)));
            }
        }
    }

    void loadSavedMarkers() {
        if (googleMap == null) return;
        // clear removes every marker, circle and polyline, so all are added again below.
        googleMap.clear();
        // Before the first location the marker is placed at 0,0 and hidden.
        LatLng center = locationTracker.getLatLng();
        Location lastLoc = locationTracker.getLastLocation();
        // put my location marker on map
        myMarker = googleMap.addMarker(new MarkerOptions()
                .position(center != null ? center : new LatLng(0, 0))
                .visible(center != null)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location))
                .zIndex(0.99f)
                .anchor(0.5f, 0.5f)
        );
        // Without a location the radius is 0.
        accuracyCircle = googleMap.addCircle(new CircleOptions()
                .center(myMarker.getPosition())
                .visible(myMarker.isVisible())  // visible only when the marker is
                .radius(lastLoc != null ? lastLoc.getAccuracy() : 0)
                .fillColor(0x408080FF)
                .zIndex(0.01f)
                .strokeWidth(0.0f));
        // put each stored place on map
        try (Cursor locations = LandmarkDatabase.openInstance(this).queryAll()) {
            while (locations.moveToNext()) {
                addOrUpdateMarker(locations.getLong(0), locations.getDouble(3), locations.getDouble(4));

                // Each row is compared with the selected landmark, so the matching marker is
                // highlighted as it is added.
                if (LandmarkDatabase.getInstance().getSelected() != null &&
                        locations.getLong(0) == LandmarkDatabase.getInstance().getSelected().id) {
                    selectMarker(locations.getLong(0)); // highlight selected marker
                }
            }
        }
        // center pick marker, hidden until location-pick mode
        centerMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_center))
                .zIndex(1.0f)
                .anchor(0.5f, 0.5f)
                .visible(false));
        // Draws the route once the selection and markers exist again.
        updateRouteLine();
    }

    /**
     * Restores the previous marker's normal icon at z 0.2, then highlights the new one at 0.25; an
     * id without a marker, such as -1, leaves nothing selected.
     */
    void selectMarker(long landmarkId) {
        if (googleMap == null) return;
        if (selectedMarker != null) {
            selectedMarker.setIcon(markerIconFrom(R.drawable.ic_marker_saved));
            selectedMarker.setZIndex(0.2f);
        }
        selectedMarker = markersById.get(landmarkId);
        if (selectedMarker != null) {
            selectedMarker.setIcon(markerIconFrom(R.drawable.ic_marker_highlight));
            selectedMarker.setZIndex(0.25f);
        }
        updateRouteLine();
    }

    void updateRouteLine() {
        // The old line is removed first, so without a location or a selection no line remains.
        if (googleMap == null) return;
        if (routeLine != null) routeLine.remove();
        Location lastLoc = locationTracker.getLastLocation();
        // Drawn geodesic, from the last location to the selected marker.
        if (selectedMarker == null || lastLoc == null) return;
        // add route of selected marker to current location
        routeLine = googleMap.addPolyline(new PolylineOptions()
                .geodesic(true)
                .color(Color.GREEN)
                .width(4f)
                .zIndex(0.1f)
                .add(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude()))
                .add(selectedMarker.getPosition()));
    }

    public void updateMyLocationMarker() {
        if (googleMap == null) return;
        // Without a location both the marker and the circle are hidden.
        if (locationTracker.getLatLng() != null) {
            myMarker.setPosition(locationTracker.getLatLng());
            accuracyCircle.setCenter(locationTracker.getLatLng());
            myMarker.setVisible(true);
            accuracyCircle.setVisible(true);
            // Radius is the accuracy of the last location in meters.
            accuracyCircle.setRadius(locationTracker.getLastLocation().getAccuracy());
            // The location's time is compared with the wall clock; e.g. a reading from 15 seconds
            // ago makes the marker half transparent.
            if (locationTracker.getLastLocation().getTime() > (System.currentTimeMillis() - 10000)) {// if fix is < 10 seconds old
                myMarker.setAlpha(1f);
                accuracyCircle.setFillColor(0x408080FF); // semi-transparent fill: ~25% alpha
            } else {
                myMarker.setAlpha(0.5f);
                accuracyCircle.setFillColor(0x208080FF); // faded ring: ~12.5% alpha
            }
        } else {
            myMarker.setVisible(false);
            accuracyCircle.setVisible(false);
        }
        // The route start follows the new position.
        updateRouteLine();
    }

    // ── listener overrides ─────────────────────────────────────────────────

    @Override
    public void onSave(Landmark landmark) {
        // Adds the marker or moves an existing one with the same id, highlights it, and refreshes
        // the list if it is visible.
        addOrUpdateMarker(landmark.id, landmark.location.getLatitude(), landmark.location.getLongitude());
        selectMarker(landmark.id);

        LandmarkListFragment track = (LandmarkListFragment) getSupportFragmentManager().findFragmentByTag(LandmarkListFragment.class.getName());
        if (track != null && track.isVisible())
            track.refresh();
    }

    /**
     * An existing id only moves its marker, so repeated calls never add a second marker for the
     * same landmark.
     */
    void addOrUpdateMarker(long landmarkId, double latitude, double longitude) {
        if (googleMap == null) return;
        LatLng position = new LatLng(latitude, longitude);
        Marker marker = markersById.get(landmarkId);
        if (marker == null) {
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .flat(true)
                    .icon(markerIconFrom(R.drawable.ic_marker_saved))
                    .zIndex(0.2f)
                    .anchor(0.5f, 0.5f));
            // The tag is what onMarkerClick reads back as the landmark id.
            marker.setTag(landmarkId);
            markersById.put(landmarkId, marker);
        } else {
            marker.setPosition(position);
        }
    }

    /**
     * Runs after every back-stack change; updateControlsVisibility is applied at the end on both
     * paths.
     */
    @Override
    public void onBackStackChanged() {
        // when the back stack is empty, restore the drawer layout and buttons
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            expandDrawerLayout();
            findViewById(R.id.menuReturn).setVisibility(View.VISIBLE);
            findViewById(R.id.recenterButton).setVisibility(recenterVisible ? View.VISIBLE : View.INVISIBLE);
        } else {
            findViewById(R.id.menuReturn).setVisibility(View.INVISIBLE);
            findViewById(R.id.recenterButton).setVisibility(View.INVISIBLE);
            // stop GL rendering when the track list fragment is on top
            LandmarkListFragment trackFragment = findTrackFragment();
            if (trackFragment != null && trackFragment.isAdded()) {
                // Re-clamps the drawer with the list's minimum size, then stops the preview;
                // stopping after the resize keeps it off even if setDrawerSize started it.
                setDrawerSize(getDrawerSize(), true);
                stopRendering();
            } else {
                // Any other fragment lets rendering resume, subject to startRendering's guards.
                startRendering();
            }
        }
        updateControlsVisibility();
    }

    /**
     * Updates the map camera to reflect the current compass heading.
     * Runs on every compass update.
     *
     * Map orientation modes:
     *   0 = north-up: map stays fixed
     *   1 = heading-up: map rotates with heading
     *   2 = map rotates with heading and tilts with pitch
     */
    public void updateCameraFromCompass() {
        // Nothing happens before the map is ready.
        if (googleMap == null) return;
        // Follows only after rememberCameraTarget has run, i.e. once the camera went idle after
        // the last user gesture.
        if (!followingLocation) return;
        CameraPosition current = googleMap.getCameraPosition();

        // after the recenter button is tapped, follow the live GPS position
        LatLng target;
        if (pendingCenter && locationTracker.getLatLng() != null) {
            target = locationTracker.getLatLng();
        } else {
            // Otherwise the camera stays on rememberedTarget, recorded when it last went idle.
            target = followingLocation ? rememberedTarget : current.target;
        }

        // north-up mode (0) keeps the map fixed; heading modes rotate it
        float bearing = (mapOrientation == 0) ? 0f : compassTracker.azimuth;
        // tilt from pitch, clamped to 0..90
        float tilt = (mapOrientation == 2) ? (compassTracker.pitch + 90f) : 0f;
        tilt = tilt > 90f ? 90f : tilt;
        tilt = tilt < 0.0f ? 0 : tilt;

        // The flat user marker is turned to the azimuth in every orientation mode.
        myMarker.setRotation(compassTracker.azimuth);

        // moveCamera jumps without animation, at the throttled compass rate.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                target, current.zoom, tilt, bearing)));

        // rotate the compass arrow to match the map bearing; rotation = 360° - bearing
        compassArrow.setLevel((int) (((360f - bearing) / 360f) * 10000));

        // In pick mode the center pin stays on the followed target.
        if (centerMarker.isVisible()) {
            centerMarker.setPosition(target);
        }
    }

    void loadMapOrientation() {
        // With debugMode false the map is always north-up, whatever the saved preference holds.
        if (!debugMode) mapOrientation = 0;
        else mapOrientation = prefs.getInt("mapOrientation", 2);
    }

    // ── TrackerListener callbacks ──────────────────────────────────────────

    @Override
    public void onLocationUpdated(LocationTracker tracker) {
        // The count comes from LocationTracker's static field; the icon flashes dark until the
        // delayed reset below.
        countText.setText("" + LocationTracker.satellitesInFix);
        statusIcon.setImageResource(R.drawable.ic_gps_dark);

        Landmark selected = LandmarkDatabase.getInstance().getSelected();
        if (selected != null) {
            // Distance in meters to the selected landmark, formatted in the units from
            // preferences; any exception shows "---".
            try {
                if (tracker.getLastLocation() != null)
                    distanceText.setText(AppUtil.formatDistance(
                            tracker.getLastLocation().distanceTo(selected.location),
                            AppUtil.readDistanceUnits(prefs)));
            } catch (Exception ex) {
                distanceText.setText("---");
            }
        } else {
            distanceText.setText("---");
        }

        // Each update posts its own reset; earlier ones are not cancelled.
        uiHandler.postDelayed(this::resetStatusIcon, 500);
        // Also redraws the route line.
        updateMyLocationMarker();
    }

    @Override
    public void onSatellitesChanged(LocationTracker tracker) {
        // Only the satellite count changes here.
        countText.setText("" + LocationTracker.satellitesInFix);
    }

    // ── view mode helpers ──────────────────────────────────────────────────────

    /** Enters location-pick mode: shows the center pin. */
    void enterLocationPickMode() {
        // viewMode is set even if the map is not ready; the camera listener, pin and map type are
        // only changed once it is.
        setDrawerExpanded(true);
        viewMode = 1;
        if (googleMap != null) {
            centerMarker.setVisible(true);
            // The pin starts at the current target; the following moveCamera fires the move
            // listener, which puts it at the new target.
            centerMarker.setPosition(googleMap.getCameraPosition().target);
            // Replaces the placeholder listener so the pin follows every camera move.
            googleMap.setOnCameraMoveListener(this::moveCenterToCamera);
            Location loc = locationTracker.getLastLocation();
            if (loc != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
            }
            // Pick mode always uses the hybrid map; resetToNormalMode restores the saved type.
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    void enterCompassMode() {
        // Collapses the drawer onto the guideline before switching to compass mode.
        setDrawerExpanded(false);
        viewMode = 2;
    }

    /** Enters route mode and pins the current camera target. */
    void enterRouteMode() {
        setDrawerExpanded(false);
        // Degrees to radians.
        startPitchRadians = compassTracker.pitch/180.0f* (float) Math.PI;
        if (googleMap != null) {
            pinLocation.setLatitude(googleMap.getCameraPosition().target.latitude);
            pinLocation.setLongitude(googleMap.getCameraPosition().target.longitude);
            // Mode 3 is set only when the map exists, with pinLocation holding the camera target.
            viewMode = 3;
        }
    }

    /** Returns to normal mode: hides the center pin and restores the saved map type. */
    void resetToNormalMode() {
        viewMode = 0;
        if (googleMap != null) {
            // Removing the listener stops the pin from following camera moves.
            googleMap.setOnCameraMoveListener(null);
            centerMarker.setVisible(false);
            // Undoes the hybrid map that pick mode forces.
            applyMapModeFromPrefs();
        }
    }

    void resetModeFromDialog() {
        // Unlike resetToNormalMode, this only resets the mode, leaving the camera listener, pin
        // and map type as they are.
        viewMode = 0;
    }

    void resetModeFromBack() {
        // Same as resetModeFromDialog: only the mode changes.
        viewMode = 0;
    }

    // ── listeners ──────────────────────────────────────────────────────────

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        // Dispatches the five buttons registered in onCreate; unknown ids do nothing.
        switch (view.getId()) {
            case R.id.autoTrack:
                // Toggles high-accuracy tracking and the button tint.
                setTrackingEnabled(!locationTracker.highAccuracy);
                break;
            case R.id.exportKML:
                // Moves the camera to the selected landmark; with no selection moveToPlace ignores
                // the null.
                moveToPlace(LandmarkDatabase.getInstance().getSelected());
                break;
            case R.id.settingsButton:
                // Asks compass updates to aim at the live position, only when a location exists;
                // it takes effect on the next update while following.
                if (locationTracker.getLastLocation() != null)
                    pendingCenter = true;
                break;
            case R.id.menuReturn:
                showMenuFragment();
                break;
            case R.id.gpsInfo:
                // Cycling needs the map; before it is ready the click does nothing.
                if (googleMap == null) break;
                // map types: 1 = normal, 3 = terrain, 4 = hybrid
                switch (googleMap.getMapType()) {
                    case GoogleMap.MAP_TYPE_NORMAL:
                        // Cycles 1 to 4 to 3 and back to 1, and any other value returns to 1. The
                        // saved strings must match the keys read by applyMapModeFromPrefs and onMapReady.
                        prefs.edit().putString("mapmode", "sat").apply();
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        prefs.edit().putString("mapmode", "terrain").apply();
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    default:
                        prefs.edit().putString("mapmode", "map").apply();
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }
                break;
        }
    }

    // ── Activity lifecycle ────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences and theme come before super.onCreate so the theme applies before any view is
        // inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityPreferences.applyTheme(prefs);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_draggable_ad);

        locationTracker = new LocationTracker(this);
        compassTracker = new CompassManager(this);
        // The compass manager is added to the location tracker's listeners here.
        locationTracker.addListener(compassTracker);
        // First run only: a point from "ReferralParamsFile" is saved as a landmark; the flag is
        // written first, so a failed import is not retried, and any exception, e.g. from
        // unparsable coordinates, skips it.
        if (prefs.getBoolean("firstRun", true)) {
            prefs.edit().putBoolean("firstRun", false).apply();

            SharedPreferences referralPrefs = getSharedPreferences("ReferralParamsFile", MODE_PRIVATE);
            try {
                // import shared records from referrals
                Location referredPoint = new Location("gps");
                referredPoint.setLatitude(AppUtil.parseCoordinate(referralPrefs.getString("lat", "")));
                referredPoint.setLongitude(AppUtil.parseCoordinate(referralPrefs.getString("lon", "")));
                LandmarkDatabase.openInstance(this).saveLandmark(new Landmark(AppUtil.defaultPlaceName(), referredPoint));
            } catch (Exception ignored) {
            }
        }
        // viewMode is static and outlives a recreated activity, so it is reset here.
        viewMode = 0;

        drawerPanel = findViewById(R.id.drawer_panel);
        drawerPanel.addOnLayoutChangeListener(this::onDrawerLayoutChanged);
        dragHandle = findViewById(R.id.drawer_handle);
        dragHandle.setOnTouchListener(this);
        mapSurface = findViewById(R.id.map_surface);
        mapSurface.setOnTouchListener(this);
        // In dirty mode the renderer draws only on requestRender, called while dragging and on
        // compass updates.
        renderer = new CompassRenderer(mapSurface);
        mapSurface.setRenderer(renderer);
        mapSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        countText = findViewById(R.id.dataCount);
        distanceText = findViewById(R.id.markerDistance);
        statusIcon = findViewById(R.id.statusIcon);
        countText.setText("0");
        findViewById(R.id.settingsButton).setOnClickListener(this);
        findViewById(R.id.exportKML).setOnClickListener(this);
        findViewById(R.id.gpsInfo).setOnClickListener(this);
        findViewById(R.id.menuReturn).setOnClickListener(this);
        findViewById(R.id.autoTrack).setOnClickListener(this);

        // The cast requires the compassArrow image to hold a RotateDrawable.
        compassArrow = (RotateDrawable) ((ImageView) findViewById(R.id.compassArrow)).getDrawable();
        if (debugMode)
            findViewById(R.id.compassArrow).setOnClickListener(this::cycleMapOrientation);

        trackButton = findViewById(R.id.autoTrack);
        // Makes the button tint match the tracker's initial high-accuracy flag.
        setTrackingEnabled(locationTracker.highAccuracy);

        recenterButton = findViewById(R.id.recenterButton);
        // The recenter button opens the calibration fragment.
        recenterButton.setOnClickListener(this::onSettingsClick);

        findViewById(R.id.gpsok).setVisibility(View.INVISIBLE);
        findViewById(R.id.selectMarker).setVisibility(View.INVISIBLE);

        // After recreation the existing map fragment is found by tag; otherwise one is added into
        // the guideline container. getMapAsync calls onMapReady later.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(SupportMapFragment.class.getName());
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.guideline, mapFragment, SupportMapFragment.class.getName()).commit();
        }
        mapFragment.getMapAsync(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The gesture exclusion API needs API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById(R.id.drawer_handle).addOnLayoutChangeListener(MapActivity::excludeSystemGestures);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 warns that GPS is off and cannot be cancelled, 2 shows a message with one button, 4
        // is the restore prompt; any other id gives null.
        switch (id) {
            case 0:
                // notify no location provider enabled.
                return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                        .setMessage(R.string.mgs_enable_gps)
                        .setIcon(R.drawable.ic_gps_fixed)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, this::openLocationSettings)
                        .setNegativeButton(android.R.string.no, MapActivity::cancelDialog)
                        .create();
            case 2:
                return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                        .setMessage(R.string.msg_translation)
                        .setPositiveButton(android.R.string.yes, MapActivity::ignoreDialogClick)
                        .create();
            case 4:
                return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                        .setMessage(R.string.restore_message)
                        .setPositiveButton(R.string.restore_confirm, this::onRestoreConfirmed)
                        .setNegativeButton(R.string.restore_decline, this::onRestoreDeclined)
                        .setNeutralButton(R.string.restore_later, this::onRestoreLater)
                        .setOnCancelListener(this::onRestoreCancelled)
                        .create();
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database after the activity is torn down.
        LandmarkDatabase.openInstance(this).closeDatabase(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the menu fragment; the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenuFragment();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the selection, then stops rendering and both sensors and detaches this activity
        // from both trackers, mirroring onResume.
        LandmarkDatabase.openInstance(this).saveSelection(this);
        resumed = false;
        stopRendering();
        compassTracker.stop();
        locationTracker.stop();
        locationTracker.removeListener(this);
        compassTracker.removeListener(this);
        // The zoom is truncated, e.g. 14.7 is stored as 14.
        if (googleMap != null) {
            // The zoom is saved as an int and read back in onMapReady when the map is ready.
            prefs.edit().putInt("mapzoomlevel", (int) googleMap.getCameraPosition().zoom).apply();
        }
        // The system permission dialog pauses the activity, so a refusal delivered after this
        // reset still reaches the next onResume.
        permissionDenied = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners added here match the removals in onPause.
        compassTracker.addListener(this);
        locationTracker.addListener(this);
        // Without permission the tracker is started later by onPermissionResult.
        if (locationTracker.hasPermission()) locationTracker.start();

        // Checked only on API 23 and later: a needed rationale shows the explanation fragment, an
        // earlier refusal shows the snackbar, otherwise the request is launched.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionRationale();
            } else if (permissionDenied) {
                showPermissionSnackbar();
            } else {
                // no rationale needed — request directly
                requestLocationPermissions();
            }
        }
        // Set after the permission branch, so a result delivered later finds the activity resumed.
        resumed = true;
        AppUtil.applyScreenSettings(this);
        AppUtil.applyUserSettings(this);

        findViewById(R.id.map_surface).setKeepScreenOn(prefs.getBoolean("keepScreenOn", false));
        // Updates per second to milliseconds, e.g. 30 gives 33 and 10 gives 100; a rate of 0
        // divides to infinity, which the int cast turns into Integer.MAX_VALUE.
        updateIntervalMs = (int) (1000 / prefs.getFloat("compassUpdateRate", 30f));

        // With the GPS provider off, dialog 0 is shown instead of the restore prompt.
        if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showDialog(0);
        } else {
            showRestorePromptIfDue();
        }
        compassTracker.start();
        // The declination from AppUtil is passed on to the compass manager.
        float declination = AppUtil.getDeclination();
        compassTracker.setDeclination(declination);

        // Orientation mode, control visibility and the saved drawer size are applied again on
        // every resume.
        loadMapOrientation();
        updateControlsVisibility();
        restoreDrawerPosition();
    }

    // ── OnTouchListener ────────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every handle event returns false; surface events return true below.
        if (view.getId() == R.id.drawer_handle) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used, so moving the handle does not shift the
                    // reference point.
                    dragStartX = (int) event.getRawX();
                    dragStartY = (int) event.getRawY();
                    dragStartSize = getDrawerSize();
                    return false;
                case MotionEvent.ACTION_UP:
                    // The size is saved when the finger lifts.
                    saveDrawerPosition();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // New size is start size plus drag distance, e.g. start 500, down at 800,
                        // finger at 700 gives 400; landscape uses x, portrait y.
                        setDrawerSize(
                                dragStartSize - dragStartX + (int) event.getRawX(),
                                true);
                    } else {
                        setDrawerSize(
                                dragStartSize - dragStartY + (int) event.getRawY(),
                                true);
                    }
                    // The GL view is redrawn because the drawer size changed.
                    mapSurface.requestRender();
                    break;
            }
            return false;
        } else if (view.getId() == R.id.map_surface) {
            // Each touch-down toggles between modes 0 and 4; any other mode returns to 0.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (viewMode == 0)
                    viewMode = 4;
                else
                    viewMode = 0;
            }
        }
        return true;
    }

    // ── CompassListener ────────────────────────────────────────────────────────

    @Override
    public void onOrientationChanged(CompassManager tracker) {
        long now = System.currentTimeMillis();
        // Runs once the interval has passed, or when nextUpdateTime is more than 2 s ahead, e.g.
        // after the clock moves back, so updates never stall.
        if (now > nextUpdateTime || now < nextUpdateTime - 2000) {
            nextUpdateTime = now + updateIntervalMs;
            updateRecenterButton();
            updateCameraFromCompass();
            // update GL renderer with sensor data
            if (trackingActive) {
                // The renderer reads sensor state from this activity, then a redraw is requested.
                renderer.updateFromSensors(this);
                mapSurface.requestRender();
            }
        }
    }

    void restoreDrawerPosition() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Defaults to half the display height in both orientations; allowFullWidth false skips
            // clamping.
            setDrawerSize(prefs.getInt("drawerPositionLand", getWindowManager().getDefaultDisplay().getHeight() / 2), false);
        } else {
            setDrawerSize(prefs.getInt("drawerPositionPort", getWindowManager().getDefaultDisplay().getHeight() / 2), false);
        }
    }

    /**
     * Unknown strings fall back to the normal map.
     */
    void applyMapModeFromPrefs() {
        // map types: 1 = normal, 3 = terrain, 4 = hybrid
        switch (prefs.getString("mapmode", "map")) {
            case "terrain":
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case "sat":
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case "map":
            default:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    // called once the map is ready
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Placeholder listener, replaced in pick mode and set to null by resetToNormalMode.
        googleMap.setOnCameraMoveListener(MapActivity::doNothing);
        // Camera gestures end following, idle restores it, and long presses and marker taps edit
        // or select landmarks.
        googleMap.setOnCameraMoveStartedListener(this::onDragStateChanged);
        googleMap.setOnCameraIdleListener(this::rememberCameraTarget);
        googleMap.setOnMapLongClickListener(this::onMapLongClick);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        // Markers are drawn before the camera moves.
        loadSavedMarkers();
        LatLng last = locationTracker.getLatLng();
        // Zoom defaults to 8; the camera starts flat and north-up.
        if (last != null)
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(last, prefs.getInt("mapzoomlevel", 8), 0, 0)));

        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // map types: 1 = normal, 3 = terrain, 4 = hybrid
        if (viewMode == 0) {
            switch (prefs.getString("mapmode", "map")) {
                case "terrain":
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                case "sat":
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case "map":
                default:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
            }
        } else
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // Gestures are turned off so bearing and tilt come only from code.
        if (!debugMode) {
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
        }
        updateControlsVisibility();
        // process marker data if present upon loading
        if (getIntent() != null && getIntent().getData() != null) {
            ArrayList<Landmark> landmarks = AppUtil.parseLandmarks(this, getIntent().getData());
            if (landmarks.size() > 0) {
                getIntent().setData(null);
                for (Landmark landmark : landmarks) {
                    // Each landmark is saved before its marker is added under its id; the first is
                    // then selected and centered, and the list refreshed if visible.
                    LandmarkDatabase.openInstance(this).saveLandmark(landmark);
                    addOrUpdateMarker(landmark.id, landmark.location.getLatitude(), landmark.location.getLongitude());
                }
                LandmarkDatabase.openInstance(this).selectLandmark(landmarks.get(0).id);
                selectMarker(landmarks.get(0).id);
                moveToPlace(landmarks.get(0));
                LandmarkListFragment detail = findTrackFragment();
                if (detail != null && detail.isVisible())
                    detail.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Calibration callbacks are not acted on here.
     */
    @Override
    public void onCalibrated() {
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onCalibrationProgress(int confidence) {

    }

    // ── drawer ─────────────────────────────────────────────────────────────────

    void saveDrawerPosition() {
        // Landscape and portrait sizes use separate keys, read back by restoreDrawerPosition.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            prefs.edit().putInt("drawerPositionLand", getDrawerSize()).apply();
        } else {
            prefs.edit().putInt("drawerPositionPort", getDrawerSize()).apply();
        }
    }

    /**
     * With allowFullWidth, size is clamped between a minimum and the surface size minus the
     * handle; max is applied last, so the minimum wins if they conflict.
     */
    void setDrawerSize(int size, boolean allowFullWidth) {
        LandmarkListFragment detail = findTrackFragment();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (allowFullWidth) {
                // E.g. surface width 1000, handle 40, list visible: range 400 to 960, so 1200
                // becomes 960 and 100 becomes 400.
                size = Math.max(
                        Math.min(size, mapSurface.getWidth() - dragHandle.getLayoutParams().width),
                        detail != null && detail.isVisible() ? (int) (mapSurface.getWidth() / 2.5f) : 0);
            }
            drawerPanel.getLayoutParams().width = size;
        } else {
            if (allowFullWidth) {
                // Portrait minimum is a quarter of the height, e.g. 1600 gives 400, and 0 without
                // the list.
                size = Math.max(
                        Math.min(size, mapSurface.getHeight() - dragHandle.getLayoutParams().height),
                        detail != null && detail.isVisible() ? mapSurface.getHeight() / 4 : 0);
            }
            drawerPanel.getLayoutParams().height = size;
        }
        // A drawer of 10 px or less stops the preview; larger sizes try to start it, subject to
        // startRendering's guards.
        if (size > 10)
            startRendering();
        else
            stopRendering();
        // The parameters were changed in place, so a relayout applies them.
        drawerPanel.requestLayout();
    }

    /**
     * Switches high-accuracy tracking on or off and tints the track button to match.
     */
    public void setTrackingEnabled(boolean enabled) {
        locationTracker.highAccuracy = enabled;
        if (enabled) {
            trackButton.setSelected(true);
            // Stops any animation running on the button.
            trackButton.clearAnimation();
            trackButton.setVisibility(View.VISIBLE);
            tintDrawable(trackButton.getDrawable(), 0xFF8080FF);
        } else {
            // Turning off restores the theme icon colour.
            tintDrawable(trackButton.getDrawable(), ContextCompat.getColor(this, R.color.color_icon));
            trackButton.setSelected(false);
        }
    }

    /**
     * Tints vector drawables with the given color.
     */
    public void tintDrawable(Drawable drawable, int color) {
        // Drawables of any other type are left untinted.
        if (drawable instanceof VectorDrawableCompat) {
            ((VectorDrawableCompat) drawable).setTint(color);
        } else if (drawable instanceof VectorDrawable) {
            drawable.setTint(color);
        }
    }

    public void showSettingsFragment() {
        // Reuses the calibration fragment found by tag and shows it as the map overlay.
        CalibrationFragment frag = (CalibrationFragment) getSupportFragmentManager()
                .findFragmentByTag(CalibrationFragment.class.getName());
        showSettingsOverlay(frag == null ? new CalibrationFragment() : frag);
    }

    void expandDrawerLayout() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.guideline).getLayoutParams();
        ConstraintLayout.LayoutParams viewLp = (ConstraintLayout.LayoutParams) findViewById(R.id.drawer_panel).getLayoutParams();
        // Unlike setDrawerExpanded(true), the guideline is left unchanged in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewLp.rightToLeft = -1;
            viewLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            viewLp.bottomToTop = -1;
            viewLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = 0;
        }
        findViewById(R.id.guideline).setLayoutParams(params);
        findViewById(R.id.drawer_panel).setLayoutParams(viewLp);
        // The handle is shown and the saved size reapplied, giving the drawer an explicit size.
        dragHandle.setVisibility(View.VISIBLE);
        restoreDrawerPosition();
    }

    /**
     * Shows {@code fragment} in the drawer panel.
     * Uses FragmentManager back-stack so pressing Back pops it again.
     */
    void showDetailFragment(Fragment fragment) {
        // Does nothing if already visible; popping first leaves one entry on the stack, and the
        // same animations serve entering and popping.
        if (!fragment.isVisible()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.sheet_enter_up, R.anim.sheet_exit_down,
                            R.anim.sheet_enter_up, R.anim.sheet_exit_down)
                    .replace(R.id.drawer_panel, fragment, fragment.getClass().getName())
                    .addToBackStack(fragment.getClass().getName())
                    .commit();
        }
    }

    /**
     * Shows {@code fragment} in the map container while the map fragment is hidden,
     * adding it to the back stack.
     */
    void showSettingsOverlay(Fragment fragment) {
        // Same as showDetailFragment, but the map fragment is hidden, which makes
        // updateControlsVisibility hide the controls; popping shows the map again.
        if (!fragment.isVisible()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The map fragment is found by its tag from onCreate.
            SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag(SupportMapFragment.class.getName());
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.sheet_enter_up, R.anim.sheet_exit_down,
                            R.anim.sheet_enter_up, R.anim.sheet_exit_down)
                    // hide (not remove) the map fragment so exit reveals the map immediately
                    .hide(mapFragment)
                    .add(R.id.guideline, fragment, fragment.getClass().getName())
                    .addToBackStack(fragment.getClass().getName())
                    .commit();
        }
    }
}
