package app.screens;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvafen.arcompass.Landmark;
import com.syvafen.arcompass.MapActivity;
import com.syvafen.arcompass.R;

/**
 * Static helpers shared by the screens: fragment navigation, preference reading, formatting and
 * parsing of coordinates and distances, GL textures, the compass calibration fit, screen and
 * declination state, and the import of landmarks from links.
 */
public final class AppUtil {

	/** Coordinate formats of the "coordinateFormat" preference. */
	private static final int FORMAT_DEGREES_MINUTES = 1;
	private static final int FORMAT_DEGREES_MINUTES_SECONDS = 2;

	/** Unit systems of the "distanceUnits" preference. */
	private static final int UNITS_IMPERIAL = 1;

	private static final double METRES_PER_FOOT = 0.3048;
	private static final double METRES_PER_MILE = 1609.344;
	private static final double FEET_PER_MILE = 5280;
	private static final double EARTH_RADIUS = 6371000;

	/** lat before lon, used for http(s) queries and the fragment of the app's own links. */
	private static final Pattern LAT_LON_PATTERN = Pattern.compile("(?:^|&)lat=([^&=]*)&(?:.*&)?lon=([^&=]*)");
	/** The scheme-specific part of a geo: link, "lat,lon" optionally followed by "?...". */
	private static final Pattern GEO_PATTERN = Pattern.compile("([^,]*),([^?]*)");
	/** An unsigned number as formatAngle writes it: digits with an optional fraction. */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");

	/** Surface.ROTATION_* of the default display, read by the GL thread. */
	private static volatile int displayRotation = 0;
	/** Magnetic declination in degrees at the last known location. */
	private static volatile float declination = 0;

	private AppUtil() {
	}

	/**
	 * Replaces the content of containerId with fragment. The class name serves as the tag and,
	 * when addToBackStack is set, as the back stack entry name.
	 */
	public static void replaceFragment(int containerId, FragmentManager fm, Fragment fragment, boolean addToBackStack) {
		String name = fragment.getClass().getName();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerId, fragment, name);
		if (addToBackStack) {
			transaction.addToBackStack(name);
		}
		transaction.commit();
	}

	// ── preferences ─────────────────────────────────────────────────────────

	/**
	 * The ListPreference stores the format as a string: "0" decimal degrees, "1" degrees and
	 * decimal minutes, "2" degrees, minutes and seconds. Missing or unparseable values give 0.
	 */
	public static int readCoordinateFormat(SharedPreferences prefs) {
		return readIntString(prefs, "coordinateFormat");
	}

	/** "0" metric, "1" imperial. Missing or unparseable values give 0. */
	public static int readDistanceUnits(SharedPreferences prefs) {
		return readIntString(prefs, "distanceUnits");
	}

	private static int readIntString(SharedPreferences prefs, String key) {
		try {
			return Integer.parseInt(prefs.getString(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ── coordinates ─────────────────────────────────────────────────────────

	/**
	 * Formats a latitude or longitude. Format 0 gives 48.123456°, 1 gives 48°07.407' and 2 gives
	 * 48°07'24.4". Negative values keep a leading minus. Minutes and seconds are rounded as whole
	 * thousandths of a minute or tenths of a second, so they never print as 60.
	 */
	public static String formatAngle(double degrees, int format) {
		String sign = degrees < 0 ? "-" : "";
		double abs = Math.abs(degrees);
		switch (format) {
			case FORMAT_DEGREES_MINUTES: {
				long thousandths = Math.round(abs * 60000);
				long deg = thousandths / 60000;
				double minutes = (thousandths % 60000) / 1000.0;
				return String.format(Locale.US, "%s%d°%06.3f'", sign, deg, minutes);
			}
			case FORMAT_DEGREES_MINUTES_SECONDS: {
				long tenths = Math.round(abs * 36000);
				long deg = tenths / 36000;
				long minutes = (tenths % 36000) / 600;
				double seconds = (tenths % 600) / 10.0;
				return String.format(Locale.US, "%s%d°%02d'%04.1f\"", sign, deg, minutes, seconds);
			}
			default:
				return String.format(Locale.US, "%s%.6f°", sign, abs);
		}
	}

	/** formatAngle with the format chosen in the default shared preferences. */
	public static String formatCoordinate(double degrees, Context context) {
		return formatAngle(degrees, readCoordinateFormat(PreferenceManager.getDefaultSharedPreferences(context)));
	}

	/**
	 * Reads a coordinate in any format formatAngle writes, also plain numbers, with or without the
	 * ° ' " signs, separated by spaces. A leading '-' makes the value negative.
	 *
	 * @throws IllegalArgumentException on empty or malformed text, or minutes or seconds outside
	 *         [0, 60)
	 */
	public static double parseCoordinate(String text) {
		if (text == null) {
			throw new IllegalArgumentException("No coordinate");
		}
		String s = text.trim();
		boolean negative = false;
		if (s.startsWith("-")) {
			negative = true;
			s = s.substring(1).trim();
		}
		String[] parts = s.split("[°'\"\\s]+");
		if (parts.length > 3) {
			throw new IllegalArgumentException("Bad coordinate: " + text);
		}
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (!NUMBER_PATTERN.matcher(parts[i]).matches()) {
				throw new NumberFormatException("Bad coordinate: " + text);
			}
			values[i] = Double.parseDouble(parts[i]);
			if (i > 0 && values[i] >= 60) {
				throw new IllegalArgumentException("Minutes or seconds out of range: " + text);
			}
		}
		double result = values[0];
		if (values.length > 1) {
			result += values[1] / 60;
		}
		if (values.length > 2) {
			result += values[2] / 3600;
		}
		return negative ? -result : result;
	}

	// ── distances ───────────────────────────────────────────────────────────

	/** Metric "850 m" below 1000 m, else "1.25 km"; imperial "2789 ft" below a mile, else "1.25 mi". */
	public static String formatDistance(float metres, int units) {
		if (units == UNITS_IMPERIAL) {
			double feet = metres / METRES_PER_FOOT;
			if (feet < FEET_PER_MILE) {
				return String.format(Locale.US, "%.0f ft", feet);
			}
			return String.format(Locale.US, "%.2f mi", metres / METRES_PER_MILE);
		}
		if (metres < 1000) {
			return String.format(Locale.US, "%.0f m", metres);
		}
		return String.format(Locale.US, "%.2f km", metres / 1000.0);
	}

	/** "123 m" or "404 ft". */
	public static String formatAltitude(double metres, int units) {
		if (units == UNITS_IMPERIAL) {
			return String.format(Locale.US, "%.0f ft", metres / METRES_PER_FOOT);
		}
		return String.format(Locale.US, "%.0f m", metres);
	}

	/** "12.3 km/h" or "7.6 mph". */
	public static String formatSpeed(float metresPerSecond, int units) {
		if (units == UNITS_IMPERIAL) {
			return String.format(Locale.US, "%.1f mph", metresPerSecond * 3600 / METRES_PER_MILE);
		}
		return String.format(Locale.US, "%.1f km/h", metresPerSecond * 3.6);
	}

	/** "±5 m" or "±16 ft". */
	public static String formatAccuracy(float metres, int units) {
		if (units == UNITS_IMPERIAL) {
			return String.format(Locale.US, "±%.0f ft", metres / METRES_PER_FOOT);
		}
		return String.format(Locale.US, "±%.0f m", metres);
	}

	// ── locations ───────────────────────────────────────────────────────────

	/**
	 * A new Location with the provider of from, moved by the given metres on a spherical earth.
	 * Only latitude and longitude are set.
	 */
	public static Location offsetLocation(Location from, double metresNorth, double metresEast) {
		Location to = new Location(from.getProvider());
		double lat = from.getLatitude();
		to.setLatitude(lat + Math.toDegrees(metresNorth / EARTH_RADIUS));
		to.setLongitude(from.getLongitude()
				+ Math.toDegrees(metresEast / (EARTH_RADIUS * Math.cos(Math.toRadians(lat)))));
		return to;
	}

	/**
	 * Ground distance in metres from here to pin. The pitch arguments (radians, at the start of
	 * route mode and now) are not needed for it.
	 */
	public static float distanceToPin(Location pin, Location here, float pitchAtStart, float pitchNow) {
		return here.distanceTo(pin);
	}

	/** For example "Place 2026-12-16 14:03:05". */
	public static String defaultPlaceName() {
		return "Place " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	// ── GL ──────────────────────────────────────────────────────────────────

	/**
	 * Loads a raw resource image into a new GL_TEXTURE_2D with linear filtering and the given wrap
	 * mode, and returns the texture id.
	 */
	public static int loadTexture(Context context, GL10 gl, int rawResId, int wrapMode) {
		Bitmap bitmap = null;
		try (InputStream in = context.getResources().openRawResource(rawResId)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException ignored) {
			// only close can throw here; the bitmap is already decoded
		}
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapMode);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapMode);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return textures[0];
	}

	// ── calibration fit ─────────────────────────────────────────────────────

	/**
	 * Least-squares fit of the axis-aligned ellipsoid a x² + b y² + c z² + d x + e y + f z = 1 to
	 * samples (each float[3]). On success center receives (-d/2a, -e/2b, -f/2c) and sizes the
	 * semi-axes sqrt(g/a), sqrt(g/b), sqrt(g/c) with g = 1 + d²/4a + e²/4b + f²/4c.
	 *
	 * @return false, leaving center and sizes untouched, when the normal equations are singular or
	 *         the result is not a real ellipsoid
	 */
	public static boolean fitEllipsoid(float[][] samples, float[] center, float[] sizes) {
		double[][] m = new double[6][7]; // normal equations, right-hand side in column 6
		double[] row = new double[6];
		for (float[] p : samples) {
			double x = p[0], y = p[1], z = p[2];
			row[0] = x * x;
			row[1] = y * y;
			row[2] = z * z;
			row[3] = x;
			row[4] = y;
			row[5] = z;
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					m[i][j] += row[i] * row[j];
				}
				m[i][6] += row[i];
			}
		}
		double scale = 0;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				scale = Math.max(scale, Math.abs(m[i][j]));
			}
		}
		// Gaussian elimination with partial pivoting
		for (int col = 0; col < 6; col++) {
			int pivot = col;
			for (int r = col + 1; r < 6; r++) {
				if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) {
					pivot = r;
				}
			}
			if (!(Math.abs(m[pivot][col]) > scale * 1e-12)) {
				return false; // singular (also catches NaN)
			}
			double[] tmp = m[col];
			m[col] = m[pivot];
			m[pivot] = tmp;
			for (int r = col + 1; r < 6; r++) {
				double factor = m[r][col] / m[col][col];
				for (int k = col; k < 7; k++) {
					m[r][k] -= factor * m[col][k];
				}
			}
		}
		double[] s = new double[6];
		for (int i = 5; i >= 0; i--) {
			double sum = m[i][6];
			for (int k = i + 1; k < 6; k++) {
				sum -= m[i][k] * s[k];
			}
			s[i] = sum / m[i][i];
		}
		double a = s[0], b = s[1], c = s[2], d = s[3], e = s[4], f = s[5];
		// The equation may come out with all signs turned (origin outside the ellipsoid): a, b,
		// c and g then share one sign, and the same formulas hold.
		if (!(a * b > 0 && a * c > 0)) {
			return false;
		}
		double g = 1 + d * d / (4 * a) + e * e / (4 * b) + f * f / (4 * c);
		if (!(g / a > 0)) {
			return false;
		}
		double[] result = {
				-d / (2 * a), -e / (2 * b), -f / (2 * c),
				Math.sqrt(g / a), Math.sqrt(g / b), Math.sqrt(g / c)};
		for (double v : result) {
			if (Double.isNaN(v) || Double.isInfinite(v)) {
				return false;
			}
		}
		for (int i = 0; i < 3; i++) {
			center[i] = (float) result[i];
			sizes[i] = (float) result[i + 3];
		}
		return true;
	}

	// ── screen, declination and calibration state ───────────────────────────

	/**
	 * Stores the rotation of the default display and passes it to the compass of a MapActivity.
	 */
	public static void applyScreenSettings(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		displayRotation = rotation;
		if (activity instanceof MapActivity) {
			((MapActivity) activity).compassTracker.setScreenRotation(rotation);
		}
	}

	/** The Surface.ROTATION_* value stored by applyScreenSettings, 0 before any call. */
	public static int getDisplayRotation() {
		return displayRotation;
	}

	/**
	 * Works out the magnetic declination at the last known location of a MapActivity. Without a
	 * fix the stored value stays as it is.
	 */
	public static void applyUserSettings(Activity activity) {
		if (activity instanceof MapActivity) {
			Location location = ((MapActivity) activity).locationTracker.getLastLocation();
			if (location != null) {
				GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
						(float) location.getLongitude(), (float) location.getAltitude(),
						System.currentTimeMillis());
				declination = field.getDeclination();
			}
		}
	}

	/** Declination in degrees stored by applyUserSettings, 0 before any fix. */
	public static float getDeclination() {
		return declination;
	}

	/** Locks the current orientation and keeps the screen on while the user turns the device. */
	public static void prepareForCalibration(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** Undoes prepareForCalibration and, for a MapActivity, saves the fitted calibration. */
	public static void restoreAfterCalibration(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (activity instanceof MapActivity) {
			((MapActivity) activity).compassTracker.saveCalibration();
		}
	}

	// ── links ───────────────────────────────────────────────────────────────

	/**
	 * Reads one landmark from an http(s) link with lat/lon query parameters, a google.navigation
	 * link with ll=lat,lon, a geo:lat,lon link or the app's own share link. Returns an empty list
	 * when the link has none of these forms or its coordinates do not parse.
	 */
	public static ArrayList<Landmark> parseLandmarks(Context context, Uri data) {
		ArrayList<Landmark> landmarks = new ArrayList<>();
		String scheme = data.getScheme();
		String lat = null;
		String lon = null;
		try {
			if (data.toString().startsWith(context.getString(R.string.geo_url_schema))) {
				String fragment = data.getFragment();
				Matcher matcher = LAT_LON_PATTERN.matcher(fragment == null ? "" : fragment);
				if (matcher.find()) {
					lat = matcher.group(1);
					lon = matcher.group(2);
				}
			} else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				String query = data.getQuery();
				Matcher matcher = LAT_LON_PATTERN.matcher(query == null ? "" : query);
				if (matcher.find()) {
					lat = matcher.group(1);
					lon = matcher.group(2);
				}
			} else if ("google.navigation".equalsIgnoreCase(scheme)) {
				String ll = null;
				if (data.isHierarchical()) {
					ll = data.getQueryParameter("ll");
				} else {
					String part = data.getSchemeSpecificPart();
					int question = part == null ? -1 : part.indexOf('?');
					if (question >= 0) {
						for (String parameter : part.substring(question + 1).split("&")) {
							if (parameter.startsWith("ll=")) {
								ll = parameter.substring(3);
								break;
							}
						}
					}
				}
				if (ll != null) {
					String[] parts = ll.split(",");
					if (parts.length == 2) {
						lat = parts[0];
						lon = parts[1];
					}
				}
			} else if ("geo".equalsIgnoreCase(scheme)) {
				String part = data.getSchemeSpecificPart();
				Matcher matcher = GEO_PATTERN.matcher(part == null ? "" : part);
				if (matcher.lookingAt()) {
					lat = matcher.group(1);
					lon = matcher.group(2);
				}
			}
			if (lat != null && lon != null) {
				Location location = new Location("gps");
				location.setLatitude(parseCoordinate(lat));
				location.setLongitude(parseCoordinate(lon));
				landmarks.add(new Landmark("Import " + defaultPlaceName(), location));
			}
		} catch (IllegalArgumentException ignored) {
			// the numbers did not parse; no landmark
		}
		return landmarks;
	}
}
