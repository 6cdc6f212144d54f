/*
 * Turns the device's rotation-vector sensor into a smoothed compass heading in degrees and hands
 * each new value to onHeadingChanged. start registers the listener, and every event then passes
 * through rotation matrix, axis remap, orientation angles and the low-pass filter. smoothedHeading
 * is kept across stop and start, so filtering resumes from the last heading. If the device has no
 * rotation-vector sensor, start registers nothing and the callback never fires.
 */
package net.melnevex.gpspoints.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class OrientationSensor(
    context: Context
) {
    var onHeadingChanged: ((Float) -> Unit)? = null

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Filter state in degrees within [0, 360); it starts at 0, so the first events swing in from
     * north.
     */
    private var smoothedHeading = 0f

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) {
                return
            }

            val rotationMatrix = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

            val remappedMatrix = FloatArray(9)
            // Remapping with AXIS_X and AXIS_Z gives the heading of a device held upright rather
            // than lying flat.
            SensorManager.remapCoordinateSystem(
                rotationMatrix,
                SensorManager.AXIS_X,
                SensorManager.AXIS_Z,
                remappedMatrix
            )

            val orientationAngles = FloatArray(3)
            SensorManager.getOrientation(remappedMatrix, orientationAngles)

            // getOrientation gives the azimuth in radians within [-π, π], so rawHeading spans -180
            // to 180; the filter folds it into [0, 360).
            val rawHeading = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
            smoothedHeading = applyLowPassFilter(smoothedHeading, rawHeading)
            onHeadingChanged?.invoke(smoothedHeading)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    fun start() {
        val rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(
                sensorListener,
                rotationVectorSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        }
    }

    fun stop() {
        sensorManager.unregisterListener(sensorListener)
    }

    // Moves the heading towards the target along the shorter way round the circle.
    private fun applyLowPassFilter(current: Float, target: Float): Float {
        // Adding 540 keeps the dividend positive, since target is at least -180 and current below
        // 360, giving delta in [-180, 180). For example, current 350 and target 10 give delta 20,
        // so the result is (350 + 5 + 360) % 360 = 355.
        val delta = ((target - current + 540f) % 360f) - 180f
        return (current + FILTER_STRENGTH * delta + 360f) % 360f
    }

    private companion object {
        /**
         * Share of the remaining angular gap closed on each sensor event.
         */
        const val FILTER_STRENGTH = 0.25f
    }
}
