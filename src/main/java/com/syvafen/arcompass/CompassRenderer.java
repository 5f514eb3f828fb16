/*
 * Renders the compass view in layers: a camera preview as background, roll and pitch scales over
 * it, a crosshair horizon, and the 3D compass rings with a marker toward the selected landmark.
 * onSurfaceCreated builds the textures and the camera SurfaceTexture, posts the camera start to
 * the UI thread and loads the meshes on a new thread, which sets ready when done. Until ready is
 * set, onDrawFrame draws nothing. updateFromSensors copies angles, the rotation matrix and
 * locations from MapActivity, and onFrameAvailable flags new camera frames. Both share state with
 * onDrawFrame, so all three are synchronized.
 */
package com.syvafen.arcompass;

import app.screens.AppUtil;
import app.screens.Vector3;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.Surface;
import android.preference.PreferenceManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CompassRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener{
    private final SurfaceViewOpenGL view;
    private final SharedPreferences preferences;

    /**
     * viewWidth and viewHeight come from onSurfaceChanged and screenHeight from setScreenHeight.
     * onDrawFrame rebuilds surfaceWidth and surfaceHeight from them each frame, and orientation
     * decides which of the two screenHeight fills.
     */
    private int viewWidth, viewHeight, surfaceWidth, screenHeight = 0, surfaceHeight;
    /**
     * Translation applied after the rotation matrix in drawScene. drawRollAndPitch resets it every
     * frame before drawScene runs: to (0, 0, -0.75) when the roll dial is shown and to zero when
     * it is not.
     */
    private final Vector3 cameraOffset = new Vector3(0, 0, -0.75f);

    /**
     * Angles in degrees copied from the compass manager; rollAngle also includes the manager's
     * screen rotation offset.
     */
    private float rollAngle = 0, pitchAngle = 0;
    private float bearing = 0;

    private int mapTexture, rollTexture, pitchTexture;

    private MeshModel northRing, outerRing, targetMarker, rollDial, pitchDial, pitchBar, horizonLine;

    /**
     * Non-zero while MapActivity.viewMode is non-zero. The rings are then blended at 0.4 alpha and
     * the horizon crosshair is drawn.
     */
    private int dimmed = 0;
    private Location targetLocation, currentLocation;

    /**
     * Null when constructing CameraPreview threw; every camera path checks for null and then skips
     * the preview.
     */
    private final CameraPreview cameraHelper;
    private int cameraTexture;
    private SurfaceTexture surfaceTexture;
    /**
     * Set by onFrameAvailable and cleared on the GL thread after updateTexImage, so the texture is
     * updated only when a new frame has arrived.
     */
    private boolean frameAvailable = false;
    private int rotation;
    /**
     * Filled from the SurfaceTexture each frame and loaded as the texture matrix for the camera
     * quad.
     */
    float[] transformMatrix = new float[16];

    /**
     * Rotation matrix written by the compass manager in updateFromSensors and multiplied into each
     * ring's transform.
     */
    private final float[] modelMatrix = new float[16];
    /**
     * Set by markReady only after every mesh exists. It is read under the same lock in
     * onDrawFrame, so the GL thread also sees the meshes assigned before it.
     */
    private boolean ready;

    private MeshModel cameraQuad;

    CompassRenderer(SurfaceViewOpenGL view) {
        this.view = view;
        preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        CameraPreview initPreview = null;

        // Any failure to create the camera helper leaves the preview off instead of failing the
        // renderer.
        try {
            initPreview = new CameraPreview(view.getContext());
        } catch(Exception ignored){}

        cameraHelper = initPreview;
    }

    /// Draws the textured outer ring, the north ring and the marker pointing to the selected landmark
    private void drawScene(GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if(dimmed != 0){
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        else
            gl.glDisable(GL10.GL_BLEND);

        gl.glEnable(GL10.GL_COLOR_MATERIAL);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mapTexture);
        gl.glLoadIdentity();
        // The display rotations 90, 180 and 270 turn the scene by 90, 180 and -90 degrees about
        // the view axis; ROTATION_0 adds no turn. glLoadIdentity clears this, so the same prefix
        // is rebuilt before each mesh.
        if(rotation == Surface.ROTATION_90)
            gl.glRotatef(90, 0, 0, 1);
        if(rotation == Surface.ROTATION_180)
            gl.glRotatef(180, 0, 0, 1);
        if(rotation == Surface.ROTATION_270)
            gl.glRotatef(-90, 0, 0, 1);
        gl.glScalef(0.8f, 0.8f, 0.8f);
        // Rotate to current orientation
        gl.glMultMatrixf(modelMatrix, 0);
        gl.glTranslatef(cameraOffset.x, cameraOffset.y, cameraOffset.z);
        // Matches the blending chosen above: 0.4 alpha only when dimmed, fully opaque otherwise.
        float opacity = (dimmed != 0) ? 0.4f:1f;
        gl.glColor4f(1f, 1f, 1f, opacity);
        outerRing.draw(gl, false);

        // Draw North Ring
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glLoadIdentity();
        if(rotation == Surface.ROTATION_90)
            gl.glRotatef(90, 0, 0, 1);
        if(rotation == Surface.ROTATION_180)
            gl.glRotatef(180, 0, 0, 1);
        if(rotation == Surface.ROTATION_270)
            gl.glRotatef(-90, 0, 0, 1);
        gl.glScalef(0.8f, 0.8f, 0.8f);
        gl.glMultMatrixf(modelMatrix, 0);
        gl.glTranslatef(cameraOffset.x, cameraOffset.y, cameraOffset.z);
        // Turns the north ring by the negative azimuth about the ring axis; for example, an
        // azimuth of 30 turns it by -30 degrees.
        gl.glRotatef(-bearing, 0, 0, 1);
        gl.glColor4f(0.647059f, 0.294118f, 0.278431f, opacity);
        northRing.draw(gl, false);

        // The marker needs a selected landmark plus both locations. Any exception in this block
        // skips only the marker, because the rings are already drawn.
        if (LandmarkDatabase.getInstance().getSelected() != null) {
            // Draw target marker
            try {
                if (currentLocation != null && targetLocation != null) {
                    gl.glLoadIdentity();
                    if (rotation == Surface.ROTATION_90)
                        gl.glRotatef(90, 0, 0, 1);
                    if (rotation == Surface.ROTATION_180)
                        gl.glRotatef(180, 0, 0, 1);
                    if (rotation == Surface.ROTATION_270)
                        gl.glRotatef(-90, 0, 0, 1);
                    gl.glScalef(0.8f, 0.8f, 0.8f);
                    gl.glMultMatrixf(modelMatrix, 0);
                    gl.glTranslatef(cameraOffset.x, cameraOffset.y, cameraOffset.z);
                    // bearingTo gives degrees east of true north, so a target due east (90) turns
                    // the marker by -90 degrees, the same sign rule as the north ring.
                    gl.glRotatef(-currentLocation.bearingTo(targetLocation), 0, 0, 1);
                    gl.glColor4f(0.603922f, 1f, 0.521569f, opacity);
                    targetMarker.draw(gl, false);
                }
            } catch (Exception e) {
            }
        }
    }

    private void drawHorizon(GL10 gl){
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        // With a white source this blend gives one minus the destination colour, inverting
        // whatever lies beneath the lines so they stay visible on any camera image.
        gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ZERO);
        gl.glLineWidth(2.0f);
        // The state changes above happen on every frame, but the crosshair itself is drawn only in
        // the dimmed view mode.
        if(dimmed != 0) {
            gl.glColor4f(1, 1, 1, 1);
            horizonLine.draw(gl, false);
        }
    }

    private void drawRollAndPitch(GL10 gl, float aspectRatio){
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if(preferences.getBoolean("enableRoll", true)) {
            // Alpha fades the roll dial as the device tilts: pitch 0 gives 1, pitch 45 gives 0.5
            // and pitch 90 gives 0.
            gl.glColor4f(1, 1, 1, 1f - Math.abs(pitchAngle / 90f));
            gl.glBindTexture(GL10.GL_TEXTURE_2D, rollTexture);
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            // Shifting to the texture centre, rotating and shifting back turns the roll scale
            // about (0.5, 0.5) instead of about its corner.
            gl.glTranslatef(0.5f, 0.5f, 0);
            gl.glRotatef(rollAngle, 0, 0, 1);
            gl.glTranslatef(-0.5f, -0.5f, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            // Modelview is still the identity left by applyViewport, so this scale and shift place
            // the dial below centre, and the z scale of 0 flattens it.
            gl.glScalef(0.9f, 0.9f, 0f);
            gl.glTranslatef(0, -0.1f, 0);
            rollDial.draw(gl, false);
            // Leaves the texture matrix at identity, so the rotation stays on the dial alone.
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
        gl.glColor4f(1, 1, 1, 1);
        if(preferences.getBoolean("enablePitch", true)){
            gl.glLoadIdentity();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, pitchTexture);
            // applyViewport shrinks x by 1/aspectRatio when the surface is wider than tall, so x =
            // aspectRatio is the right edge there and x = 1 otherwise. The bar starts just past
            // that edge before being narrowed and shifted back left.
            if(aspectRatio > 1)
                gl.glTranslatef(aspectRatio * 1.01f, 0, 0);
            else
                gl.glTranslatef(1.01f, 0, 0);
            gl.glScalef(0.2f, 1f, 0);
            gl.glTranslatef(-1f, 0, 0);
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            // The texture matrix maps v to 0.5 * (v - 0.5) + 0.5 - pitch / 360, showing half the
            // scale. At pitch 0, v spans 0.25 to 0.75; at pitch 90 it spans 0 to 0.5. GL_REPEAT on
            // pitchTexture wraps values past the ends.
            gl.glTranslatef(0, 0.5f - (pitchAngle / 360f), 0);
            gl.glScalef(1, 0.5f, 0);
            gl.glTranslatef(0, -0.5f, 0);
            pitchBar.draw(gl, true);
            // Resetting the texture matrix before leaving texture mode keeps the scroll off later
            // draws.
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
        gl.glDisable(GL10.GL_BLEND);
        // The roll flag also decides the rings' offset for drawScene, which runs later in the same
        // frame.
        if(preferences.getBoolean("enableRoll", true)) {
            cameraOffset.set(0, 0, -0.75f);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glLoadIdentity();
            gl.glTranslatef(0, 0.6f, 0);
            pitchDial.draw(gl, false);
        } else {
            cameraOffset.set(0, 0, 0);
        }
        if(preferences.getBoolean("enablePitch", true)){
            gl.glLoadIdentity();
            // Uses the same right-edge rule as the bar, just inside the edge, with the dial turned
            // by -90 degrees.
            if(aspectRatio > 1)
                gl.glTranslatef(aspectRatio * 0.99f, 0, 0);
            else
                gl.glTranslatef(0.99f, 0, 0);
            gl.glRotatef(-90, 0, 0, 1);
            pitchDial.draw(gl, false);
        }
    }

    private void loadModels(){
        /*
         * Loads all meshes; runs on a background thread.
         * - targetMarker - points to the target coordinate
         */
        northRing = new MeshModel(view.getContext().getResources().getXml(R.xml.north_ring), 1.8f);
        outerRing = new MeshModel(view.getContext().getResources().getXml(R.xml.outer_ring), 1.8f);
        targetMarker = new MeshModel(view.getContext().getResources().getXml(R.xml.target_marker), 1.8f);
        rollDial = new MeshModel(view.getContext().getResources().getXml(R.xml.roll_dial), 1.0f);
        pitchDial = new MeshModel(view.getContext().getResources().getXml(R.xml.pitch_dial), 1);
        pitchBar = new MeshModel(view.getContext().getResources().getXml(R.xml.pitch_bar), 1);
        // Four points drawn as two GL_LINES segments, indices 0-1 and 2-3, form a horizontal and a
        // vertical line through the origin.
        horizonLine = new MeshModel(new float[] {
                -1f, 0f, 0f, //left
                1f, 0f, 0f, //right
                0f, -1f, 0f, //bottom
                0f, 1f, 0f  //top
        }, null, null, null, new short[] {0, 1, 2, 3});
        horizonLine.primitiveMode = GL10.GL_LINES;
        // A quad from -1 to 1 made of two triangles (0,1,2 and 2,3,0), with texture coordinates
        // covering the whole camera image; onDrawFrame draws it under an identity projection.
        cameraQuad = new MeshModel(new float[] {
               // X, Y, Z
                -1f, 1f, 0f, //topLeft
                -1f, -1f, 0f, //botLeft
                1f, -1f, 0f, //botRight
                1f, 1f, 0f //topRight
        }, null, null, new float[] {
                // u, v
                0.f, 1.0f, //topLeft
                0.f, 0.f, //bottomLeft
                1.f, 0.f, //bottomRight
                1.f, 1.0f //topRight
        }, new short[] {
                0, 1, 2,
                2, 3, 0
        });
        // Called last, so ready becomes true only after every mesh field above is assigned.
        markReady();
    }
    private synchronized void markReady(){
        ready = true;
    }

    private float applyViewport(GL10 gl, int width){
        // GL places the viewport origin at the bottom-left, so starting at viewHeight -
        // surfaceHeight pins the drawing area to the top of the view.
        gl.glViewport(0, viewHeight - surfaceHeight, width, surfaceHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspectRatio = (float)width / surfaceHeight;

        // Shrinks the longer axis so a unit shape stays square. For example, 1080 by 540 gives
        // aspect 2 and halves x, while 540 by 1080 gives 0.5 and halves y. The aspect is returned
        // so callers can find the right edge.
        if(aspectRatio > 1)
            gl.glScalef(1/aspectRatio, 1f, 0f);
        else
            gl.glScalef(1f, aspectRatio, 0);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        return aspectRatio;
    }

    private void applyCameraViewport(GL10 gl, int width){
        gl.glViewport(0, viewHeight - surfaceHeight, width, surfaceHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspectRatio = (float)width /surfaceHeight;

        // Unlike applyViewport, this stretches the shorter axis so drawn shapes reach the longer
        // edge: 1080 by 540 doubles y, and 540 by 1080 doubles x.
        if(aspectRatio > 1)
            gl.glScalef(1, aspectRatio, 0);
        else
            gl.glScalef(1/aspectRatio, 1f, 0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    private void setupProjection(GL10 gl){
        // View frustum (ortho) - Determine how much of the 3D space is visible.
        gl.glViewport(0, viewHeight - surfaceHeight, surfaceWidth, surfaceHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspectRatio = (float) surfaceWidth /surfaceHeight;
        // Both branches make the shorter visible axis span plus or minus 2.1 when the orientation
        // agrees with the surface shape. Aspect 2 in landscape gives x of plus or minus 4.2 and y
        // of 2.1; aspect 0.5 in portrait gives x of 2.1 and y of 4.2.
        if(view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float orthoScale = 2.1f * Math.max(aspectRatio, 1);
            gl.glOrthof(-orthoScale, orthoScale, -orthoScale * (1/aspectRatio), orthoScale * (1/aspectRatio), 10f, 600f);
        } else {
            float orthoScale = 2.1f / Math.min(aspectRatio, 1f);
            gl.glOrthof(-orthoScale * aspectRatio, orthoScale * aspectRatio, -orthoScale, orthoScale, 10f, 600f);
        }
        // The look-at goes onto the projection matrix, since the mode is still GL_PROJECTION. With
        // the eye at z 30, near 10 and far 600, depths from z 20 down to -570 are visible.
        GLU.gluLookAt(gl, 0, 0, 30f, 0f, 0f, 0f, 0f, 1f, 0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void releaseCamera(){
        if(cameraHelper != null)
            cameraHelper.closeCamera();
    }

    public void startCameraPreview(){
        // Needs the SurfaceTexture from onSurfaceCreated; before it exists the call does nothing,
        // so onSurfaceCreated posts this call once the texture is made.
        if(cameraHelper != null && preferences.getBoolean("enableCamera", true) && surfaceTexture != null)
            cameraHelper.openCamera(surfaceTexture);
    }

    synchronized void updateFromSensors(MapActivity mapActivity){
        // Runs under the renderer's lock, so a frame never mixes angles, matrix and locations from
        // two different updates.
        CompassManager manager = mapActivity.compassTracker;
        rollAngle = manager.roll + manager.screenRotation;
        pitchAngle = manager.pitch;
        bearing = manager.azimuth;
        manager.setRotationVector(modelMatrix);
        currentLocation = mapActivity.locationTracker.getLastLocation();
        Landmark targetLandmark = LandmarkDatabase.getInstance().getSelected();
        // With no selected landmark, targetLocation becomes null, which drawScene treats as no
        // marker.
        targetLocation = targetLandmark != null ? targetLandmark.location : null;
        dimmed = MapActivity.viewMode;
    }

    synchronized void setScreenHeight(int recalculatedHeight){
        screenHeight = recalculatedHeight;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if(!ready)
            return; // Nothing to draw yet

        // Rotation is re-read each frame, so the rings and the camera quad follow display turns
        // even without a surface change.
        this.rotation = AppUtil.getDisplayRotation();
        // check if it's landscape mode
        if(view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // In landscape the view height is the drawing height and screenHeight supplies the
            // width; in portrait screenHeight supplies the height and the view width is used.
            surfaceHeight = viewHeight;
            surfaceWidth = screenHeight;
        } else {
            surfaceHeight = screenHeight;
            surfaceWidth = viewWidth;
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // updateTexImage must run on the GL thread that owns the texture, so the camera callback
        // only sets the flag and the frame is latched here.
        if(frameAvailable){
            surfaceTexture.updateTexImage();
            frameAvailable = false;
        }
        // Draw the camera preview first so it's clear behind everything else.
        if(cameraHelper != null && preferences.getBoolean("enableCamera", true)) {
            gl.glViewport(0, viewHeight - surfaceHeight, surfaceWidth, surfaceHeight);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glColor4f(1f, 1f, 1f, 1f);
            gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            int degrees = 0;
            switch(rotation){
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            float cameraAspectRatio = (float) cameraHelper.getPreviewSize().getWidth() / (float) cameraHelper.getPreviewSize().getHeight();
            float screenAspectRatio = (float) surfaceWidth / surfaceHeight;
            // A sensor at a right angle to the display swaps the preview's width and height. For
            // example, a 1920 by 1080 preview (1.78) with rotation 0 and sensor 90 gives -90 %
            // 180, which is non-zero, so the aspect becomes 0.5625.
            if ((degrees - cameraHelper.getSensorOrientation()) % 180 != 0)
                cameraAspectRatio = 1f / cameraAspectRatio;
            // Scales the quad past the edges along one axis so the preview keeps its proportions
            // and is cropped rather than stretched: camera 0.5625 on a 0.5 screen scales x by
            // 1.125.
            if(cameraAspectRatio > screenAspectRatio)
                gl.glScalef(cameraAspectRatio / screenAspectRatio, 1f, 0);
            else
                gl.glScalef(1, screenAspectRatio / cameraAspectRatio, 0);
            // This comes after the scale in call order, so the quad's vertices are rotated first
            // and then scaled in screen terms.
            gl.glRotatef(degrees, 0, 0,1);
            gl.glMatrixMode(GL10.GL_TEXTURE);
            surfaceTexture.getTransformMatrix(transformMatrix);
            gl.glLoadMatrixf(transformMatrix, 0);
            cameraQuad.draw(gl, false);
            // The preview's transform stays on the quad alone.
            gl.glLoadIdentity();
            gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        // Overlays and the crosshair go first with depth test off, and the rings go last with
        // their own projection. Each pass resets the matrices it uses, so no pass inherits
        // another's transform.
        float aspectRatio = applyViewport(gl, surfaceWidth);
        drawRollAndPitch(gl, aspectRatio);
        applyCameraViewport(gl, surfaceWidth);
        drawHorizon(gl);
        setupProjection(gl);
        drawScene(gl);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // This may be called from another thread. Only a flag is set here, and the frame is
        // consumed on the next draw.
        frameAvailable = true;
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only the view size is stored here; the drawing sizes are derived from it in onDrawFrame.
        this.rotation = AppUtil.getDisplayRotation();
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0, 0, 0, 0);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
        float[] lightAmbient = new float[]{0, 0, 0, 0};
        float[] lightDiffuse = new float[]{0.8f, 0.8f, 0.8f, 0.8f};
        float[] lightSpecular = new float[]{1.5f, 1.5f, 1.5f, 1.5f};
        // A w of 1 makes light 0 a positional light at z 5 rather than a direction.
        float[] lightPosition = new float[]{0, 0, 5, 1};
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
        mapTexture = AppUtil.loadTexture(view.getContext(), gl, R.raw.compass_ring, GL10.GL_CLAMP_TO_EDGE);
        rollTexture = AppUtil.loadTexture(view.getContext(), gl, R.raw.roll_scale, GL10.GL_CLAMP_TO_EDGE);
        // The pitch scale repeats so its scrolling texture coordinates wrap; the other two
        // textures clamp at the edges.
        pitchTexture = AppUtil.loadTexture(view.getContext(), gl, R.raw.pitch_scale, GL10.GL_REPEAT);
        int[] cameraTextures = new int[1];
        gl.glGenTextures(cameraTextures.length, cameraTextures, 0);
        cameraTexture = cameraTextures[0];
        gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        // External OES textures need clamp-to-edge wrapping. The camera writes into this texture
        // through the SurfaceTexture created below.
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(cameraTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        frameAvailable = false;
        // The camera opens on the UI thread, and only after the SurfaceTexture exists.
        view.post(this::startCameraPreview);
        // Meshes are parsed from XML on a separate thread so surface creation returns quickly;
        // onDrawFrame skips frames until loadModels calls markReady.
        new Thread() {
            @Override
            public void run(){
                loadModels();
            }
        }.start();
    }
}
