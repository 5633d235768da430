/*
 * Exercises CompassModule by feeding rotation-vector events to the shadowed sensor manager and
 * reading headingChanged events. turnTo builds the quaternion of a turn about the vertical axis:
 * heading 90 gives a half angle of -π/4, so the values are (0, 0, -0.707, 0.707). Only the
 * rotation-vector sensor gives headings.
 */
package expo.modules.compass

import android.hardware.Sensor
import android.hardware.SensorManager
import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

class CompassModuleTest : HostTest() {
    private val module = host.create(CompassModule())
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    /** Turns the phone about the vertical axis to the given compass heading. */
    private fun turnTo(heading: Double) {
        val half = -Math.toRadians(heading) / 2
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).setTimestamp(1).build())
    }

    private fun headings() = bodies("headingChanged").map { it["newHeading"] }

    @Test
    fun startReportsHeadingsInWholeDegrees() {
        // The game rotation vector has no magnetometer, so it knows no north.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
        sensors.addSensor(sensor)
        module.call("start")
        // Headings are cut down to whole degrees, and only changes are emitted: 90.5 and 90.9 both
        // give 90, so one event, and 359.5 gives 359, not 0.
        listOf(90.5, 90.9, 270.5, 359.5).forEach(::turnTo)
        assertEquals(listOf(90, 270, 359), headings())
    }

    @Test
    fun startWithoutTheSensorReportsAnError() {
        // No sensor is registered, so start reports an error event.
        module.call("start")
        assertEquals(listOf(mapOf("error" to "Error accessing sensor")), bodies("error"))
    }

    @Test
    fun stopEndsTheEventsAndResetsTheHeading() {
        sensors.addSensor(sensor)
        module.call("start")
        turnTo(45.5)
        module.call("stop")
        turnTo(100.5)
        module.call("start")
        turnTo(45.5)
        // 100.5 after stop emits nothing, and 45 is emitted again after restart because stop reset
        // the last heading.
        assertEquals(listOf(45, 45), headings())
    }
}
