/*
 * Renders one stored GeoPoint as a detail page: a card with its formatted coordinates, a card with
 * an editable name and a save button, and three full-width action buttons. The screen keeps only
 * the text being typed. Each action leaves through a callback, and a save that the caller accepts
 * comes back as a point with a new name, which resets the field. The layout is a top bar over a
 * padded column holding the two cards and the buttons, and every button is built by the private
 * DetailButton helper.
 */
package net.melnevex.gpspoints.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.melnevex.gpspoints.model.GeoPoint
import net.melnevex.gpspoints.ui.theme.*
import net.melnevex.gpspoints.utils.GeoMath

/**
 * Each button only invokes its callback, so what gets stored and where the app goes next are
 * decided by the caller.
 */
@Composable
fun PointDetailScreen(
    point: GeoPoint,
    onBack: () -> Unit,
    onUpdateName: (String) -> Unit,
    onDelete: () -> Unit,
    onOpenInMaps: () -> Unit,
    onPointTo: () -> Unit,
) {
    // Keyed on the stored name, so the field starts again from it after a save.
    var nameInput by remember(point.name) { mutableStateOf(point.name) }

    // The top bar receives the stored name, not nameInput, so its name argument changes only when
    // a save is accepted. Inside, the Scaffold padding is applied first so the content clears the
    // bar, and the extra 20 dp margin comes inside that.
    Scaffold(
        topBar = { PointTopBar("Stored position", point.name, onBack) },
        containerColor = appBackground,
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = appCard),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Coordinates", color = appTextSecondary, fontSize = 13.sp)
                    // Formatted to six decimals with a comma between them, so 52.52, 13.405
                    // becomes 52.520000, 13.405000.
                    Text(
                        GeoMath.formatCoordinates(point.latitude, point.longitude),
                        color = appTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = appCard),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The field edits only local remembered state, and nothing is stored until
                    // Save name is pressed. Leaving the screen drops any unsaved text along with
                    // the remembered state.
                    OutlinedTextField(
                        value = nameInput,
                        onValueChange = { nameInput = it },
                        label = { Text("Name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The caller trims the name and ignores a blank one.
                    DetailButton("Save name", appAccentButton) { onUpdateName(nameInput) }
                }
            }
            DetailButton("Open in maps", appAccentButton, onClick = onOpenInMaps)
            DetailButton("Point to", appAccentButton, onClick = onPointTo)
            // Deletion goes straight to the callback and uses the danger colour to set it apart
            // from the accent buttons.
            DetailButton("Delete point", appDanger, onClick = onDelete)
        }
    }
}

/**
 * Shared button style: full width, a fixed 48 dp height, the given container colour and the
 * primary text colour for the label. All four buttons therefore share the same height.
 */
@Composable
private fun DetailButton(label: String, containerColor: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = appTextPrimary,
        ),
    ) {
        Text(label)
    }
}
