/*
 * Spherical-earth helpers that compute distance and initial bearing between two latitude/longitude
 * pairs in degrees and format the results as text. Both calculations take degrees, convert to
 * radians internally and assume a perfect sphere of fixed radius. normalizeAngleDegrees maps any
 * angle into [0, 360).
 */
package net.melnevex.gpspoints.utils

import java.util.Locale

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    private const val EARTH_RADIUS_METERS = 6_371_000.0
    private const val KILOMETER_FORMAT_THRESHOLD_METERS = 10_000.0

    // Great-circle distance using the haversine formula.
    fun distanceInMeters(
        latitude1: Double,
        longitude1: Double,
        latitude2: Double,
        longitude2: Double
    ): Double {
        val latitudeDelta = Math.toRadians(latitude2 - latitude1)
        val longitudeDelta = Math.toRadians(longitude2 - longitude1)
        val haversineTerm = sin(latitudeDelta / 2.0).pow(2.0) +
            cos(Math.toRadians(latitude1)) * cos(Math.toRadians(latitude2)) *
            sin(longitudeDelta / 2.0).pow(2.0)
        // The atan2 form keeps the result stable when the points are almost antipodal.
        val angularDistance = 2.0 * atan2(sqrt(haversineTerm), sqrt(1.0 - haversineTerm))
        return EARTH_RADIUS_METERS * angularDistance
    }

    /**
     * Initial bearing from the first point to the second, measured clockwise from north.
     */
    fun bearingInDegrees(
        latitude1: Double,
        longitude1: Double,
        latitude2: Double,
        longitude2: Double
    ): Double {
        val longitudeDelta = Math.toRadians(longitude2 - longitude1)
        val latitude1Radians = Math.toRadians(latitude1)
        val latitude2Radians = Math.toRadians(latitude2)
        val y = sin(longitudeDelta) * cos(latitude2Radians)
        val x = cos(latitude1Radians) * sin(latitude2Radians) -
            sin(latitude1Radians) * cos(latitude2Radians) * cos(longitudeDelta)
        return normalizeAngleDegrees(Math.toDegrees(atan2(y, x)))
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so the extra +360 and second % are needed: -90
     * gives -90 + 360 = 270, and 450 gives 90.
     */
    fun normalizeAngleDegrees(angle: Double): Double {
        return ((angle % 360.0) + 360.0) % 360.0
    }

    /**
     * Below 10 km the distance is shown in whole metres, so 9999.6 prints as "10000 m". From 10 km
     * it is shown in km with one decimal below 100 km (12345 gives "12.3 km") and none above
     * (150000 gives "150 km"), using the default locale's decimal separator.
     */
    fun formatDistance(distanceInMeters: Double): String {
        return if (distanceInMeters < KILOMETER_FORMAT_THRESHOLD_METERS) {
            "${distanceInMeters.roundToInt()} m"
        } else {
            val distanceInKilometers = distanceInMeters / 1000.0
            val decimalPlaces = if (distanceInKilometers >= 100.0) 0 else 1
            "%.${decimalPlaces}f km".format(distanceInKilometers)
        }
    }

    fun formatCoordinates(latitude: Double, longitude: Double): String {
        // Locale.US forces a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
    }
}
