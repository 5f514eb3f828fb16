/*
 * Checks the AppUtil helpers: parsing and formatting angles, formatting distances in metric and
 * imperial units, offsetting a location by metres, fitting an ellipsoid to 3-D samples and reading
 * landmarks from links. Helpers that depend on preferences read them from the application's
 * default shared preferences.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import app.screens.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void parsesEveryCoordinateFormatAndRefusesBadText() {
		assertEquals(48.1, AppUtil.parseCoordinate("48.1"), 1e-9);
		assertEquals(-11.5, AppUtil.parseCoordinate(" -11.5° "), 1e-9);
		// 7.404 minutes is 7.404 / 60 = 0.1234 degrees.
		assertEquals(48.1234, AppUtil.parseCoordinate("48°07.404'"), 1e-9);
		// Space-separated degrees, minutes and seconds give 48 + 30/60, with the sign applied to
		// the whole value.
		assertEquals(-48.5, AppUtil.parseCoordinate("-48 30 0"), 1e-9);
		for (int format = 0; format < 3; format++) {
			String text = AppUtil.formatAngle(-52.516275, format);
			// Each format round-trips within 2e-5°, which covers format 2's tenth of a second,
			// since 0.05 seconds is about 1.4e-5°.
			assertEquals(text, -52.516275, AppUtil.parseCoordinate(text), 2e-5);
		}
		// The bad inputs are no number at all, 61 minutes, and text left over after the seconds.
		for (String bad : new String[]{"abc", "48°61'", "48°10'20\"30"}) {
			try {
				AppUtil.parseCoordinate(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void formatsCoordinatesInTheChosenFormat() {
		assertEquals("48.123456°", AppUtil.formatAngle(48.123456, 0));
		// 0.12345° × 60 = 7.407 minutes.
		assertEquals("48°07.407'", AppUtil.formatAngle(48.12345, 1));
		// 0.12345° × 3600 = 444.42 s, which is 7 minutes 24.42 seconds, shown to one decimal.
		assertEquals("-48°07'24.4\"", AppUtil.formatAngle(-48.12345, 2));
		// rounding never shows 60 minutes or seconds
		assertEquals("49°00.000'", AppUtil.formatAngle(48.9999999, 1));
		// commit writes synchronously, so formatCoordinate sees the new format at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("coordinateFormat", "1").commit();
		assertEquals("11°30.000'", AppUtil.formatCoordinate(11.5, context));
	}

	@Test
	public void formatsDistancesInEachUnitSystem() {
		assertEquals("850 m", AppUtil.formatDistance(850, 0));
		assertEquals("1.25 km", AppUtil.formatDistance(1250, 0));
		// 850 m × 3.28084 ≈ 2788.7 ft.
		assertEquals("2789 ft", AppUtil.formatDistance(850, 1));
		// 1.25 × 1609.344 m = 2011.68 m.
		assertEquals("1.25 mi", AppUtil.formatDistance(2011.68f, 1));
		assertEquals("123 m", AppUtil.formatAltitude(123, 0));
		// 123 m is about 403.5 ft, rounded up to 404.
		assertEquals("404 ft", AppUtil.formatAltitude(123, 1));
		assertEquals("36.0 km/h", AppUtil.formatSpeed(10, 0));
		// 10 m/s is 36 km/h, or about 22.37 mph.
		assertEquals("22.4 mph", AppUtil.formatSpeed(10, 1));
		assertEquals("±5 m", AppUtil.formatAccuracy(5, 0));
		assertEquals("±16 ft", AppUtil.formatAccuracy(5, 1));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("distanceUnits", "1").commit();
		assertEquals(1, AppUtil.readDistanceUnits(PreferenceManager.getDefaultSharedPreferences(context)));
	}

	@Test
	public void offsetsALocationByMetresNorthAndEast() {
		Location start = new Location("gps");
		start.setLatitude(48);
		start.setLongitude(11);
		// Moving only north must leave the longitude unchanged.
		Location north = AppUtil.offsetLocation(start, 1000, 0);
		assertEquals(1000, start.distanceTo(north), 2);
		assertTrue(north.getLatitude() > 48);
		assertEquals(11, north.getLongitude(), 1e-9);
		// 300 m south and 400 m west form a 3-4-5 triangle, so the new point is 500 m away.
		Location southWest = AppUtil.offsetLocation(start, -300, -400);
		assertEquals(500, start.distanceTo(southWest), 2);
		assertTrue(southWest.getLatitude() < 48 && southWest.getLongitude() < 11);
	}

	@Test
	public void fitsTheCentreAndRadiiOfSphereSamples() {
		float[] center = new float[3], sizes = new float[3];
		assertTrue(AppUtil.fitEllipsoid(sphere(10, -20, 30, 50), center, sizes));
		assertArrayEquals(new float[]{10, -20, 30}, center);
		assertArrayEquals(new float[]{50, 50, 50}, sizes);
		// a centre far outside the samples' radius turns the signs of the fitted equation
		assertTrue(AppUtil.fitEllipsoid(sphere(300, -200, 100, 45), center, sizes));
		assertArrayEquals(new float[]{300, -200, 100}, center);
		// samples that all lie in one plane give no ellipsoid and leave the result alone
		float[][] flat = sphere(0, 0, 0, 40);
		for (float[] p : flat) p[2] = 0;
		assertFalse(AppUtil.fitEllipsoid(flat, center, sizes));
		assertArrayEquals(new float[]{300, -200, 100}, center);
	}

	@Test
	public void importsEachLinkFormAndRefusesOthers() {
		assertImported("https://landmark.example.org/?lat=48.1&z=5&lon=11.5", 48.1, 11.5);
		// The plat and xlon parameters must not be mistaken for lat and lon.
		assertImported("https://landmark.example.org/?plat=1&lat=10.5&lon=20.5&xlon=3", 10.5, 20.5);
		assertImported("google.navigation:?ll=48.2,11.6", 48.2, 11.6);
		assertImported("geo:48.3,11.7?z=10", 48.3, 11.7);
		assertImported("compasslink://place#lat=48.400000&lon=-11.800000", 48.4, -11.8);
		// A geo link without numbers and a mailto link each yield no landmark.
		assertEquals(0, AppUtil.parseLandmarks(context, Uri.parse("geo:north,east")).size());
		assertEquals(0, AppUtil.parseLandmarks(context, Uri.parse("mailto:someone@example.org")).size());
	}

	/**
	 * Requires exactly one landmark, at the given coordinates within 1e-9.
	 */
	private void assertImported(String link, double latitude, double longitude) {
		ArrayList<Landmark> landmarks = AppUtil.parseLandmarks(context, Uri.parse(link));
		assertEquals(link, 1, landmarks.size());
		assertEquals(link, latitude, landmarks.get(0).location.getLatitude(), 1e-9);
		assertEquals(link, longitude, landmarks.get(0).location.getLongitude(), 1e-9);
	}

	/**
	 * Builds 400 points on a sphere. acos(1 - 2u) makes cos(theta) uniform, so each point covers
	 * an equal area, and the fixed phi step spreads the points around the axis.
	 */
	private static float[][] sphere(float cx, float cy, float cz, float r) {
		float[][] samples = new float[400][];
		for (int i = 0; i < samples.length; i++) {
			double theta = Math.acos(1 - 2 * (i + 0.5) / samples.length), phi = i * 2.399963;
			samples[i] = new float[]{
					cx + (float) (r * Math.sin(theta) * Math.cos(phi)),
					cy + (float) (r * Math.sin(theta) * Math.sin(phi)),
					cz + (float) (r * Math.cos(theta))};
		}
		return samples;
	}

	/**
	 * Compares element by element with a 0.01 tolerance, over the length of the expected array
	 * only.
	 */
	private static void assertArrayEquals(float[] expected, float[] actual) {
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], actual[i], 0.01f);
	}
}
