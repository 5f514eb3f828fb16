package app.compat;

/**
 * Deprecated alias of {@link camera.CameraHelper}.
 */
@Deprecated
public class LegacyAliasTwo extends camera.CameraHelper { }
