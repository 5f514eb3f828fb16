/*
 * Subclasses CameraPreview without adding behaviour; its constructor forwards the context and may
 * throw CameraAccessException.
 */
package app.compat;

/**
 * Deprecated alias of {@link com.syvafen.arcompass.CameraPreview}.
 */
@Deprecated
public class LegacyCameraPreview extends com.syvafen.arcompass.CameraPreview {
    public LegacyCameraPreview(android.content.Context context) throws android.hardware.camera2.CameraAccessException { super(context); }
}
