package app.compat;

/**
 * Deprecated alias of {@link com.syvafen.arcompass.CameraPreview}.
 */
@Deprecated
public class LegacyAliasTwo extends com.syvafen.arcompass.CameraPreview {
    public LegacyAliasTwo(android.content.Context context) throws android.hardware.camera2.CameraAccessException { super(context); }
}
