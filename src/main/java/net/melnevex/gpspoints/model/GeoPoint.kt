/*
 * An immutable saved location with JSON conversion. toJson and fromJson use the same five keys, so
 * a round trip restores every field.
 */
package net.melnevex.gpspoints.model

import org.json.JSONException
import org.json.JSONObject

data class GeoPoint(
    val id: Long,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val createdAtMs: Long,
) {
    fun toJson(): JSONObject =
        JSONObject().apply {
            // These keys must match fromJson and data already stored, or older saves fail to load.
            put(KEY_ID, id)
            put(KEY_NAME, name)
            put(KEY_LATITUDE, latitude)
            put(KEY_LONGITUDE, longitude)
            put(KEY_CREATED_AT, createdAtMs)
        }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_NAME = "name"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_CREATED_AT = "createdAt"

        const val MAX_POINTS = 10

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): GeoPoint {
            return GeoPoint(
                id = json.getLong(KEY_ID),
                name = json.getString(KEY_NAME),
                latitude = json.getDouble(KEY_LATITUDE),
                longitude = json.getDouble(KEY_LONGITUDE),
                createdAtMs = json.getLong(KEY_CREATED_AT),
            )
        }
    }
}
