/*
 * Shows the stored positions with a count and a progress bar, and lets the user capture the
 * current GPS position and name it before it is saved. A capture runs in a fixed order: permission
 * check, GPS-enabled check, one fix request, then a naming dialog. The fix is held in
 * pendingNamingLocation until Save or Cancel clears it. Saving and opening a point go to the
 * caller through onAddPoint and onOpenPoint, so the screen never edits the list itself and only
 * redraws when it receives a new points list.
 */
package net.melnevex.gpspoints.ui

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.melnevex.gpspoints.location.GpsLocator
import net.melnevex.gpspoints.model.GeoPoint
import net.melnevex.gpspoints.ui.theme.appAccentButton
import net.melnevex.gpspoints.ui.theme.appBackground
import net.melnevex.gpspoints.ui.theme.appCard
import net.melnevex.gpspoints.ui.theme.appDivider
import net.melnevex.gpspoints.ui.theme.appSurface
import net.melnevex.gpspoints.ui.theme.appTextPrimary
import net.melnevex.gpspoints.ui.theme.appTextSecondary
import net.melnevex.gpspoints.utils.GeoMath
import net.melnevex.gpspoints.utils.LOCATION_PERMISSIONS
import net.melnevex.gpspoints.utils.hasAnyLocationPermission

/**
 * All state here is UI state kept with remember, so it survives recomposition but is dropped when
 * the screen leaves the composition.
 */
@Composable
fun PointListScreen(
    points: List<GeoPoint>,
    onOpenPoint: (Long) -> Unit,
    onAddPoint: (name: String, location: Location) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one GpsLocator for the life of this composition instead of building a new one
    // on every recomposition.
    val gpsLocator = remember { GpsLocator(context) }

    // Read once on first composition; afterwards only the permission result callback changes it,
    // so a permission granted outside this screen is not seen until the screen is composed afresh.
    var hasLocationPermission by remember { mutableStateOf(hasAnyLocationPermission(context)) }
    // A non-null value means the naming dialog is shown, and setting it back to null is how every
    // exit path closes the dialog.
    var pendingNamingLocation by remember { mutableStateOf<Location?>(null) }
    var nameInput by remember { mutableStateOf("") }
    // True from the fix request until its callback runs; it disables the button so a second tap
    // cannot start a parallel request.
    var isWaitingForFix by remember { mutableStateOf(false) }

    // The result maps each requested permission to granted or not, and any single grant counts.
    // Capture does not resume after a grant, so the user has to tap the button again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grantResults ->
        hasLocationPermission = grantResults.values.any { it }
        if (!hasLocationPermission) {
            showToast(context, "Location permission is required to save your position.")
        }
    }

    // Asks for permission if needed, then waits for one GPS fix and opens the naming dialog.
    fun startCapturingPosition() {
        // Without permission, a tap only launches the request and ends here.
        if (!hasLocationPermission) {
            permissionLauncher.launch(LOCATION_PERMISSIONS)
            return
        }
        // Checked before isWaitingForFix is set, so when GPS is off the button stays enabled for a
        // retry.
        if (!gpsLocator.isGpsEnabled()) {
            showToast(context, "GPS is switched off. Enable it in system settings and retry.")
            return
        }

        isWaitingForFix = true
        // The callback receives null when no fix was obtained; either way it clears the waiting
        // flag first so the button comes back.
        gpsLocator.requestSingleFix { fix ->
            isWaitingForFix = false
            if (fix == null) {
                showToast(context, "No GPS fix yet. Go outside with sky view and retry.")
            } else {
                // Cleared before the dialog opens so text typed for an earlier point does not
                // carry over.
                nameInput = ""
                pendingNamingLocation = fix
            }
        }
    }

    // The cap of 10 is written out again in the header, the button label and the hint, so
    // changing it means editing each of them. At MAX_POINTS or more points the button is disabled.
    val isListFull = points.size >= GeoPoint.MAX_POINTS

    Scaffold(containerColor = appBackground) { scaffoldPadding ->
        Column(
            modifier = Modifier
                .padding(scaffoldPadding)
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            Text(
                text = "${points.size}/10 stored positions",
                color = appTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The lambda reads points.size when drawn; for example, 3 of 10 points gives 3 / 10f =
            // 0.3, and a full list gives 1.0.
            LinearProgressIndicator(
                progress = { points.size / GeoPoint.MAX_POINTS.toFloat() },
                modifier = Modifier.fillMaxWidth(),
                color = appTextSecondary,
                trackColor = appDivider
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Both conditions must hold, so a pending fix and a full list each disable the button
            // on their own.
            val isButtonEnabled = !isListFull && !isWaitingForFix
            Button(
                onClick = {
                    startCapturingPosition()
                },
                enabled = isButtonEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appAccentButton,
                    contentColor = Color(0xFF141414),
                    disabledContainerColor = appDivider,
                    disabledContentColor = appTextSecondary
                )
            ) {
                Text(
                    text = when {
                        isListFull -> "Storage full (10 points)"
                        isWaitingForFix -> "Waiting for GPS fix..."
                        else -> "Add current position"
                    },
                    color = appTextPrimary
                )
            }

            // The hint is shown only while the list is full and disappears as soon as the caller
            // passes a shorter list.
            if (isListFull) {
                Text(
                    text = "Maximum of 10 reached — delete a point to add another.",
                    color = appTextSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // An empty list shows the placeholder instead of an empty LazyColumn.
            if (points.isEmpty()) {
                EmptyStateText()
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying rows by id keeps each row tied to its point when points are added or
                    // removed. LazyColumn throws on duplicate keys, so ids must be unique within
                    // points.
                    items(points, key = { it.id }) { pt ->
                        StoredPointRow(
                            point = pt,
                            onClick = { onOpenPoint(pt.id) }
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold and only while a location is pending; let hands
    // the Save lambda a non-null location. A blank name becomes "Point N" with N = points.size +
    // 1. For example, 3 stored points give "Point 4", which can repeat an existing name after a
    // deletion.
    pendingNamingLocation?.let { location ->
        AlertDialog(
            onDismissRequest = { pendingNamingLocation = null },
            title = { Text("Name this position") },
            text = {
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    label = { Text("Name") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val proposedName = nameInput.ifBlank { "Point ${points.size + 1}" }
                        onAddPoint(proposedName, location)
                        pendingNamingLocation = null
                    }
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { pendingNamingLocation = null }) { Text("Cancel") }
            },
            containerColor = appSurface
        )
    }
}

@Composable
private fun StoredPointRow(point: GeoPoint, onClick: () -> Unit) {
    // The whole card is the click target, and it passes only the point's id back to the caller.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = appCard)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both icons in the row have no content description, so accessibility services read
            // only the two texts.
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                tint = appTextSecondary
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column the space between the two icons, so a long name is
            // cut with an ellipsis on one line instead of pushing the arrow out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = point.name,
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The coordinate string comes entirely from GeoMath.formatCoordinates, so any
                // change to precision or layout is made there.
                Text(
                    text = GeoMath.formatCoordinates(point.latitude, point.longitude),
                    color = appTextSecondary,
                    fontSize = 13.sp
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = appTextSecondary
            )
        }
    }
}

@Composable
private fun EmptyStateText() {
    // The top padding places the placeholder lower on the screen, beneath the button and progress
    // bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.LocationOn,
            contentDescription = null,
            tint = appDivider,
            modifier = Modifier.size(56.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "No stored positions yet.",
            color = appTextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The hint quotes the button's idle label, so renaming that label means editing this text
        // as well.
        Text(
            text = "Tap “Add current position” to save where you are standing.",
            color = appTextSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * All three messages on this screen use LENGTH_LONG, because each one asks the user to do
 * something before retrying.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
