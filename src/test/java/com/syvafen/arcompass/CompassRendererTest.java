package com.syvafen.arcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL compass overlay, driven by a GL10 that records its calls: the surface loads the three
 * raw textures and (on the loader thread) the meshes, and each frame draws them in order. A draw
 * is named by its mesh, with "@n" for the 2D texture bound while texturing is on, "@oes" for the
 * camera texture, and "~" while the texture matrix is not the identity.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassRendererTest {
    private static final String[] MESHES = {"cameraQuad", "rollDial", "pitchBar", "pitchDial", "horizonLine",
            "outerRing", "northRing", "targetMarker"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingGL gl = new RecordingGL();
    private ActivityController<ActivityMain> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.close();
        MapActivity.viewMode = 0;
        LandmarkDatabase.getInstance().closeDatabase(app);
    }

    /** Starts the app and creates the GL surface; returns once the loader thread has marked the renderer ready. */
    private CompassRenderer start() throws InterruptedException {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        CompassRenderer renderer = controller.get().renderer;
        renderer.onSurfaceCreated(gl.gl, null);
        renderer.onSurfaceChanged(gl.gl, 480, 800);
        for (int i = 0; i < 100 && !(boolean) ReflectionHelpers.getField(renderer, "ready"); i++) Thread.sleep(50);
        return renderer;
    }

    /** Hands a compass update to the activity (which passes it to the renderer) and draws one frame. */
    private List<String> frame() {
        ActivityMain activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.nextUpdateTime = 0; // past the update throttle (wall clock)
        activity.onOrientationChanged(activity.compassTracker);
        Map<Object, String> names = new IdentityHashMap<>();
        for (String m : MESHES)
            names.put(ReflectionHelpers.getField(ReflectionHelpers.getField(activity.renderer, m), "vertexBuffer"), m);
        gl.calls.clear();
        activity.renderer.onDrawFrame(gl.gl);
        List<String> draws = new ArrayList<>();
        boolean tex2d = false, oes = false, moved = false;
        Object texture = null, mesh = null, mode = GL10.GL_MODELVIEW;
        for (Object[] c : gl.calls) {
            if (c[0].equals("glMatrixMode")) mode = c[1];
            else if (mode.equals(GL10.GL_TEXTURE) && ((String) c[0]).matches("gl(LoadIdentity|LoadMatrixf|Rotatef|Translatef|Scalef)"))
                moved = !c[0].equals("glLoadIdentity");
            else if (c[0].equals("glEnable") || c[0].equals("glDisable")) {
                boolean on = c[0].equals("glEnable");
                if ((int) c[1] == GL10.GL_TEXTURE_2D) tex2d = on;
                if ((int) c[1] == 36197) oes = on; // GL_TEXTURE_EXTERNAL_OES
            } else if (c[0].equals("glBindTexture") && (int) c[1] == GL10.GL_TEXTURE_2D) texture = c[2];
            else if (c[0].equals("glVertexPointer")) mesh = names.get(c[4]);
            else if (c[0].equals("glDrawElements")) draws.add(mesh + (oes ? "@oes" : tex2d ? "@" + texture : "") + (moved ? "~" : ""));
        }
        return draws;
    }

    @Test
    public void loadsTexturesAndMeshesThenDrawsCameraDialsAndRings() throws Exception {
        CameraPreviewTest.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        start();
        // three raw textures and the camera's: 1 compass ring, 2 roll scale, 3 pitch scale (repeating)
        assertEquals(4, gl.named("glGenTextures").size());
        List<Object> wraps = new ArrayList<>();
        for (Object[] c : gl.named("glTexParameterf")) if ((int) c[2] == GL10.GL_TEXTURE_WRAP_S) wraps.add(c[3]);
        assertEquals(Arrays.<Object>asList((float) GL10.GL_CLAMP_TO_EDGE, (float) GL10.GL_CLAMP_TO_EDGE,
                (float) GL10.GL_REPEAT, (float) GL10.GL_CLAMP_TO_EDGE), wraps);

        assertEquals(Arrays.asList("cameraQuad@oes~", "rollDial@2~", "pitchBar@3~", "pitchDial", "pitchDial",
                "outerRing@1", "northRing"), frame());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableRoll", false).putBoolean("enablePitch", false).commit();
        assertEquals(Arrays.asList("cameraQuad@oes~", "outerRing@1", "northRing"), frame());
    }

    @Test
    public void whatAFrameDrawsFollowsPreferencesModeAndSelection() throws Exception {
        // no back camera: the compass runs without a background
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        assertEquals(Arrays.asList("rollDial@2~", "pitchBar@3~", "pitchDial", "pitchDial", "outerRing@1", "northRing"), frame());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enablePitch", false).commit();
        assertEquals(Arrays.asList("rollDial@2~", "pitchDial", "outerRing@1", "northRing"), frame());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableRoll", false).putBoolean("enablePitch", true).commit();
        assertEquals(Arrays.asList("pitchBar@3~", "pitchDial@3", "outerRing@1", "northRing"), frame());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enablePitch", false).commit();
        assertEquals(Arrays.asList("outerRing@1", "northRing"), frame());

        // dimmed (any view mode but the plain one): the horizon is drawn
        MapActivity.viewMode = 2;
        assertEquals(Arrays.asList("horizonLine", "outerRing@1", "northRing"), frame());
        MapActivity.viewMode = 0;

        // a selected landmark shows the marker only once the own location is known as well
        Location there = new Location("gps");
        there.setLatitude(48.2);
        there.setLongitude(16.4);
        LandmarkDatabase.getInstance().saveLandmark(new Landmark("there", there));
        assertEquals(Arrays.asList("outerRing@1", "northRing"), frame());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(16.3);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertEquals(Arrays.asList("outerRing@1", "northRing", "targetMarker"), frame());
    }

    /** An XmlResourceParser over plain XML text, as the resources hand a mesh to MeshModel. */
    private static XmlResourceParser parser(String xml) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));
        return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, m, a) -> {
                    if (m.getName().equals("close")) return null;
                    if (!m.getName().matches("getAttribute(Int|Float|Boolean)Value") || a.length != 3)
                        return XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, a);
                    String v = p.getAttributeValue(null, (String) a[1]);
                    return v == null ? a[2] : m.getName().contains("Int") ? Integer.valueOf(v)
                            : m.getName().contains("Float") ? (Object) Float.valueOf(v) : Boolean.valueOf(v);
                });
    }

    @Test
    public void meshWithAnotherTextureCoordinateCountLoadsWithoutThem() throws Exception {
        MeshModel mesh = new MeshModel(parser("<mesh><sharedgeometry vertexcount=\"1\">"
                + "<vertexbuffer positions=\"true\" texture_coords=\"2\"><vertex><position x=\"1\" y=\"2\" z=\"3\"/>"
                + "<texcoord u=\"0.5\" v=\"0.5\"/></vertex></vertexbuffer></sharedgeometry>"
                + "<faces count=\"1\"><face v1=\"0\" v2=\"0\" v3=\"0\"/></faces></mesh>"), 2f);
        mesh.draw(gl.gl, false);
        assertTrue(gl.named("glTexCoordPointer").isEmpty());
        assertEquals(4f, ((FloatBuffer) gl.named("glVertexPointer").get(0)[4]).get(1), 0);
    }
}
