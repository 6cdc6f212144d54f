/*
 * Shows a screen that turns an arrow toward a fixed target point and shows the distance to it,
 * using the device's GPS position and compass heading. PointToScreen keeps a GPS locator and an
 * orientation sensor for the life of the screen and copies their callbacks into Compose state.
 * From that state it works out the distance, the bearing and the arrow's rotation. A one-second
 * ticker re-checks how old the last fix is, and a when-chain picks one of three status cards or
 * the pointer view. The status cards share StatusCard and CompactButton, and two helpers open the
 * system settings screens.
 */
package net.melnevex.gpspoints.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.melnevex.gpspoints.location.GpsLocator
import net.melnevex.gpspoints.model.GeoPoint
import net.melnevex.gpspoints.sensors.OrientationSensor
import net.melnevex.gpspoints.ui.theme.*
import net.melnevex.gpspoints.utils.GeoMath
import net.melnevex.gpspoints.utils.LOCATION_PERMISSIONS
import net.melnevex.gpspoints.utils.hasAnyLocationPermission
import kotlin.math.roundToInt

private const val ARROW_GLYPH = "\u2191"
/**
 * A fix older than this many milliseconds counts as lost, and the screen falls back to the
 * searching card.
 */
private const val FIX_TIMEOUT_MS = 15000L

@Composable
fun PointToScreen(targetPoint: GeoPoint, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one locator and one sensor across recompositions, so the callbacks set on
    // them, the start calls and the stop calls in onDispose all reach the same instances.
    val gpsLocator = remember { GpsLocator(context) }
    val orientationSensor = remember { OrientationSensor(context) }

    // Starts from the current grant state and afterwards changes only through the permission
    // launcher's callback.
    var hasLocationPermission by remember { mutableStateOf(hasAnyLocationPermission(context)) }
    var myPoint by remember { mutableStateOf<Location?>(null) }
    // While this is 0 there is no fix yet, but myPoint is also null then, so the lock check
    // already fails through the null test.
    var lastFixElapsedMs by remember { mutableLongStateOf(0L) }
    var deviceHeading by remember { mutableFloatStateOf(0f) }
    var redrawTicker by remember { mutableIntStateOf(0) }

    // Any single granted entry counts, so granting only one of the requested permissions is enough
    // to leave the permission card.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasLocationPermission = result.any { it.value }
    }

    // Keyed on the permission flag, so it runs again when the dialog turns the flag true and does
    // nothing while it is false. The callback is assigned before startUpdates so that fixes
    // arriving once updates begin already reach the state.
    LaunchedEffect(hasLocationPermission) {
        if (hasLocationPermission) {
            gpsLocator.onNewLocation = { fix ->
                myPoint = fix
                lastFixElapsedMs = SystemClock.elapsedRealtime()
            }
            gpsLocator.startUpdates()
        }
    }

    // Runs once when the screen enters composition. onDispose stops the sensor and GPS and drops
    // the keep-screen-on flag when it leaves. If the context is not an Activity, the window is
    // null and both flag calls are skipped.
    DisposableEffect(Unit) {
        val mainWindow = (context as? Activity)?.window
        mainWindow?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        orientationSensor.onHeadingChanged = { angle -> deviceHeading = angle }
        orientationSensor.start()
        onDispose {
            orientationSensor.stop()
            gpsLocator.stopUpdates()
            mainWindow?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Ticks once per second so the fix staleness check is re-evaluated.
    LaunchedEffect(Unit) {
        // Loops until the composition leaves, at which point LaunchedEffect cancels the coroutine
        // inside delay.
        while (true) {
            delay(1000L)
            redrawTicker += 1
        }
    }
    // Recomputed only when the tick changes, so a new or missing fix changes this flag at most one
    // second late. Example: last fix at 100000 ms and a tick at 115500 ms gives 15500 > 15000, so
    // the fix has timed out.
    val gpsTimedOut = remember(redrawTicker) {
        SystemClock.elapsedRealtime() - lastFixElapsedMs > FIX_TIMEOUT_MS
    }

    // The delegated state is copied into a local so the null check smart-casts for the lines
    // below.
    val myLocation = myPoint
    val isLockAvailable = myLocation != null && !gpsTimedOut

    // Distance and bearing are null until the first fix arrives.
    val distanceMeters = myLocation?.let { fix ->
        GeoMath.distanceInMeters(fix.latitude, fix.longitude, targetPoint.latitude, targetPoint.longitude)
    }
    val bearingToTarget = myLocation?.let { fix ->
        GeoMath.bearingInDegrees(fix.latitude, fix.longitude, targetPoint.latitude, targetPoint.longitude)
    }
    // The arrow turns by the target bearing minus the device heading, so it points at the target
    // whichever way the phone faces. Example: bearing 90 and heading 30 give 60, a clockwise turn
    // from screen-up. With no fix it stays at 0.
    val arrowAngle = bearingToTarget?.let { GeoMath.normalizeAngleDegrees(it - deviceHeading).toFloat() }
        ?: 0f

    Scaffold(
        topBar = { PointTopBar("\u27A4 Point to Screen", targetPoint.name, onBack) },
        containerColor = appBackground,
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Order matters: permission, then GPS switch, then a fresh fix. isGpsEnabled is not
            // state; it is re-read on each recomposition, which the one-second ticker causes. The
            // else branch runs only with a fix, so its zero fallbacks are not used there.
            when {
                !hasLocationPermission -> PermissionRequiredCard(
                    onRequest = { launcher.launch(LOCATION_PERMISSIONS) },
                    onOpenSettings = { openAppSettings(context) },
                )
                !gpsLocator.isGpsEnabled() -> GpsDisabledCard(
                    onOpenSettings = { openLocationSettings(context) },
                    onRetry = { gpsLocator.startUpdates() },
                )
                // Retry restarts location updates by stopping them before starting them again.
                !isLockAvailable -> SearchingCard(
                    onRetry = {
                        gpsLocator.stopUpdates()
                        gpsLocator.startUpdates()
                    },
                )
                else -> PointerContent(
                    targetName = targetPoint.name,
                    distanceInMeters = distanceMeters ?: 0.0,
                    arrowRotationDegrees = arrowAngle,
                    headingDegrees = deviceHeading,
                    targetBearingDegrees = bearingToTarget ?: 0.0,
                )
            }
        }
    }
}

/**
 * The bar of the screens of one point: a small label above the point's name, and Back.
 */
@Composable
internal fun PointTopBar(label: String, pointName: String, onBack: () -> Unit) {
    // The label sits in smaller secondary text above the bolder point name; Back only calls
    // onBack.
    TopAppBar(
        title = {
            Column {
                Text(label, fontSize = 14.sp, color = appTextSecondary)
                Text(pointName, fontWeight = FontWeight.Black, fontSize = 18.sp)
            }
        },
        navigationIcon = { TextButton(onClick = onBack) { Text("\u2190 Back", color = appTextPrimary) } },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = appSurface,
            navigationIconContentColor = appTextPrimary,
            titleContentColor = appTextPrimary,
        ),
    )
}

@Composable
private fun PointerContent(
    targetName: String,
    distanceInMeters: Double,
    arrowRotationDegrees: Float,
    headingDegrees: Float,
    targetBearingDegrees: Double,
) {
    Spacer(Modifier.height(8.dp))
    // The arrow comes first so it stays at the top, with the distance and figures below it.
    DirectionArrow(arrowRotationDegrees = arrowRotationDegrees)
    Spacer(Modifier.height(28.dp))
    // The distance text comes from GeoMath.formatDistance.
    Text(
        GeoMath.formatDistance(distanceInMeters),
        color = appTextPrimary,
        fontSize = 44.sp,
        fontWeight = FontWeight.Black,
    )
    Text("to \u201c${targetName}\u201d", color = appTextSecondary, fontSize = 14.sp)
    Spacer(Modifier.height(16.dp))
    // The target bearing and the heading are both rounded to whole degrees for display.
    Text(
        "Target bearing ${targetBearingDegrees.roundToInt()}\u00B0 \u00B7 Your heading ${headingDegrees.roundToInt()}\u00B0",
        color = appTextSecondary,
        fontSize = 12.sp,
    )
}

@Composable
private fun DirectionArrow(arrowRotationDegrees: Float) {
    Box(
        modifier = Modifier.size(310.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The dial circle is the same size as the box. The arrow glyph is centred on top of it,
        // and graphicsLayer rotates only the drawn glyph about its centre, so the layout does not
        // shift while it turns.
        Surface(
            modifier = Modifier.size(310.dp),
            shape = CircleShape,
            color = dialColor,
            border = BorderStroke(2.dp, appDivider),
        ) {}
        Text(
            ARROW_GLYPH,
            modifier = Modifier.graphicsLayer { rotationZ = arrowRotationDegrees },
            color = arrowColor,
            fontSize = 200.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun PermissionRequiredCard(onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    StatusCard(
        title = "Location permission needed",
        description = "This screen needs your position to calculate the direction and distance. Please allow location access (“While using the app”).",
    ) {
        // Opens the system permission dialog through the launcher; its result comes back through
        // the launcher callback.
        CompactButton("Grant permission", onClick = onRequest)
        CompactButton("Open app settings", filled = false, onClick = onOpenSettings)
    }
}

@Composable
private fun GpsDisabledCard(onOpenSettings: () -> Unit, onRetry: () -> Unit) {
    StatusCard(
        title = "GPS is switched off",
        description = "Enable location/GPS in the system settings, then come back and retry.",
    ) {
        CompactButton("Open location settings", onClick = onOpenSettings)
        // Retry only calls startUpdates. The card stays until isGpsEnabled reports true at a later
        // recomposition.
        CompactButton("Retry", filled = false, onClick = onRetry)
    }
}

@Composable
private fun SearchingCard(onRetry: () -> Unit) {
    StatusCard(
        title = "Searching for satellites\u2026",
        description = "No GPS fix available yet. Go outside or near a window; the first fix can take a couple of minutes. You can retry at any time.",
    ) {
        // The spinner shows that the screen is still waiting for a fix; Retry lets the user
        // restart the search.
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = appTextSecondary)
        CompactButton("Retry", filled = false, onClick = onRetry)
    }
}

/**
 * Shows a warning icon, a title and a centred description, then the caller's controls in the same
 * column with 12 dp spacing between them.
 */
@Composable
private fun StatusCard(title: String, description: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        colors = CardDefaults.cardColors(containerColor = appCard),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Default.Warning, null, tint = statusWarning)
            Text(title, color = appTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(description, color = appTextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            content()
        }
    }
}

/**
 * filled picks the accent colours for the main action; otherwise the button uses surface colours
 * with secondary text.
 */
@Composable
private fun CompactButton(label: String, onClick: () -> Unit, filled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = Modifier.height(42.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (filled) appAccentButton else appSurface,
            contentColor = if (filled) appTextPrimary else appTextSecondary,
        ),
    ) {
        Text(label, fontSize = 13.sp)
    }
}

/**
 * Starts the system location-source settings from this screen's context.
 */
private fun openLocationSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

private fun openAppSettings(context: Context) {
    // The package URI sends the details screen straight to this app's own settings page.
    val appSettingsIntent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
    context.startActivity(appSettingsIntent)
}
