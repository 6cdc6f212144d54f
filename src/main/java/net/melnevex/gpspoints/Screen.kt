/*
 * Closed set of screen states; two variants carry a saved point's id.
 */
package net.melnevex.gpspoints

sealed interface Screen {
    data object PointList : Screen

    data class PointDetail(
        val pointId: Long,
    ) : Screen

    data class PointTo(
        val pointId: Long,
    ) : Screen
}
