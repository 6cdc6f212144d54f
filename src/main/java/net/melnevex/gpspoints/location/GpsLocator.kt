/*
 * Wraps the LocationManager GPS provider for two uses. startUpdates pushes continuous updates to
 * the onNewLocation callback until stopUpdates is called. requestSingleFix gets one fix. Both
 * check first that GPS is enabled, and both catch SecurityException when location permission is
 * missing, so callers get silence or a null result instead of a crash. Callbacks run on the main
 * thread.
 */
package net.melnevex.gpspoints.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat

class GpsLocator(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Set this before startUpdates; the listener reads it on each delivery, so replacing it sends
     * later fixes to the new callback.
     */
    var onNewLocation: ((Location) -> Unit)? = null

    private val locationListener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                onNewLocation?.invoke(location)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?,
            ) {
                // No action needed.
            }

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit
        }

    fun isGpsEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    fun startUpdates() {
        // With GPS off it returns without registering anything, so it must be called again once
        // GPS is enabled.
        if (!isGpsEnabled()) {
            return
        }

        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_UPDATE_INTERVAL_MS,
                MIN_UPDATE_DISTANCE_METERS,
                locationListener,
                Looper.getMainLooper(),
            )

            // Deliver the last known fix right away, if there is one.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { staleLocation ->
                onNewLocation?.invoke(staleLocation)
            }
        } catch (_: SecurityException) {
            // Location permission is missing; no updates are delivered.
        }
    }

    fun stopUpdates() {
        locationManager.removeUpdates(locationListener)
    }

    fun requestSingleFix(onResult: (Location?) -> Unit) {
        if (!isGpsEnabled()) {
            onResult(null)
            return
        }

        try {
            // Passes null to onResult when the platform cannot get a fix; this call is only
            // available from API level 30.
            locationManager.getCurrentLocation(
                LocationManager.GPS_PROVIDER,
                null,
                ContextCompat.getMainExecutor(appContext),
            ) { location ->
                onResult(location)
            }
        } catch (_: SecurityException) {
            onResult(null)
        }
    }

    private companion object {
        /**
         * Minimum time and distance between updates: one second and half a metre.
         */
        const val MIN_UPDATE_INTERVAL_MS = 1_000L
        const val MIN_UPDATE_DISTANCE_METERS = 0.5f
    }
}
