/*
 * Persists the list of GeoPoint values as one JSON array string under a single key in private
 * SharedPreferences. savePoints turns every point into JSON with toJson and replaces the stored
 * string. loadPoints parses that string back through GeoPoint.fromJson.
 */
package net.melnevex.gpspoints.data

import android.content.Context
import android.content.SharedPreferences
import net.melnevex.gpspoints.model.GeoPoint
import org.json.JSONArray
import org.json.JSONException

class GeoPointStorage(
    context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    fun loadPoints(): List<GeoPoint> {
        // A missing value or an unparseable array both give an empty list rather than an error.
        val raw = preferences.getString(KEY_POINTS_JSON, null) ?: return mutableListOf()
        val jsonArray =
            try {
                JSONArray(raw)
            } catch (_: JSONException) {
                return mutableListOf()
            }

        val points = mutableListOf<GeoPoint>()
        for (index in 0 until jsonArray.length()) {
            try {
                val item = jsonArray.getJSONObject(index)
                points.add(GeoPoint.fromJson(item))
            } catch (_: JSONException) {
                // Skip malformed entries so one bad point does not block the full list.
            }
        }
        return points
    }

    fun savePoints(points: List<GeoPoint>) {
        val jsonArray = JSONArray()
        points.forEach { jsonArray.put(it.toJson()) }

        // Each call overwrites the whole stored list; apply writes to disk asynchronously.
        preferences
            .edit()
            .putString(KEY_POINTS_JSON, jsonArray.toString())
            .apply()
    }

    private companion object {
        const val PREFS_FILE_NAME = "saved_gps_points"
        const val KEY_POINTS_JSON = "points_json"
    }
}
