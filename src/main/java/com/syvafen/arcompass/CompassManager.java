/*
 * Fuses accelerometer, gyroscope and magnetometer events into a device orientation, then derives
 * heading, true azimuth, pitch and roll and pushes them to registered listeners after each update.
 * start registers for the three sensors at a rate taken from shared preferences. onSensorChanged
 * stores offset-corrected readings and, when more than a millisecond has passed since the previous
 * event of any sensor, calls updateOrientation with the readings stored so far. updateOrientation
 * integrates the gyro into fusedQuat, pulls it toward the gravity/magnetic frame, then applies the
 * deviation table and the declination set from location updates. Accelerometer and magnetometer
 * offsets and the deviation table persist in shared preferences; magnetometer calibration collects
 * samples in onSensorChanged and fits an ellipsoid to set the offsets.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;
import app.screens.HeadingTable;
import app.screens.Quaternion;
import app.screens.Vector3;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Surface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registered for preference changes in the constructor, so filter, gyro and warning-threshold
 * changes apply while running; as a LocationTracker listener it keeps declination current.
 */
public class CompassManager implements LocationTracker.TrackerListener, SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener {
    Context context;
    /**
     * addListener keeps each listener at most once; notifications go in list order.
     */
    private ArrayList<CompassListener> listeners = new ArrayList<>();
    /**
     * Rotation in degrees (0, 90, 180, 270) as last set by setScreenRotation.
     */
    int screenRotation;
    /**
     * Null until a location arrives; while null, no field-strength warning is raised.
     */
    private GeomagneticField geomagneticField;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor magnetometer;

    // Orientation detection
    // accelUnit is the normalized gravity reading; magUnit and eastAxis are derived from it and the
    // magnetometer reading via cross products. Together they form the rotation of the sensor frame.
    Vector3   accelUnit           = new Vector3();
    /**
     * Unit axis perpendicular to both the field and gravity, from magReading × accelUnit.
     */
    Vector3   magUnit             = new Vector3();
    /**
     * accelUnit × magUnit, which is the unit direction of the horizontal part of the field.
     */
    Vector3   eastAxis            = new Vector3();
    Quaternion frameRotation      = new Quaternion(1, 0, 0, 0);
    Quaternion frameQuat          = new Quaternion(1, 0, 0, 0); // slerp target for this step
    Quaternion fusedQuat          = new Quaternion(1, 0, 0, 0); // gyro-integrated orientation, filtered toward frameQuat
    Quaternion headingQuat        = new Quaternion(1, 0, 0, 0); // fusedQuat with deviation correction
    Quaternion pitchQuat          = new Quaternion(1, 0, 0, 0); // headingQuat with declination correction
    Quaternion rollQuat           = new Quaternion(1, 0, 0, 0); // pitchQuat rotated 90° about Y, used for roll
    /**
     * Per-step rotation by angle |gyro|·deltaT about the gyro axis.
     */
    Quaternion gyroDelta          = new Quaternion(1, 0, 0, 0);
    private long lastSensorTime;
    /**
     * Degrees in [0, 360); rawHeading is before the deviation correction, magHeading after it.
     */
    private float magHeading, rawHeading;
    public float azimuth;

    /**
     * Degrees; declination comes from GeomagneticField or setDeclination, and deviation is looked
     * up from deviationTable on every update.
     */
    float declination = 0f, deviation = 0f;
    /**
     * Maps raw heading to a deviation correction; stored as JSON under the DeviationTable
     * preference.
     */
    HeadingTable deviationTable = new HeadingTable();

    Quaternion alignQuat    = new Quaternion(1.0f, 0, 0, 0); // declination correction
    Quaternion headingCorrQuat  = new Quaternion(1.0f, 0, 0, 0); // deviation correction

    // Reference axes — constant screen-frame directions; rotated by fusedQuat to get world vectors
    final Vector3 defaultAxis  = new Vector3(0, 1, 0); // +Y = screen top
    Vector3       screenAxis   = new Vector3(0, 1, 0); // set by setScreenRotation(); used as yAxis for heading
    final Vector3 downAxis     = new Vector3(0, 0, -1); // -Z axis

    // Intermediates for yaw/pitch/roll
    Quaternion axisQuat = new Quaternion(1, 0, 0, 0);
    /**
     * Degrees; pitch comes from asin, so it stays within [-90, 90].
     */
    float pitch, roll;

    private boolean running = false;


    // Sensors
    private Vector3 accelReading = new Vector3(0,0,0);
    /**
     * Latest gyro angular velocity, used without any offset.
     */
    private Vector3 gyroReading  = new Vector3(0,0,0);
    /**
     * Raw values minus magOffset; the field warning compares its length with the expected
     * strength.
     */
    public Vector3 magReading = new Vector3(0,0,0);

    // Sensor filters
    private float filterRatio = 1.0f;
    /**
     * filterRatio is the slerp time constant in seconds, 0.55 when the preference is absent.
     */
    private boolean gyroEnabled = true;

    // Configuration
    SharedPreferences prefs;

    // Calibration
    private int calibrationMode = 0;   // 0 = off, 1 = X/Y accel offsets while lying flat, 2 = Z accel offset while tilted
    /**
     * Only while set does onSensorChanged record magnetometer samples.
     */
    private boolean collecting = false;
    private float[] accelOffset = new float[]{0, 0, 0};
    private float[] magOffset = new float[]{0, 0, 0};
    /**
     * Percentage by which measured field strength may differ from the expected value; zero or
     * below turns the warning off.
     */
    private int fieldWarnThreshold = 20;
    boolean fieldWarning = false;
    /**
     * 900 raw magnetometer readings; sampleIndex starts at -900, so the first 900 events are
     * skipped before recording begins.
     */
    float[][] magSamples;
    int sampleIndex;
    /**
     * Last progress value sent, so listeners hear only changes.
     */
    int progressPercent;

    public interface CompassListener {
        // Invoked after each orientation update
        public void onOrientationChanged( CompassManager sensors );
        /**
         * Receives values from 1 up to 100 during magnetometer collection.
         */
        public void onCalibrationProgress( int percent );
        /**
         * Called once the last sample is in and the fit has run, whether or not the fit changed
         * the offsets.
         */
        public void onCalibrated();
    }

    public CompassManager( Context context) {
        this.context = context;
        pitchQuat.setIdentity();
        alignQuat.setIdentity();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Offsets and the deviation table are read before any sensor event can use them.
        loadCalibration();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }


    public void addListener( CompassListener l ) {
        // Removing first means a repeated add leaves one entry, moved to the end.
        listeners.remove(l) ;
        listeners.add(l);
    }

    /**
     * Ignores trackers without a location; otherwise builds the field model at the current
     * position and time, which updates declination and enables field-strength warnings.
     */
    @Override
    public void onLocationUpdated( LocationTracker tracker ) {
        Location location = tracker.getLastLocation();
        if( location == null )	return;
        geomagneticField = new GeomagneticField( (float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis() );
        setDeclination(geomagneticField.getDeclination());
    }

    public void setDeclination(float decl ) {
        declination = decl;
        // Negative angle in radians about Z: a 12° declination gives about -0.209 rad.
        alignQuat.setAxisAngle( -decl * (float) Math.PI / 180.0f, 0, 0, 1 );
    }

    @Override
    public void onSatellitesChanged(LocationTracker tracker) {}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Selects the screen axis used for the heading.
     * @param rotation one of Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270
     */
    public void setScreenRotation(int rotation ) {
        // Any other value leaves the previous axis and rotation in place.
        switch(rotation) {
            case Surface.ROTATION_0:
                screenRotation = 0;
                screenAxis = new Vector3(0,1,0);
                break;
            case Surface.ROTATION_90:
                screenRotation = 90;
                screenAxis = new Vector3(1,0,0);
                break;
            case Surface.ROTATION_180:
                screenRotation = 180;
                screenAxis = new Vector3(0,-1,0);
                break;
            case Surface.ROTATION_270:
                screenRotation = 270;
                screenAxis = new Vector3(-1,0,0);
                break;
        }
    }
    /**
     * Registers for accelerometer, magnetometer and gyroscope events.
     */
    public boolean start() {
        // A second start while running does nothing and reports success.
        if( running ) return true;
        running = true;
        try {
            // Convert updates per second to a period in ms, subtract 10 ms and convert to microseconds.
            int rate = ((int) ( 1000.0f / prefs.getFloat("compassUpdateRate", 30.0f )) - 10) * 1000;
            filterRatio = prefs.getFloat("compassFilterRatio",0.55f);
            gyroEnabled = prefs.getBoolean("enableGyro",true);
            try {
                fieldWarnThreshold = Integer.parseInt(prefs.getString("fieldStrengthWarningThreshold","20"));
            } catch(Exception e) {
                fieldWarnThreshold =  20;
            }
            // At the default 30 per second, 1000/30 truncates to 33, minus 10 gives 23000 µs,
            // passed as is; 100 per second gives 0 and selects SENSOR_DELAY_FASTEST; 4 per second
            // gives 240000 and selects SENSOR_DELAY_NORMAL.
            if(rate >= 200000 ) rate = SensorManager.SENSOR_DELAY_NORMAL;
            else if( rate < 10000 ) rate = SensorManager.SENSOR_DELAY_FASTEST;
            sensorManager.registerListener(this, accelerometer, rate);
            sensorManager.registerListener(this, magnetometer,  rate);
            sensorManager.registerListener(this, gyroscope, rate);
        } catch( Exception e ) {
            // running is already true here, so stop unregisters whatever was registered before the
            // failure.
            stop();
            return false;
        }
        return true;
    }

    /**
     * Shares the lock with onSensorChanged, so it never interleaves with an orientation update
     * started from there.
     */
    public synchronized void setRotationVector( float[] rawRotationVector ) {
        pitchQuat.toMatrix(rawRotationVector);
    }
    /**
     * Stops all sensors.
     */
    public boolean stop() {
        if( !running ) return true;
        running = false;
        sensorManager.unregisterListener(this);
        return true;
    }
    
    public void loadCalibration() {
		try {
            // Any failure reading or parsing the stored table is ignored, and the offsets are
            // still loaded.
            deviationTable.load(new JSONArray(prefs.getString("DeviationTable", "")));
		} catch(Exception e) { }
        accelOffset[0] = prefs.getFloat("AccOfsX",0);
        accelOffset[1] = prefs.getFloat("AccOfsY",0);
        accelOffset[2] = prefs.getFloat("AccOfsZ",0);
        magOffset[0] = prefs.getFloat("MagOfsX",0);
        magOffset[1] = prefs.getFloat("MagOfsY",0);
        magOffset[2] = prefs.getFloat("MagOfsZ",0);
    }
    public void removeListener( CompassListener l ) {
        listeners.remove(l);
    }
    /**
     * Also rewrites the accelerometer offsets and deviation table, since saveCalibration stores
     * everything.
     */
    public void resetMagOffset() {
        magOffset[0] = 0;
        magOffset[1] = 0;
        magOffset[2] = 0;
        saveCalibration();
    }
    public void saveCalibration() {
        SharedPreferences.Editor e = prefs.edit();
        try {
            // A JSON failure only skips the table; the six offsets are still written, and commit
            // writes synchronously.
            e.putString("DeviationTable", deviationTable.toJson().toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        e.putFloat("AccOfsX", accelOffset[0]);
        e.putFloat("AccOfsY", accelOffset[1]);
        e.putFloat("AccOfsZ", accelOffset[2]);
        e.putFloat("MagOfsX",magOffset[0]);
        e.putFloat("MagOfsY",magOffset[1]);
        e.putFloat("MagOfsZ",magOffset[2]);
        e.commit();

    }
    /**
     * Allocates a fresh buffer each time; progress runs 1–50 over the skipped events and 50–100
     * over the recorded ones.
     */
    public void startCalibration() {
        magSamples = new float[900][3];
        sampleIndex = -magSamples.length;
        collecting = true;
    }
    /**
     * Abandons collection without fitting; offsets stay as they were.
     */
    public void stopCalibration() {
        collecting = false;
    }
    public void finishCalibration() {
        collecting = false;
        // Calc the mag offset vector
        float center[] = new float[3], sizes[] = new float[3];
        // Offsets change only when the fit returns true, and they persist only once
        // saveCalibration runs.
        if( AppUtil.fitEllipsoid( magSamples, center, sizes ) ) {
            magOffset[0] = center[0];
            magOffset[1] = center[1];
            magOffset[2] = center[2];
        }
    }
    @Override
    public synchronized void onSensorChanged(SensorEvent event ) {
        // deltaT counts from the previous event of any of the three sensors; on the first event
        // lastSensorTime is 0, so deltaT is very large and the slerp fraction becomes 1.
        long nanos = (event.timestamp - lastSensorTime);
        float deltaT = nanos / 1E09F;
        lastSensorTime = event.timestamp;
        // The update uses readings from earlier events, since this event's values are stored only
        // afterwards; events closer than 1 ms skip it.
        if( deltaT > .001 ) {
            updateOrientation(deltaT);
        }
        if( event.sensor == accelerometer ) {
            // Mode 1 averages raw X/Y into their offsets only while Z exceeds both by more than
            // 5×; each sample moves an offset 10% of the way, so offset 0 and reading 0.2 give
            // 0.02.
            if (calibrationMode == 1) {
                float x = Math.abs(event.values[0]), y = Math.abs(event.values[1]), z = Math.abs(event.values[2]);
                if( z > 5*x && z > 5*y ) {
                    accelOffset[0] = (float) ( .9 * accelOffset[0] ) + event.values[0] * .1f;
                    accelOffset[1] = (float) ( .9 * accelOffset[1] ) + event.values[1] * .1f;
                }
            } else if( calibrationMode == 2 ) {
                // Mode 2 averages Z only while X or Y exceeds Z in magnitude.
                float x = Math.abs(event.values[0]), y = Math.abs(event.values[1]), z = Math.abs(event.values[2]);
                if( x > z || y > z ) {
                    accelOffset[2] = (float) ( .9 * accelOffset[2] ) + event.values[2] * .1f;
                }
            }
            // Offsets are subtracted in every mode, including while they are being learned.
            accelReading.x = event.values[0] - accelOffset[0];
            accelReading.y = event.values[1] - accelOffset[1];
            accelReading.z = event.values[2] - accelOffset[2];
        } else if( event.sensor == gyroscope ) {
            gyroReading.x = event.values[0];
            gyroReading.y = event.values[1];
            gyroReading.z = event.values[2];
        } else if( event.sensor == magnetometer ) {
            if (collecting) {
                // Raw values are recorded without the offset, so the fit finds the absolute
                // center.
                if (sampleIndex < magSamples.length) {
                    if( sampleIndex >= 0) {
                        magSamples[sampleIndex][0] = event.values[0];
                        magSamples[sampleIndex][1] = event.values[1];
                        magSamples[sampleIndex][2] = event.values[2];
                    }
                    sampleIndex++;
                    // sampleIndex -899 gives 50 - 49 = 1 because integer division truncates toward
                    // zero; 0 gives 50 and 900 gives 100.
                    int p = 50 + sampleIndex * 50 / magSamples.length;
                    if(p != progressPercent ) {
                        progressPercent = p;
                        for (CompassListener l : listeners)
                            l.onCalibrationProgress(progressPercent);
                    }
                } else {
                    // Reached on the event after the 900th recorded sample; finishCalibration
                    // clears collecting, so this runs once.
                    finishCalibration();
                    for (CompassListener l : listeners)
                        l.onCalibrated();
                }
            }
            magReading.x = event.values[0] - magOffset[0];
            magReading.y = event.values[1] - magOffset[1];
            magReading.z = event.values[2] - magOffset[2];
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key ) {
        // compassUpdateRate is not handled here, so a new rate takes effect only when start runs
        // after stop.
        if( key.equals("compassFilterRatio" ) ) {
            filterRatio = prefs.getFloat(key,0.55f);
        } else if( key.equals("enableGyro") ) {
            gyroEnabled = prefs.getBoolean(key,true);
        } else if( key.equals("fieldStrengthWarningThreshold") ) {
            try {
                fieldWarnThreshold = Integer.parseInt(this.prefs.getString("fieldStrengthWarningThreshold","20"));
            } catch(Exception e ) {
                fieldWarnThreshold = 20;
            }
        }
    }

    public void updateOrientation(float deltaT) {
        if( geomagneticField != null && fieldWarnThreshold > 0 ) {
            // Warn when the measured field strength differs from the expected one by more than the threshold percentage
            float expectedMag = geomagneticField.getFieldStrength() / 1000f;
            // GeomagneticField reports nanotesla, so dividing by 1000 gives microtesla, the unit
            // of magnetometer events; expected 50 µT with threshold 20 warns outside 40–60 µT.
            fieldWarning = Math.abs(magReading.length() - expectedMag) > expectedMag * fieldWarnThreshold / 100f;
        } else {
            fieldWarning = false;
        }

        // Rotation of the sensor frame from the gravity and magnetometer readings
        accelUnit.copyFrom( accelReading ).normalize();
        magUnit.copyFrom( magReading ).cross( accelUnit ).normalize();
        // No normalize is needed: the cross product of two perpendicular unit vectors is already
        // unit length.
        eastAxis.copyFrom( accelUnit ).cross( magUnit );
        frameRotation.setFromAxes(magUnit,eastAxis,accelUnit);

        frameQuat.copyFrom(frameRotation);

        // Gyro step: incremental rotation from the gyro angular velocity over deltaT
        if( gyroEnabled ) {
            float gyroMag = gyroReading.length();
            // Skips near-zero rates, which also keeps the division on the next line away from
            // zero.
            if (gyroMag > 1e-5f) {
                gyroAxis.copyFrom(gyroReading).scale(1 / gyroMag);
                gyroDelta.setAxisAngleVector(gyroMag * deltaT, gyroAxis);
                fusedQuat.multiply(gyroDelta);
            }
        }

        // Slerp the fused quaternion toward the frame rotation, converging with time constant filterRatio
        float fraction = Math.min(deltaT / filterRatio,1.0f);
        // deltaT 0.02 s with filterRatio 0.55 gives 0.036, closing about 3.6% of the gap per step;
        // a filterRatio of 0 makes the quotient infinite and the fraction 1, so the frame rotation
        // is used alone.
        fusedQuat.slerp(frameQuat,fraction);

        // Heading from the rotated screen axis and down axis
        yAxisWorld.copyFrom(screenAxis).rotate( fusedQuat );
        zAxisWorld.copyFrom(downAxis).rotate( fusedQuat );
        // When zAxisWorld.z is -1 this reduces to atan2(yAxisWorld.x, yAxisWorld.y), so a world
        // screen axis of (1,0,0) gives 90°; adding 360 before the modulo keeps results in [0,
        // 360).
        rawHeading = ((float) Math.atan2(yAxisWorld.x * -zAxisWorld.z + zAxisWorld.x * yAxisWorld.z, yAxisWorld.y * -zAxisWorld.z + zAxisWorld.y * yAxisWorld.z) / (float) Math.PI * 180f + 360f) % 360f;
        // A NaN heading is reported as 0 so the table lookup and the sums below stay finite.
        if (Float.isNaN(rawHeading)) {
            rawHeading = 0;
        }
        deviation = deviationTable.valueAt(rawHeading);
        // Same sign convention as alignQuat: a positive deviation becomes a negative rotation
        // about Z.
        headingCorrQuat.setAxisAngle( (-deviation / 180f) * (float)Math.PI, 0, 0, 1 );
        // Raw 350 with deviation 15 gives 365 % 360 = 5.
        magHeading = (rawHeading + deviation + 360) % 360;

        // Real (magnetic) heading
        headingQuat.copyFrom(fusedQuat);
        headingQuat.premultiply(headingCorrQuat);
        // True heading
        azimuth = (magHeading + declination + 360) % 360;
        // azimuth: magHeading 5 with declination -10 gives 355. pitchQuat then carries the fused
        // orientation with both deviation and declination applied.
        pitchQuat.copyFrom(headingQuat);
        pitchQuat.premultiply(alignQuat);

        // Roll is the yaw of pitchQuat rotated 90° about Y, minus 90°
        axisQuat.setAxisAngle( (float) (Math.PI / 2f), 0, 1, 0 );
        rollQuat.copyFrom   ( pitchQuat  );
        rollQuat.multiply   ( axisQuat   );

        roll  = rollQuat.getYaw() * 180f / (float) Math.PI - 90f;
        // zAxisWorld is reused, overwriting the value the heading used.
        zAxisWorld.copyFrom(downAxis).rotate( pitchQuat);
        // Rotations about Z leave the z component unchanged, so pitch matches what fusedQuat alone
        // would give; z of 0.5 gives 30°.
        pitch = (float) Math.asin(zAxisWorld.z) * 180f / (float) Math.PI;
        // Rounding can push z just past ±1, where asin returns NaN; the sign of z then picks ±90°.
        if(Float.isNaN(pitch)) {
            pitch = (zAxisWorld.z > 0) ? 90f : -90f;
        }

        // When reached from onSensorChanged, listeners run while its lock is held.
        for( int i = 0; i < listeners.size(); i++ ) {
            listeners.get(i).onOrientationChanged( CompassManager.this );
        }
    }
    // Temporaries for output computation — allocated once, reused every cycle
    final Vector3 zAxisWorld = new Vector3();
    /**
     * Scratch vectors for updateOrientation, reused on every call instead of being allocated.
     */
    final Vector3 yAxisWorld = new Vector3();
    /**
     * Unit rotation axis for the gyro step.
     */
    final Vector3 gyroAxis   = new Vector3();
}
