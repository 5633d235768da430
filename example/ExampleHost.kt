/*
 * The start: plays the Expo host's part under Robolectric. It creates the three modules through
 * the Expo stand-in with the application and an activity, runs OnCreate, then takes the steps of
 * a JSON input file (system property "input") in order: "Module.function": [args] calls an
 * exported function as JavaScript would; the other steps set up the stand-ins. It prints every
 * result, rejection and event, and what the stand-ins report. Steps:
 *   {"garminConnect": {"version": 10617, "watches": [{"id": 1, "name": "n", "status": "CONNECTED",
 *     "apps": {"APP_ID": 3}}]}}       Garmin Connect installed (leave out: absent)
 *   {"watchStatus": {"id": 1, "status": "NOT_CONNECTED"}}, {"watchSends": {"id": 1, "app": "APP_ID",
 *     "message": {...}}}, {"garminShutdown": true}
 *   {"googleAccount": "a@b.c"}, {"cancelPicker": true}
 *   {"sensor": true}, {"heading": 90.5}   the rotation sensor, and the phone turned to a heading
 *   {"pressButton": "Yes"}                a button of the dialog on screen
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.garmin.android.apps.connectmobile.connectiq.ConnectIQService
import com.garmin.android.apps.connectmobile.connectiq.Watch
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import eu.brirefen.garminwatch.GarminWatchModule
import eu.brirefen.googlesignin.GoogleSigninModule
import expo.modules.compass.CompassModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import standin.ShadowCredentialManager
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()

    /** What the JavaScript side would see: bridge and Android containers as JSON. */
    private fun js(value: Any?): Any? = when (value) {
        is Bundle -> value.keySet().associateWith { js(value.get(it)) }
        is Map<*, *> -> value.mapValues { js(it.value) }
        is WritableNativeMap -> js(value.values)
        is WritableNativeArray -> value.values.map(::js)
        is List<*> -> value.map(::js)
        is String, is Number, is Boolean, null -> value
        else -> null
    }

    private fun print(line: String) = synchronized(this) { println(line) }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = AppContext(app, activity) { module, name, body -> print("  event ${module.name}.$name ${gson.toJson(js(body))}") }
        val modules = listOf(GarminWatchModule(), GoogleSigninModule(), CompassModule()).map(host::create).associateBy { it.name }
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        var garmin: ConnectIQService? = null
        var dialog: AlertDialog? = null
        var signedIn: String? = null
        val received = mutableMapOf<Watch, Int>()

        val steps = gson.fromJson(File(System.getProperty("input")).readText(), List::class.java) as List<Map<String, Any?>>
        for (step in steps) {
            val (kind, value) = step.entries.first()
            val args = value as? Map<String, Any?> ?: emptyMap()
            print("> ${gson.toJson(step)}")
            when (kind) {
                "garminConnect" -> garmin = ConnectIQService.install(app, (args["version"] as Number).toInt()).apply {
                    (args["watches"] as List<Map<String, Any?>>).forEach {
                        watches += Watch(it["id"] as Long, it["name"] as String, IQDeviceStatus.valueOf(it["status"] as String),
                            (it["apps"] as Map<String, Number>).mapValues { app -> app.value.toInt() })
                    }
                }
                "watchStatus" -> garmin!!.setStatus(args["id"] as Long, IQDeviceStatus.valueOf(args["status"] as String))
                "watchSends" -> garmin!!.appSends(args["id"] as Long, args["app"] as String, args["message"]!!)
                "garminShutdown" -> garmin!!.shutDown()
                "googleAccount" -> shadowOf(android.accounts.AccountManager.get(app)).addAccount(android.accounts.Account(value as String, "com.google"))
                "cancelPicker" -> ShadowCredentialManager.userCancels = value as Boolean
                "sensor" -> sensorManager.addSensor(sensor)
                "heading" -> {
                    // A turn about the vertical axis; the compass heading grows clockwise.
                    val half = -Math.toRadians((value as Number).toDouble()) / 2
                    sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())).setTimestamp(System.nanoTime()).build())
                }
                "pressButton" -> listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                    .map { dialog!!.getButton(it) }.first { it.text == value }.performClick()
                else -> {
                    val (module, function) = kind.split('.')
                    val call = modules[module]?.definitionData?.functions?.get(function)
                    call?.invoke(value as List<Any?>, object : Promise {
                        override fun resolve(value: Any?) = print("  $kind resolved ${gson.toJson(js(value))}")
                        override fun reject(exception: CodedException) = print("  $kind rejected ${exception.message}")
                    }) ?: print("  $kind is not a function")
                }
            }
            // Let the main looper run, and give background work (the sign-in) time to answer.
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(30)
            }
            garmin?.watches?.forEach { watch ->
                watch.received.drop(received[watch] ?: 0).forEach { print("  watch ${watch.device.friendlyName} received ${gson.toJson(it)}") }
                received[watch] = watch.received.size
            }
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it != dialog }?.let {
                dialog = it
                print("  dialog shown: ${shadowOf(it).message}")
            }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { print("  activity started: ${it.action} ${it.data}") }
            val nowSignedIn = ShadowCredentialManager.signedIn
            if (nowSignedIn != signedIn) print(if (nowSignedIn != null) "  signed in: $nowSignedIn" else "  signed out: $signedIn")
            signedIn = nowSignedIn
        }
    }
}
