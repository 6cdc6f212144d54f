/*
 * Tests the pointing screen, reached from the list through the detail page of a single target at
 * latitude 0, longitude 0.01. With a rotation-vector sensor and a fix in place, it expects a
 * distance, a bearing and a smoothed heading. It also checks that the screen keeps the display on
 * only while it is shown. The other tests expect a card in place of the readings when GPS is off
 * or the permission is missing.
 */
package net.melnevex.gpspoints

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PointToScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val launcher = AppLauncher()

    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun openPointTo(permission: Boolean = true, gpsOn: Boolean = true) =
        launcher.launch(listOf(point(5, "Summit", 0.0, 0.01)), permission, gpsOn).also {
            compose.onNodeWithText("Summit").performClick()
            compose.onNodeWithText("Point to").performClick()
        }

    /**
     * Reads the window flags inside onActivity, on the activity's thread, and copies them out
     * before testing the keep-screen-on bit.
     */
    private fun keepsScreenOn(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): Boolean {
        var flags = 0
        scenario.onActivity { flags = it.window.attributes.flags }
        return flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    }

    @Test
    fun aFreshFixShowsDistanceBearingAndHeadingWhileTheScreenStaysOn() {
        // The sensor is added before launch so that it is present when the screen looks for a
        // rotation-vector sensor.
        val rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(rotationVector)
        val scenario = openPointTo()
        compose.onNodeWithText("Searching for satellites\u2026").assertIsDisplayed()
        assertEquals(true, keepsScreenOn(scenario))

        // Seen from 0, 0, the target lies due east at a bearing of 90°. A hundredth of a degree
        // along the equator is about 1111.95 m, which shows as 1112 m.
        deliverFix(0.0, 0.0)
        // The phone held upright, its back facing 60°: the smoothed heading moves a quarter of the way.
        val upright60 = floatArrayOf(0.6123724f, -0.3535534f, -0.3535534f, 0.6123724f)
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rotationVector, upright60).setTimestamp(1L).build()
        )
        compose.onNodeWithText("1112 m").assertIsDisplayed()
        compose.onNodeWithText("to \u201cSummit\u201d").assertIsDisplayed()
        // Starting from 0, a quarter of the 60° reading gives the 15° shown.
        compose.onNodeWithText("Target bearing 90\u00B0 \u00B7 Your heading 15\u00B0").assertIsDisplayed()

        compose.onNodeWithText("\u2190 Back").performClick()
        compose.onNodeWithText("1/10 stored positions").assertIsDisplayed()
        // Going back to the list clears the flag, while the same activity stays open.
        assertEquals(false, keepsScreenOn(scenario))
    }

    @Test
    fun gpsOffShowsItsCard() {
        openPointTo(gpsOn = false)
        compose.onNodeWithText("GPS is switched off").assertIsDisplayed()
    }

    @Test
    fun missingPermissionShowsItsCard() {
        openPointTo(permission = false)
        compose.onNodeWithText("Location permission needed").assertIsDisplayed()
    }
}
