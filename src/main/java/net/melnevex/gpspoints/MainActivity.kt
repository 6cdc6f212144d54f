/*
 * Keeps a list of saved geographic points in Compose state, saves it through GeoPointStorage, and
 * switches between a list screen, a detail screen and a pointing screen. GpsPointsApp holds both
 * the point list and the current Screen as remembered state, and it fills the list from storage on
 * the first composition. The add, rename and delete helpers change the snapshot list first and
 * then write the whole list back through persistPoints. The detail and pointing screens find their
 * point by id on each recomposition. The maps helper builds a geo URI and tries one maps package
 * before any other app.
 */
package net.melnevex.gpspoints

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import net.melnevex.gpspoints.data.GeoPointStorage
import net.melnevex.gpspoints.model.GeoPoint
import net.melnevex.gpspoints.ui.PointDetailScreen
import net.melnevex.gpspoints.ui.PointListScreen
import net.melnevex.gpspoints.ui.PointToScreen
import net.melnevex.gpspoints.ui.theme.GpsPointsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GpsPointsTheme {
                GpsPointsApp()
            }
        }
    }
}

@Composable
fun GpsPointsApp() {
    val context = LocalContext.current
    // Remembered so that one storage instance lasts across recompositions instead of being built
    // again on every pass.
    val storage = remember { GeoPointStorage(context) }
    val savedPoints = remember { mutableStateListOf<GeoPoint>() }

    // Keyed on Unit, so it runs once when first composed and appends the stored points to the
    // empty list.
    LaunchedEffect(Unit) {
        savedPoints += storage.loadPoints()
    }

    var currentScreen by remember {
        mutableStateOf<Screen>(Screen.PointList)
    }

    // Enabled only away from the list, so back returns to the list there, while on the list the
    // system back behaviour applies.
    BackHandler(enabled = currentScreen != Screen.PointList) {
        currentScreen = Screen.PointList
    }

    when (val screen = currentScreen) {
        Screen.PointList -> {
            PointListScreen(
                points = savedPoints,
                onOpenPoint = { pointId ->
                    currentScreen = Screen.PointDetail(pointId)
                },
                onAddPoint = { pointName, location ->
                    addPoint(savedPoints, storage, pointName, location)
                }
            )
        }

        is Screen.PointDetail -> {
            // Looking up by id instead of holding a GeoPoint means a rename shows at once, and a
            // null result after deletion falls through to the list below.
            val point = savedPoints.find { it.id == screen.pointId }
            if (point != null) {
                PointDetailScreen(
                    point = point,
                    onBack = { currentScreen = Screen.PointList },
                    onUpdateName = { pointName ->
                        renamePoint(savedPoints, storage, point.id, pointName)
                    },
                    onDelete = {
                        deletePoint(savedPoints, storage, point.id)
                        currentScreen = Screen.PointList
                    },
                    onOpenInMaps = {
                        openInMaps(context, point)
                    },
                    onPointTo = { currentScreen = Screen.PointTo(point.id) }
                )
            } else {
                // Shows the list in place of a missing point, with currentScreen still holding the
                // detail id.
                PointListScreen(
                    points = savedPoints,
                    onOpenPoint = { pointId ->
                        currentScreen = Screen.PointDetail(pointId)
                    },
                    onAddPoint = { pointName, location ->
                        addPoint(savedPoints, storage, pointName, location)
                    }
                )
            }
        }

        is Screen.PointTo -> {
            val point = savedPoints.find { it.id == screen.pointId }
            if (point != null) {
                PointToScreen(
                    targetPoint = point,
                    onBack = { currentScreen = Screen.PointList }
                )
            } else {
                PointListScreen(
                    points = savedPoints,
                    onOpenPoint = { pointId ->
                        currentScreen = Screen.PointDetail(pointId)
                    },
                    onAddPoint = { pointName, location ->
                        addPoint(savedPoints, storage, pointName, location)
                    }
                )
            }
        }
    }
}

private fun persistPoints(storage: GeoPointStorage, savedPoints: SnapshotStateList<GeoPoint>) {
    storage.savePoints(savedPoints)
}

private fun addPoint(
    savedPoints: SnapshotStateList<GeoPoint>,
    storage: GeoPointStorage,
    pointName: String,
    location: Location
) {
    // Once the list holds GeoPoint.MAX_POINTS entries, further adds are dropped without saving or
    // feedback.
    if (savedPoints.size >= GeoPoint.MAX_POINTS) {
        return
    }

    // The next id is one above the current highest, so ids 1 and 4 give 5 and an empty list gives
    // 1. Deleting the highest point lets its id be reused.
    val pointId = (savedPoints.maxOfOrNull { it.id } ?: 0L) + 1L
    // A blank name becomes a default based on the count, so a list of two points gives "Point 3".
    // After deletions this can equal a name already in the list.
    val normalizedName = pointName.trim().ifEmpty {
        "Point ${savedPoints.size + 1}"
    }

    savedPoints.add(
        GeoPoint(
            id = pointId,
            name = normalizedName,
            latitude = location.latitude,
            longitude = location.longitude,
            createdAtMs = System.currentTimeMillis()
        )
    )
    persistPoints(storage, savedPoints)
}

private fun renamePoint(
    savedPoints: SnapshotStateList<GeoPoint>,
    storage: GeoPointStorage,
    pointId: Long,
    newName: String
) {
    val normalizedName = newName.trim()
    if (normalizedName.isEmpty()) {
        return
    }

    val index = savedPoints.indexOfFirst { it.id == pointId }
    if (index == -1) {
        return
    }

    // Assigning a copy through the index is what the snapshot list observes, which triggers
    // recomposition of screens that read it.
    savedPoints[index] = savedPoints[index].copy(name = normalizedName)
    persistPoints(storage, savedPoints)
}

private fun deletePoint(
    savedPoints: SnapshotStateList<GeoPoint>,
    storage: GeoPointStorage,
    pointId: Long
) {
    // Saves even if no point matched the id.
    savedPoints.removeAll { it.id == pointId }
    persistPoints(storage, savedPoints)
}

private fun openInMaps(context: Context, point: GeoPoint) {
    val coordinates = "${point.latitude},${point.longitude}"
    val label = Uri.encode(point.name)
    // For latitude 1.5, longitude 2.5 and name "A B", this gives
    // geo:1.5,2.5?z=17&q=1.5,2.5(A%20B), a zoomed view with a labelled pin.
    val geoUri = "geo:$coordinates?z=17&q=$coordinates($label)"
    val mapsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)).apply {
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // absent, which leads to the fallback below.
        setPackage("com.google.android.apps.maps")
    }

    try {
        context.startActivity(mapsIntent)
    } catch (_: ActivityNotFoundException) {
        // Fall back to any app that handles geo URIs.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)))
        } catch (_: ActivityNotFoundException) {
            // Reached only when neither the pinned package nor any other app accepts the geo URI.
            Toast.makeText(context, "No app can open this link.", Toast.LENGTH_LONG).show()
        }
    }
}
