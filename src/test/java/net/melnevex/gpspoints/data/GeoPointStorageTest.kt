/*
 * Checks that points written by GeoPointStorage read back equal through a new instance. It also
 * checks that loading skips malformed entries and yields no points when the stored value is not
 * JSON.
 */
package net.melnevex.gpspoints.data

import android.content.Context
import net.melnevex.gpspoints.app
import net.melnevex.gpspoints.point
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoPointStorageTest {
    /**
     * Writes straight to the preferences file and key that the storage reads, bypassing
     * savePoints. Commit writes the value synchronously.
     */
    private fun storeRaw(value: String) =
        app.getSharedPreferences("saved_gps_points", Context.MODE_PRIVATE).edit().putString("points_json", value).commit()

    @Test
    fun savedPointsSurviveARestart() {
        // A non-zero creation time checks that this field survives the round trip too.
        val points = listOf(point(1, "Home", 52.52, 13.405).copy(createdAtMs = 1_700_000_000_123L), point(4, "Car", -1.5, 2.25))
        GeoPointStorage(app).savePoints(points)
        assertEquals(points, GeoPointStorage(app).loadPoints())
    }

    @Test
    fun aMalformedEntryIsSkippedAndAnUnreadableValueGivesNoPoints() {
        storeRaw(
            """[{"id":1,"name":"Home","latitude":52.5,"longitude":13.4,"createdAt":5},
               {"id":2,"name":"No longitude","latitude":1.0,"createdAt":5}, 42,
               {"id":3,"name":"Car","latitude":-1.0,"longitude":2.0,"createdAt":6}]"""
        )
        // Entry 2 lacks a longitude and 42 is not an object, so both are dropped and the rest keep
        // their order.
        assertEquals(listOf(1L, 3L), GeoPointStorage(app).loadPoints().map { it.id })

        storeRaw("not json")
        // Unreadable text yields an empty list rather than an exception.
        assertEquals(emptyList<Any>(), GeoPointStorage(app).loadPoints())
    }
}
