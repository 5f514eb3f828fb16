package app.compat;

/**
 * Deprecated alias of {@link sensor.SensorService}.
 */
@Deprecated
public class LegacyAliasOne extends sensor.SensorService { }
