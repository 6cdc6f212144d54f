/*
 * Plain JVM tests, with no Android runtime, of GeoMath's distance, bearing, angle normalisation
 * and number formatting.
 */
package net.melnevex.gpspoints.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoMathTest {
    @Test
    fun distanceAndBearingBetweenKnownPlaces() {
        // London to Paris: about 343.6 km, heading south-east.
        assertEquals(343_556.0, GeoMath.distanceInMeters(51.5074, -0.1278, 48.8566, 2.3522), 1.0)
        assertEquals(148.12, GeoMath.bearingInDegrees(51.5074, -0.1278, 48.8566, 2.3522), 0.01)
        // Due west along the equator: atan2 gives -90°, the compass bearing is 270°.
        assertEquals(111_194.9, GeoMath.distanceInMeters(0.0, 0.0, 0.0, -1.0), 0.1)
        assertEquals(270.0, GeoMath.bearingInDegrees(0.0, 0.0, 0.0, -1.0), 1e-9)
        // Adding two full turns gives -450 + 720 = 270, which lies in the compass range.
        assertEquals(270.0, GeoMath.normalizeAngleDegrees(-450.0), 1e-9)
    }

    @Test
    fun formatsDistancesAndCoordinates() {
        // The cases pin the format boundaries. Below 10 km a distance shows in whole metres, with
        // 9999.4 rounding to 9999. Up to 100 km it shows kilometres to one decimal, with 99 940
        // giving 99.9. From 100 km it shows whole kilometres.
        assertEquals("9999 m", GeoMath.formatDistance(9_999.4))
        assertEquals("10.0 km", GeoMath.formatDistance(10_000.0))
        assertEquals("99.9 km", GeoMath.formatDistance(99_940.0))
        assertEquals("100 km", GeoMath.formatDistance(100_000.0))
        assertEquals("52.520000, -0.127800", GeoMath.formatCoordinates(52.52, -0.1278))
    }
}
