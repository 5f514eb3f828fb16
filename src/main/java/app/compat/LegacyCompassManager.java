/*
 * Subclasses CompassManager without adding behaviour, passing the context to its constructor
 * unchanged.
 */
package app.compat;

/**
 * Deprecated alias of {@link com.syvafen.arcompass.CompassManager}.
 */
@Deprecated
public class LegacyCompassManager extends com.syvafen.arcompass.CompassManager {
    public LegacyCompassManager(android.content.Context context) { super(context); }
}
