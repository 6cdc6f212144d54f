/*
 * Tests the list screen by launching the activity with seeded storage and a chosen permission and
 * GPS state. The tests cover the empty state, rows with six-decimal coordinates, the add flow
 * driven by deliverFix, the refusals when GPS is off or the permission is denied, and the cap of
 * ten points. The add flow follows a fixed order: tap add, see the button disabled while waiting,
 * deliver a fix, then save or cancel in the naming dialog.
 */
package net.melnevex.gpspoints

import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import net.melnevex.gpspoints.utils.LOCATION_PERMISSIONS
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PointListScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val launcher = AppLauncher()

    @Test
    fun startWithEmptyStoreShowsEmptyState() {
        launcher.launch()
        compose.onNodeWithText("0/10 stored positions").assertIsDisplayed()
        compose.onNodeWithText("No stored positions yet.").assertIsDisplayed()
    }

    @Test
    fun startShowsStoredPointsAsRows() {
        // The second point checks that a negative latitude keeps its sign and is padded to six
        // decimals like the others.
        launcher.launch(listOf(point(1, "Home", 52.52, 13.405), point(2, "Car", -33.8688, 151.2093)))
        compose.onNodeWithText("2/10 stored positions").assertIsDisplayed()
        compose.onNodeWithText("Home").assertIsDisplayed()
        compose.onNodeWithText("52.520000, 13.405000").assertIsDisplayed()
        compose.onNodeWithText("Car").assertIsDisplayed()
        compose.onNodeWithText("-33.868800, 151.209300").assertIsDisplayed()
    }

    @Test
    fun addCurrentPositionSavesNamedAndBlankPointsAndCancelDropsOne() {
        launcher.launch(listOf(point(7, "Seeded", 1.0, 2.0)))

        compose.onNodeWithText("Add current position").performClick()
        // Until a fix arrives, the add button is relabelled and disabled.
        compose.onNodeWithText("Waiting for GPS fix...").assertIsNotEnabled()
        deliverFix(47.5, 8.25)
        compose.onNodeWithText("Name this position").assertIsDisplayed()
        // The spaces around the name check trimming, since the point is stored as Car park.
        compose.onNodeWithText("Name").performTextInput("  Car park ")
        compose.onNodeWithText("Save").performClick()

        compose.onNodeWithText("Add current position").performClick()
        deliverFix(47.6, 8.35)
        // Saving with an empty field stores a default name. Point 3 matches the point's place in
        // the list, not its id of 9.
        compose.onNodeWithText("Save").performClick()

        compose.onNodeWithText("Add current position").performClick()
        deliverFix(47.7, 8.45)
        // Cancel discards the fix at 47.7, 8.45, so only two points are added.
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithText("3/10 stored positions").assertIsDisplayed()
        compose.onNodeWithText("Car park").assertIsDisplayed()
        compose.onNodeWithText("Point 3").assertIsDisplayed()
        val saved = storedPoints()
        // New ids continue after the seeded 7, as 8 and then 9.
        assertEquals(listOf(7L, 8L, 9L), saved.map { it.id })
        assertEquals(listOf("Seeded", "Car park", "Point 3"), saved.map { it.name })
        // A zero tolerance checks that the fix is stored exactly as it was delivered.
        assertEquals(47.5, saved[1].latitude, 0.0)
        assertEquals(8.25, saved[1].longitude, 0.0)
    }

    @Test
    fun addWithGpsOffShowsToastAndNoDialog() {
        // The GPS provider is disabled before launch while the permission is still granted, so
        // only the GPS check can refuse.
        launcher.launch(gpsOn = false)
        compose.onNodeWithText("Add current position").performClick()
        // Lets the work started by the click finish before the latest toast is read.
        compose.waitForIdle()
        assertEquals(
            "GPS is switched off. Enable it in system settings and retry.",
            ShadowToast.getTextOfLatestToast()
        )
        compose.onNodeWithText("Name this position").assertDoesNotExist()
    }

    @Test
    fun addWithoutPermissionAsksForItAndToastsOnRefusal() {
        val scenario = launcher.launch(permission = false)
        compose.onNodeWithText("Add current position").performClick()
        // Runs on the activity's thread. The shadow records the last permission request, which is
        // checked here against the exact order of LOCATION_PERMISSIONS.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(LOCATION_PERMISSIONS.toList(), request.requestedPermissions.toList())
            val denied = IntArray(LOCATION_PERMISSIONS.size) { PackageManager.PERMISSION_DENIED }
            // Answers the request the way the system would, with a denial for every permission
            // asked for.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        }
        compose.waitForIdle()
        assertEquals(
            "Location permission is required to save your position.",
            ShadowToast.getTextOfLatestToast()
        )
        compose.onNodeWithText("Name this position").assertDoesNotExist()
    }

    @Test
    fun fullStorageDisablesTheButtonAndShowsTheHint() {
        // Ten points with ids 1 to 10 fill storage to the limit.
        launcher.launch((1L..10L).map { point(it, "P$it", 0.0, it.toDouble()) })
        compose.onNodeWithText("10/10 stored positions").assertIsDisplayed()
        // At the limit the add button is relabelled and disabled, and a hint explains how to free
        // a slot.
        compose.onNodeWithText("Storage full (10 points)").assertIsNotEnabled()
        compose.onNodeWithText("Maximum of 10 reached — delete a point to add another.").assertIsDisplayed()
    }
}
