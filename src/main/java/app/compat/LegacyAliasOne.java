package app.compat;

/**
 * Deprecated alias of {@link com.syvafen.arcompass.CompassManager}.
 */
@Deprecated
public class LegacyAliasOne extends com.syvafen.arcompass.CompassManager {
    public LegacyAliasOne(android.content.Context context) { super(context); }
}
