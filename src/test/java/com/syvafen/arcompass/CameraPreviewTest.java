package com.syvafen.arcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The back camera behind the compass: opened once the GL surface exists, with the preview size the
 * cameraResolution preference asks for and a repeating preview request; closed when the activity
 * pauses and opened again when it resumes.
 *
 * Robolectric's CameraDeviceImpl shadow posts the session callback to the given handler and throws
 * on a null one, where the framework uses the calling thread's looper; MainLooperDevice below does
 * what the framework does, so the path reaches setRepeatingRequest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraPreviewTest.MainLooperDevice.class, CameraPreviewTest.RecordingSession.class})
public class CameraPreviewTest {
    static final List<CaptureRequest> repeating = new ArrayList<>();
    static int closed;

    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class MainLooperDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        @Override
        protected void close() {
            closed++;
            super.close();
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
            repeating.add(request);
            return 1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Registers a camera facing the given way, with four preview sizes, the smallest under 1/8 of the widest. */
    static void addCamera(String id, int facing) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(176, 144)).build());
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, cc);
    }

    @Before
    public void setUp() {
        repeating.clear();
        closed = 0;
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
    }

    @After
    public void tearDown() {
        LandmarkDatabase.getInstance().closeDatabase(app);
    }

    /** Starts the app and lets the GL thread create its surface, which opens the camera; returns the camera's preview. */
    private CameraPreview startWithSurface(ActivityController<ActivityMain> controller) {
        CompassRenderer renderer = controller.setup().get().renderer;
        renderer.onSurfaceCreated(new RecordingGL().gl, null);
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(renderer, "cameraHelper");
    }

    @Test
    public void opensBackCameraWithPreviewAndClosesItWhilePaused() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class)) {
            CameraPreview preview = startWithSurface(controller);
            assertEquals(new Size(1920, 1080), preview.getPreviewSize());
            assertEquals(1, repeating.size());
            assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) repeating.get(0).get(CaptureRequest.CONTROL_AF_MODE));
            assertEquals(0, closed);

            controller.pause();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, closed);

            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("reopened on resume", 2, repeating.size());
        }
    }

    @Test
    public void resolutionPreferenceAndPermission() {
        // middle: the size nearest to halfway between the widest and the smallest counted one
        // (176 px is under 1/8 of 1920 px, so 640x480 is the smallest); smallest: 640x480
        String[][] cases = {{"1", "1280x720"}, {"2", "640x480"}};
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cameraResolution", c[0]).commit();
            try (ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class)) {
                assertEquals(c[0], c[1], startWithSurface(controller).getPreviewSize().toString());
            }
        }

        // without CAMERA nothing opens
        repeating.clear();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        try (ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class)) {
            assertEquals(new Size(0, 0), startWithSurface(controller).getPreviewSize());
            assertTrue(repeating.isEmpty());
        }

        // without a back camera there is no preview at all
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class)) {
            assertNull(startWithSurface(controller));
            assertTrue(repeating.isEmpty());
        }
    }
}
