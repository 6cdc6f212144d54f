/*
 * Tests the detail screen through the running activity. Each test launches with two stored points,
 * taps Home base in the list and then acts on the detail page. Results are checked both on screen
 * and in storage through storedPoints, so a rename or a delete must reach persistence and not only
 * the UI. The maps test walks the three outcomes of opening a geo link: a pinned maps app, any app
 * that resolves the link, and a toast when none does.
 */
package net.melnevex.gpspoints

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PointDetailScreenTest {
    /**
     * An empty rule launches nothing itself and attaches to whichever activity AppLauncher starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val launcher = AppLauncher()

    private val home = point(3, "Home base", 52.52, 13.405)
    /**
     * The expected link holds the coordinates, zoom 17 and a label with the name percent-encoded,
     * so the space in Home base becomes %20.
     */
    private val geoUri = "geo:52.52,13.405?z=17&q=52.52,13.405(Home%20base)"

    /**
     * Seeds ids 3 and 4 so the list shows 2/10, then opens the Home base row.
     */
    private fun openHome() = launcher.launch(listOf(home, point(4, "Car", 1.0, 2.0))).also {
        compose.onNodeWithText("Home base").performClick()
    }

    @Test
    fun openShowsThePointAndBackReturnsToTheList() {
        openHome()
        compose.onNodeWithText("52.520000, 13.405000").assertIsDisplayed()
        // Back is checked both ways, with the top-bar button here and the system back press below.
        // Each must land on the list with the count unchanged.
        compose.onNodeWithText("\u2190 Back").performClick()
        compose.onNodeWithText("2/10 stored positions").assertIsDisplayed()

        compose.onNodeWithText("Car").performClick()
        compose.onNodeWithText("1.000000, 2.000000").assertIsDisplayed()
        Espresso.pressBack()
        compose.onNodeWithText("2/10 stored positions").assertIsDisplayed()
    }

    @Test
    fun renameSavesATrimmedNameAndIgnoresABlankOne() {
        openHome()
        // Replaces the whole field and pads the name with spaces, so the stored value shows that
        // trimming happened.
        compose.onNodeWithText("Name").performTextReplacement("  Cabin ")
        compose.onNodeWithText("Save name").performClick()
        compose.onNodeWithText("Name").performTextReplacement("   ")
        compose.onNodeWithText("Save name").performClick()
        // The blank second save must not overwrite the first, so storage still holds Cabin.
        assertEquals("Cabin", storedPoints().first { it.id == 3L }.name)

        compose.onNodeWithText("\u2190 Back").performClick()
        compose.onNodeWithText("Cabin").assertIsDisplayed()
    }

    @Test
    fun deleteRemovesThePointAndShowsTheList() {
        openHome()
        compose.onNodeWithText("Delete point").performClick()
        compose.onNodeWithText("1/10 stored positions").assertIsDisplayed()
        compose.onNodeWithText("Home base").assertDoesNotExist()
        assertEquals(listOf(4L), storedPoints().map { it.id })
    }

    @Test
    fun openInMapsTriesTheMapsAppThenAnyAppThenToasts() {
        openHome()
        compose.onNodeWithText("Open in maps").performClick()
        // With activity checking off, the pinned intent is recorded as started even though no app
        // is installed to handle it.
        val pinned = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pinned.action)
        assertEquals(geoUri, pinned.data.toString())
        assertEquals("com.google.android.apps.maps", pinned.`package`)

        // With activities checked, only an unpinned geo viewer is known: the fallback reaches it.
        shadowOf(app).checkActivities(true)
        val viewer = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.viewer"; name = "Viewer" }
        }
        // The viewer is registered for the intent without a package, which is the form the
        // fallback sends, so the pinned intent still resolves to nothing.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)), viewer)
        compose.onNodeWithText("Open in maps").performClick()
        val unpinned = shadowOf(app).nextStartedActivity
        assertEquals(geoUri, unpinned.data.toString())
        // A null package shows that the fallback dropped the pin and left the choice of app to the
        // system.
        assertEquals(null, unpinned.`package`)

        // With the viewer removed neither intent resolves, so the third click ends in the toast
        // instead of a started activity.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)), "org.example.viewer")
        compose.onNodeWithText("Open in maps").performClick()
        assertTrue(ShadowToast.showedToast("No app can open this link."))
    }
}
