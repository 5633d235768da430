/*
 * Turns readings from the device's rotation vector sensor into a compass heading for
 * JavaScript. The exported start function registers this module as a sensor listener.
 * onSensorChanged converts each reading to whole degrees and emits headingChanged when the heading
 * moves. stop, also run when the module is destroyed, unregisters the listener and resets the last
 * heading. Failures while getting the sensor are sent as an error event rather than thrown.
 */
package expo.modules.compass

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.os.bundleOf
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CompassModule : Module(), SensorEventListener {
    private val orientations = FloatArray(3)
    /**
     * This is compared against an integer degree difference, so any change of one degree or more
     * passes.
     */
    private var mFilter: Double = 0.9
    private var mSensorManager: SensorManager? = null
    /**
     * Holds the last emitted heading in whole degrees; stop resets it to 0, so after a restart the
     * first reading is compared against 0.
     */
    private var mAzimuth = 0
    private val rotationMatrix = FloatArray(9)

    @SuppressLint("MissingPermission")
    private fun start() {
        try {
            mSensorManager = appContext.reactContext?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // The !! throws on devices without this sensor, and the catch below turns that into
            // the error event.
            val sensor: Sensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!
            mSensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        } catch (e: Exception) {
            sendEvent("error", mapOf("error" to "Error accessing sensor"))
        }
    }

    private fun stop() {
        if (mSensorManager != null) {
            mSensorManager!!.unregisterListener(this)
            mSensorManager = null
            mAzimuth = 0
        }
    }

    override fun definition() = ModuleDefinition {
        Name("Compass")
        Events("headingChanged", "error")

        Function("start") {
            start()
        }

        Function("stop") {
            stop()
        }

        OnDestroy {
            stop()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // Serialises access to the shared arrays and mAzimuth.
        synchronized(this) {
            if (event?.sensor != null && event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                // Builds the rotation matrix from the rotation vector
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

                // Get the angle of rotation around the x axis, y axis, and z axis
                SensorManager.getOrientation(rotationMatrix, orientations)

                // Orientation contains: azimuth, pitch and roll
                val azimuth: Float = orientations[0]
                val rawDegree = Math.toDegrees(azimuth.toDouble())
                // Azimuth spans -180 to 180 degrees: -90 becomes 270 and then stays 270, while 45
                // becomes 405 and then 45.
                val currentAzimuth = (rawDegree + 360).toInt().rem(360)

                // Only report changes larger than the filter threshold
                if (Math.abs(mAzimuth - currentAzimuth).toDouble() > mFilter) {
                    mAzimuth = currentAzimuth
                    sendEvent("headingChanged", bundleOf("newHeading" to currentAzimuth))
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
