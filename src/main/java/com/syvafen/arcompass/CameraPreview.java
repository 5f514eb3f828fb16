/*
 * Streams the first back-facing camera into a caller-supplied SurfaceTexture through camera2.
 * Control runs through asynchronous callbacks: openCamera, then onOpened (picks the buffer size
 * from the "cameraResolution" preference), then createSession, then onConfigured, then
 * startPreview and applyZoom. The state field guards this chain: DISABLED to ENABLING on
 * openCamera, ENABLED once the repeating request runs. Any failure or close goes back to DISABLED
 * through closeCamera, so openCamera can be called again.
 */
package com.syvafen.arcompass;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Collections;

public class CameraPreview {
    /**
     * ENABLING marks an open still in flight, so a second openCamera call is ignored until the
     * first ends.
     */
    private enum PreviewState {DISABLED, ENABLING, ENABLED}

    private final String cameraId;
    @SuppressWarnings("FieldCanBeLocal")
    private final String tag = "CameraPreview" + this;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private final int sensorOrientation;
    /**
     * Sizes the camera can deliver to a SurfaceTexture target, read once and scanned each time the
     * camera opens.
     */
    private final Size[] outputSizes;
    private final CameraManager cameraManager;
    private final SharedPreferences preferences;
    private final Context context;
    private final Rect activeArraySize;
    private final Range<Float> zoomRange;
    /**
     * Reused by applyZoom on every call instead of allocating a new Rect.
     */
    private final Rect cropRegion = new Rect();
    private float zoomRatio = 1;
    private PreviewState state = PreviewState.DISABLED;
    /**
     * Stays 0x0 until a camera has opened and a size was chosen.
     */
    private Size previewSize = new Size(0, 0);

    /**
     * Keeps the characteristics of the camera that ended the loop, so cc describes the chosen back
     * camera. If cameras exist but none faces back, cc is non-null while id is null, and the null
     * check on id throws.
     */
    protected CameraPreview(Context context) throws CameraAccessException {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String id = null;
        CameraCharacteristics cc = null;
        for (String item : cameraManager.getCameraIdList()) {
            cc = cameraManager.getCameraCharacteristics(item);
            if (cc.get(CameraCharacteristics.LENS_FACING).equals(CameraCharacteristics.LENS_FACING_BACK)) {
                id = item;
                break;
            }
        }
        if (id == null || cc == null)
            throw new RuntimeException("No suitable camera found");
        cameraId = id;
        outputSizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
        sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            zoomRange = cc.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        } else {
            // Before API 30 there is no zoom-ratio key, so the range runs from 1 up to the maximum
            // digital zoom.
            zoomRange = new Range<>(1f, cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        }
        activeArraySize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * Needs requestBuilder to exist, so it is only called from startPreview. Example for a
     * 4000x3000 active array at zoomRatio 2: the centre is (2000,1500), the deltas are (1000,750),
     * and the crop is (1000,750)-(3000,2250), half the width and height. At ratio 1 the crop spans
     * the whole array.
     */
    private void applyZoom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
        } else {
            // Without an active array size, the request keeps its default crop.
            if (activeArraySize == null)
                return;
            // Older devices: emulate zoom with a centered crop of the sensor's active area
            int centerX = activeArraySize.width() / 2;
            int centerY = activeArraySize.height() / 2;
            int deltaX = (int) (activeArraySize.width() * 0.5f / zoomRatio);
            int deltaY = (int) (activeArraySize.height() * 0.5f / zoomRatio);

            cropRegion.set(
                    centerX - deltaX,
                    centerY - deltaY,
                    centerX + deltaX,
                    centerY + deltaY
            );

            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }
    }

    /**
     * Builds the preview request with continuous-picture autofocus and the current zoom, then
     * starts it repeating with no capture listener. Only after that does the state become ENABLED.
     */
    private void startPreview(
            final CameraDevice cameraDevice,
            final Surface surface,
            CameraCaptureSession cameraCaptureSession
    ) throws CameraAccessException {
        captureSession = cameraCaptureSession;
        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        requestBuilder.addTarget(surface);
        applyZoom();
        captureSession.setRepeatingRequest(requestBuilder .build(), null, null);
        state = PreviewState.ENABLED;
    }

    /**
     * Session setup finishes asynchronously. If configuration fails, or startPreview throws, the
     * device is closed and the state returns to DISABLED.
     */
    private void createSession(final CameraDevice cameraDevice, final Surface surface) throws CameraAccessException {
        cameraDevice.createCaptureSession(
                Collections.singletonList(surface),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                        closeCamera();
                    }

                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                        try {
                            startPreview(cameraDevice, surface, cameraCaptureSession);
                        } catch (Exception e) {
                            closeCamera();
                        }
                    }
                },
                null
        );
    }

    /**
     * Can be called repeatedly. Closing the device later fires onClosed, which calls this again;
     * that second call finds the field null and only resets the state.
     */
    public void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        state = PreviewState.DISABLED;
    }

    /**
     * Returns silently without camera permission, or when an open is pending or already running.
     * ENABLING is set before the asynchronous open so repeated calls are ignored.
     */
    public void openCamera(final SurfaceTexture surfaceTexture) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) return;
        if (state != PreviewState.DISABLED) return;
        state = PreviewState.ENABLING;
        try {
            cameraManager.openCamera(
                    cameraId,
                    new CameraDevice.StateCallback() {
                        @Override
                        public void onClosed(@NonNull CameraDevice cameraDevice) {
                            closeCamera();
                        }

                        @Override
                        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                            // The device is closed through the callback parameter because the
                            // field is only assigned in onOpened.
                            cameraDevice.close();
                            closeCamera();
                        }

                        @Override
                        public void onError(@NonNull CameraDevice cameraDevice, int i) {
                            cameraDevice.close();
                            closeCamera();
                        }

                        @Override
                        public void onOpened(@NonNull CameraDevice cameraDevice) {
                            // Closed while it was still opening: the device is let go at once.
                            if (state != PreviewState.ENABLING) {
                                cameraDevice.close();
                                return;
                            }
                            try {
                                // Stored first so that a later closeCamera, including the one in
                                // the catch below, releases this device.
                                CameraPreview.this.cameraDevice = cameraDevice;

                                // Smallest resolution is the narrowest one wider than 1/8 of the widest
                                Size maxResolution = null, minResolution = null;
                                // The 1/8 threshold uses the widest size seen so far in the scan.
                                // Example for widths 4000, 1920, 640, 320 in that order: max is
                                // 4000 and the threshold is 500, so 1920 and then 640 become min,
                                // and 320 is skipped.
                                for (Size s : outputSizes) {
                                    if (maxResolution == null ||
                                            s.getWidth() > maxResolution.getWidth())
                                        maxResolution = s;
                                    if ((minResolution == null ||
                                            s.getWidth() < minResolution.getWidth()) &&
                                            s.getWidth() > maxResolution.getWidth() >> 3)
                                        minResolution = s;
                                }

                                // Continuing the example, midWidth is (4000+640)/2 = 2320, and
                                // 1920 (400 away) beats 4000 (1680 away). The strict < keeps the
                                // earlier size on a tie, starting from the widest.
                                int midWidth = (maxResolution.getWidth() + minResolution.getWidth()) >> 1;
                                Size midResolution = maxResolution;
                                for (Size s : outputSizes) {
                                    if (Math.abs(s.getWidth() - midWidth) <
                                            Math.abs(midResolution.getWidth() - midWidth))
                                        midResolution = s;
                                }

                                // "0", also the default, picks the widest, "1" the middle and "2"
                                // the narrowest. Any other value leaves previewSize as it was.
                                // Only widths are compared; the height comes with the chosen Size.
                                switch (preferences.getString("cameraResolution", "0")) {
                                    case "0":
                                        previewSize = maxResolution;
                                        break;
                                    case "2":
                                        previewSize = minResolution;
                                        break;
                                    case "1":
                                        previewSize = midResolution;
                                        break;
                                }

                                // The buffer size is set before the Surface is created so frames
                                // arrive at the chosen resolution.
                                surfaceTexture.setDefaultBufferSize(
                                        previewSize.getWidth(),
                                        previewSize.getHeight()
                                );
                                createSession(cameraDevice, new Surface(surfaceTexture));
                            } catch (Exception e) {
                                cameraDevice.close();
                                closeCamera();
                            }
                        }
                    },
                    null
            );
        } catch (Exception e) {
            closeCamera();
        }
    }

    /**
     * Returns 0x0 before the first successful open and keeps the last chosen size after the camera
     * closes.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * The clockwise rotation in degrees reported by SENSOR_ORIENTATION for the chosen camera.
     */
    public int getSensorOrientation() {
        return sensorOrientation;
    }
}
