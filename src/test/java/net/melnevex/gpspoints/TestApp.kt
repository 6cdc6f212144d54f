package net.melnevex.gpspoints

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.melnevex.gpspoints.data.GeoPointStorage
import net.melnevex.gpspoints.model.GeoPoint
import net.melnevex.gpspoints.utils.LOCATION_PERMISSIONS
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()
val locationManager: LocationManager get() = app.getSystemService(LocationManager::class.java)!!

/**
 * createdAtMs is fixed at 0 so that equality checks never depend on the clock.
 */
fun point(id: Long, name: String, latitude: Double, longitude: Double) =
    GeoPoint(id = id, name = name, latitude = latitude, longitude = longitude, createdAtMs = 0L)

fun storedPoints(): List<GeoPoint> = GeoPointStorage(app).loadPoints()

/** Starts MainActivity as the launcher does, and closes it after the test so that nothing it runs outlives it. */
class AppLauncher : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Stores [points] and sets the permission and the GPS switch first. */
    fun launch(
        points: List<GeoPoint> = emptyList(),
        permission: Boolean = true,
        gpsOn: Boolean = true,
    ): ActivityScenario<MainActivity> {
        // The points are written before launch, so MainActivity reads them when it starts.
        GeoPointStorage(app).savePoints(points)
        // Without the grant, the permission stays not granted, which the permission tests rely on.
        if (permission) shadowOf(app).grantPermissions(*LOCATION_PERMISSIONS)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
        // The scenario is kept so that after() can close it.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    override fun after() {
        // This is null when a test never launched, leaving nothing to close.
        scenario?.close()
    }
}

/** A fresh GPS fix, delivered to the pending single fix and to running updates. */
fun deliverFix(latitude: Double, longitude: Double) {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        // Both timestamps are set to now so that the fix reads as fresh.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(locationManager).simulateLocation(fix)
}
