/*
 * Keeps heading-to-deviation calibration points and expands them into a 360-entry lookup table,
 * one value per whole degree. Points arrive from JSON through load or are cleared by reset, and
 * both of these rebuild the table. valueAt reads only the table, so a change to entries shows in
 * lookups only after rebuildTable.
 */
package app.screens;

import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadingTable {

	/**
	 * Sorted by heading. compareTo looks only at heading, so adding a point for a heading already
	 * present is ignored and the first one stays.
	 */
	SortedSet<HeadingEntry> entries = new TreeSet<HeadingEntry>();
	final float[] table = new float[360];

	public static int normalizeDegrees(int from) {
		int to = from % 360;
		// Java's % keeps the sign, so the second step lifts negatives: -30 stays -30 after the
		// first step, then becomes 330.
		return (to + 360) % 360;
	}

	public static float wrapAngle(float angle) {
		// Maps into [-180, 180): 190 becomes 190 + 540 = 730, 730 % 360 = 10, and 10 - 180 = -170.
		float result = angle % 360 + 360 + 180;
		result %= 360;
		return result - 180;
	}

	public float valueAt(float in) {
		// Shifts into a positive range before rounding: 359.6 gives 719.6, which rounds to 720 and
		// so to index 0.
		return table[Math.round(in % 360 + 360) % 360];
	}

	public void load(JSONArray array) throws JSONException {
		// Adds to the existing points instead of replacing them.
		for (int i = 0; i < array.length(); i++) {
			entries.add(HeadingEntry.fromJson(array.getJSONObject(i)));
		}
		rebuildTable();
	}

	public void rebuildTable() {
		if (entries.size() <= 1) {
			float default_deviation = entries.size() == 0 ? 0 : entries.first().deviation;
			for (int i = 0; i < 360; ++i) {
				table[i] = default_deviation;
			}
		} else {
			// interpolate linearly between neighbouring entries, wrapping around 360 degrees
			HeadingEntry last = entries.last();
			for (HeadingEntry current : entries) {
				// Walks from the previous point up to, but not including, the current one,
				// wrapping past 360. With points at 90 and 270, the first pass runs 270..449 and
				// gives index 0 the midpoint value. Every degree is written exactly once.
				for (int degree = last.heading; normalizeDegrees(degree - last.heading) < normalizeDegrees(current.heading - last.heading); ++degree) {
					float b = normalizeDegrees(degree - last.heading) / (float) normalizeDegrees(current.heading - last.heading);
					table[degree % 360] = (1 - b) * last.deviation + b * current.deviation;
				}
				last = current;
			}
		}
	}

	public HeadingTable() {
		reset();
	}

	public void reset() {
		entries.clear();
		rebuildTable();
	}

	public JSONArray toJson() throws JSONException {
		JSONArray result = new JSONArray();
		for (HeadingEntry entry : entries) {
			result.put(entry.toJson());
		}
		return result;
	}

	static class HeadingEntry implements Comparable<HeadingEntry> {
		int heading;
		float deviation;

		public static HeadingEntry fromJson(JSONObject object) throws JSONException {
			return new HeadingEntry(
					object.getInt("m"),
					(float) object.getDouble("d")
			);
		}

		@Override
		public int compareTo(HeadingEntry o) {
			return this.heading - o.heading;
		}

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("m", heading).put("d", deviation);
		}

		public HeadingEntry(int heading, float deviation) {
			this.heading = normalizeDegrees(heading);
			this.deviation = wrapAngle(deviation);
		}
	}
}
