/*
 * Shows a frameless, draggable window with the last known position, the compass orientation and
 * the magnetic field strength. Between onResume and onPause the fragment is registered with the
 * activity's compass tracker. Each onOrientationChanged call, at most one per 100 ms, reads the
 * last location from the activity's location tracker and rebuilds the text of two views and the
 * field bar. Touch drags move the window, and the end of a drag stores its x and y in default
 * shared preferences under a key for each display rotation. applyWindowPosition reads those keys
 * back.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

/**
 *  This is a window that displays various information and has no buttons or anything
 */

public class CompassInfoFragment extends AppCompatDialogFragment implements LocationTracker.TrackerListener, CompassManager.CompassListener {

    /**
     * Taken from the activity in onResume; onOrientationChanged only reads its last location and
     * never registers with it.
     */
    LocationTracker locationSource;

    TextView    positionView;
    TextView    orientationView;
    TextView    fieldStrengthView;
    ProgressBar fieldBar;

    /**
     * Default shared preferences, assigned in onCreateView and read in onResume and for the
     * distance units on every orientation update.
     */
    SharedPreferences prefs;
    /**
     * Read from preferences in onResume and passed to AppUtil.formatAngle for latitude and
     * longitude.
     */
    int coordinateFormat;
    /**
     * Built once in onCreate. Each label that follows a value starts with a line break so it sits
     * under that value, and every label ends with one so its value goes on the next line.
     */
    String latLabel;
    String lonLabel;
    String altLabel;
    String accuracyLabel;
    String speedLabel;
    String headingLabel;
    String rollLabel;
    String pitchLabel;

    /**
     * Last raw screen position of the finger in pixels; screen coordinates are used because the
     * view moves together with the window while it is dragged.
     */
    int  touchX, touchY;
    /**
     * log10 of the field sensor's maximum range, so 3 stands for 1000 µT; the field bar is scaled
     * against this value.
     */
    float maxLogRange = 3; //used when there is no magnetic field sensor
    int[] positionOffset = {0, 0};

    /**
     * Indexes into sizeSpans, one per label. A single span object can mark only one range of a
     * Spannable, and setting it again moves it, so each label needs its own.
     */
    private static final int SIZE_LAT_LABEL = 0;
    private static final int SIZE_LON_LABEL = 1;
    private static final int SIZE_ALT_LABEL = 2;
    private static final int SIZE_ACCURACY_LABEL = 3;
    private static final int SIZE_SPEED_LABEL = 4;
    private static final int SIZE_HEADING_LABEL = 5;
    private static final int SIZE_PITCH_LABEL = 6;
    private static final int SIZE_ROLL_LABEL = 7;



    /**
     * Nothing to do here, because the location is pulled from locationSource on each orientation
     * update.
     */
    @Override
    public void onLocationUpdated(LocationTracker tracker) {
    }

    @Override
    public void onSatellitesChanged(LocationTracker tracker) {
    }

    @Override
    public void onCalibrated() {
    }

    @Override
    public void onCalibrationProgress(int percent) { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_compass_info, container, false);

        prefs  = PreferenceManager.getDefaultSharedPreferences( getContext());

        positionView = rootView.findViewById( R.id.position);
        orientationView = rootView.findViewById( R.id.orientation);
        fieldStrengthView = rootView.findViewById( R.id.field_strength);
        fieldBar = rootView.findViewById( R.id.field_bar);
        SensorManager mSensorManager = (SensorManager) getActivity().getSystemService( Context.SENSOR_SERVICE);
        Sensor magSensorOrNull = mSensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD);
        // Example: a sensor maximum range of 2000 µT gives log10(2000) ≈ 3.3.
        if (magSensorOrNull != null) { maxLogRange = (float) Math.log10( magSensorOrNull.getMaximumRange()); }
        rootView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Each move applies only the change since the previous event and then records the
                // new point, so the window follows the finger step by step.
                switch ( event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dragWindow( (int) event.getRawX() - touchX, (int) event.getRawY() - touchY);
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        break;
                    // Only the end of the gesture is stored, so a whole drag costs one preferences
                    // write.
                    case MotionEvent.ACTION_UP:
                        savePosition();
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what keeps ACTION_MOVE and
                // ACTION_UP coming to this listener.
                return true;
            }


        });

        // This can return early at this point. The call in onResume applies the stored position
        // again.
        applyWindowPosition();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityMain activity = (ActivityMain ) getActivity();
        // Pairs with addListener in onResume.
        activity.compassTracker.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        coordinateFormat = AppUtil.readCoordinateFormat(prefs);
        MapActivity activity = (ActivityMain ) getActivity();
        locationSource  = activity.locationTracker;
        // Registering here and removing in onPause limits compass callbacks to the resumed state.
        // locationSource is set first because onOrientationChanged reads it.
        activity.compassTracker.addListener(this);
        applyWindowPosition();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME,R.style.AppTheme_InfoWindow);
        // Starting at the current time lets the first orientation update through at once.
        lastUpdateMillis = System.currentTimeMillis();

        //create default Span objects
        for ( int i = 0; i < sizeSpans.length; i++) {
            sizeSpans[i] = new RelativeSizeSpan(0.8f);
        }
        latLabel = getString(R.string.label_latitude) + "\n";
        lonLabel = "\n" + getString(R.string.label_longitude) + "\n";
        altLabel = "\n" + getString(R.string.label_altitude) + "\n";
        accuracyLabel = "\n" + getString(R.string.label_accuracy) + "\n";
        speedLabel =  getString(R.string.label_speed) + "\n";
        headingLabel = "\n" + getString(R.string.label_heading) + "\n";
        pitchLabel =  "\n" + getString(R.string.label_pitch) + "\n";
        rollLabel =  "\n" + getString(R.string.label_roll) + "\n";


    }

    /**
     * One span per label, reused on every update instead of allocating new spans.
     */
    private final RelativeSizeSpan[] sizeSpans = new RelativeSizeSpan[8];
    /**
     * Shared by both text views and cleared before each of them is built.
     */
    private final SpannableStringBuilder textBuilder = new SpannableStringBuilder();



    /**
     * Reapplies the stored position for the current rotation. It does nothing without a dialog,
     * window, view or display, which is why onResume and onConfigurationChanged call it again. If
     * nothing is stored, the window keeps its current x and y.
     */
    public void applyWindowPosition() {

        //sanity check - don't proceed unless we have a window
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        if ( getView() == null ) return;
        Display display = window.getWindowManager().getDefaultDisplay();
        if ( display == null ) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext());
        int screenRotation = display.getRotation();
        // With left-top gravity, x and y count from the top-left corner of the screen, matching
        // the drag deltas and the stored values.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Example: at rotation 1 the keys are infoPositionX1 and infoPositionY1, so each screen
        // rotation keeps its own position.
        attributes.x = prefs.getInt( "infoPositionX" + screenRotation , attributes.x);
        attributes.y = prefs.getInt( "infoPositionY" + screenRotation , attributes.y);
        window.setAttributes(attributes);
    }

    /**
     * Moves the window by pixel deltas from the touch handler. Gravity is set again so the deltas
     * add to top-left based coordinates.
     */
    void dragWindow( int xDelta, int yDelta){
        //sanity check - don't proceed unless we have a window
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x += xDelta;
        attributes.y += yDelta;
        window.setAttributes(attributes);
    }

    /**
     * Stores the window's current top-left offset under the keys for the current rotation, the
     * same keys applyWindowPosition reads.
     */
    public void savePosition() {
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        if ( getView() == null ) return;
        Display display =
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenRotation = display.getRotation();
        // commit writes before returning, so a later applyWindowPosition sees the new values.
        PreferenceManager.getDefaultSharedPreferences( getContext())
                .edit()
                .putInt("infoPositionX" + screenRotation, attributes.x)
                .putInt("infoPositionY" + screenRotation, attributes.y)
                .commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the key suffix, so the position stored for the new rotation is
        // applied.
        applyWindowPosition();
    }

    /**
     * Holds the earliest time the next update may run, not the time of the last one.
     */
    private long lastUpdateMillis;
    @Override
    public void onOrientationChanged(CompassManager o)
    {

        //only update at 10fps
        if ( System.currentTimeMillis() < lastUpdateMillis ) return;
        // Example: an update at t=5000 ms blocks every call until t=5100 ms.
        lastUpdateMillis = System.currentTimeMillis() + 100;

        Location lastLocation = locationSource.getLastLocation();

        String latString = lastLocation != null ? AppUtil.formatAngle( lastLocation.getLatitude(), coordinateFormat) : "---";
        String lonString = lastLocation != null ? AppUtil.formatAngle( lastLocation.getLongitude(), coordinateFormat) : "---";
        // A zero altitude, speed or accuracy is shown as "---", as is every location value while
        // there is no location yet.
        String altString = lastLocation != null && ( lastLocation.getAltitude() != 0)
                ? AppUtil.formatAltitude( lastLocation.getAltitude(), AppUtil.readDistanceUnits(prefs)) :"---";

        String speedString = lastLocation != null && ( lastLocation.getSpeed() != 0)
                ? AppUtil.formatSpeed( lastLocation.getSpeed(), AppUtil.readDistanceUnits(prefs)) :"---";
        String accuracyString = lastLocation == null ? "---" :
                ( lastLocation.getAccuracy() == 0) ? "---" :
                        AppUtil.formatAccuracy( lastLocation.getAccuracy(), AppUtil.readDistanceUnits(prefs));
        String compassString =  String.format( Locale.getDefault(),"%.1f",  o.azimuth ) + "°";
        // Slope percent is the tangent of the angle times 100: 10° gives about 17.6% and 45° gives
        // 100%. From 100% on the decimal is dropped, so 45° shows as "100%".
        double pitchPercent = Math.tan( o.pitch / 180 * Math.PI) * 100;
        String pitchString =  String.format( Locale.getDefault(),"%.1f",  o.pitch ) + "° (";
        pitchString += String.format( Locale.getDefault(), Math.abs(pitchPercent) < 100 ? "%.1f" :"%.0f", pitchPercent) + "%)";


        // Roll is negated and corrected by the screen rotation, then folded once into -180..180.
        // Example: roll 100 with screenRotation 90 gives -190, shown as 170°.
        float roll = -o.roll - o.screenRotation;
        if ( roll < -180) roll += 360;
        if ( roll > 180) roll -= 360;
        double rollPercent = Math.tan( roll / 180 * Math.PI) * 100;
        String rollString =  String.format( Locale.getDefault(),"%.1f",  roll ) + "° (";
        rollString += String.format( Locale.getDefault(), Math.abs(rollPercent) < 100 ? "%.1f" :"%.0f", rollPercent) + "%)";



        //labels are shown smaller than the values
        textBuilder.clear();

        textBuilder.append( latLabel);
        // The span covers just the label appended before it, from the length minus the label
        // length to the end. EXCLUSIVE_EXCLUSIVE keeps the value appended next at full size.
        textBuilder.setSpan( sizeSpans[SIZE_LAT_LABEL], textBuilder.length() - latLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( latString);
        textBuilder.append( lonLabel);
        textBuilder.setSpan( sizeSpans[SIZE_LON_LABEL], textBuilder.length() - lonLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( lonString );
        textBuilder.append( altLabel);
        textBuilder.setSpan( sizeSpans[SIZE_ALT_LABEL], textBuilder.length() - altLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( altString);
        textBuilder.append( accuracyLabel);
        textBuilder.setSpan( sizeSpans[SIZE_ACCURACY_LABEL], textBuilder.length() - accuracyLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( accuracyString);
        positionView.setText( textBuilder);

        // The builder is emptied and reused for the orientation view.
        textBuilder.clear();
        textBuilder.append( speedLabel);
        textBuilder.setSpan( sizeSpans[SIZE_SPEED_LABEL], textBuilder.length() - speedLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( speedString);
        textBuilder.append( headingLabel);
        textBuilder.setSpan( sizeSpans[SIZE_HEADING_LABEL], textBuilder.length() - headingLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textBuilder.append( compassString);
        textBuilder.append( pitchLabel);
        textBuilder.setSpan( sizeSpans[SIZE_PITCH_LABEL], textBuilder.length() - pitchLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( pitchString);
        textBuilder.append( rollLabel);
        textBuilder.setSpan( sizeSpans[SIZE_ROLL_LABEL], textBuilder.length() - rollLabel.length(), textBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textBuilder.append( rollString);

        orientationView.setText( textBuilder);

        // Length of the magnetic reading vector, shown in µT.
        float fieldStrength = o.magReading.length();
        fieldStrengthView.setText(String.format(Locale.getDefault(), "%.1f", fieldStrength)+ "µT" );
        float logScaleStrength = (float) Math.log10( fieldStrength);
        // Example: 50 µT gives log10 ≈ 1.7. With maxLogRange 3 and a bar maximum of 100, the
        // progress is 56.
        fieldBar.setProgress( (int) (logScaleStrength / maxLogRange * fieldBar.getMax()));

    }


}
