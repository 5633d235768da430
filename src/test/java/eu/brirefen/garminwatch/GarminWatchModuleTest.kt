package eu.brirefen.garminwatch

import android.content.DialogInterface
import android.content.Intent
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.garmin.android.apps.connectmobile.connectiq.ConnectIQService
import com.garmin.android.apps.connectmobile.connectiq.Watch
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus.CONNECTED
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus.NOT_CONNECTED
import host.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class GarminWatchModuleTest : HostTest() {
    /**
     * Key under which fenix lists the watch app; the module must use this id to reach the app and
     * to hear from it.
     */
    private val appId = "YOUR_CONNECT_IQ_APP_ID"
    private val module = host.create(GarminWatchModule())
    /**
     * Version 3 here is what getApplicationInfo later reports as "3"; venu's empty map is what
     * makes connectDevice reject with APPLICATION_NOT_INSTALLED.
     */
    private val fenix = Watch(3456, "fenix 7", CONNECTED, mapOf(appId to 3))
    private val venu = Watch(7890, "venu 2", CONNECTED, emptyMap())

    /**
     * Installs at version 10617, which connect accepts, and returns the service so a test can
     * change a watch's status or make the watch app send.
     */
    private fun connected(): ConnectIQService {
        val gcm = ConnectIQService.install(app, 10617).apply { watches += listOf(fenix, venu) }
        assertNull(module.call("connect").error)
        return gcm
    }

    /**
     * Defaults to fenix; clearing the events afterwards leaves only the events of the step under
     * test.
     */
    private fun chosen(deviceId: String = "3456") = connected().also {
        module.call("getConnectedDevices")
        assertNull(module.call("connectDevice", deviceId).error)
        events.clear()
    }

    /**
     * Unpacks the native array of native maps into plain maps so they compare with assertEquals.
     */
    private fun values(result: Any?) = (result as WritableNativeArray).values.map { (it as WritableNativeMap).values }

    @Test
    fun connectReportsTheSdkReady() {
        connected()
        assertEquals(listOf(mapOf("isReady" to true)), bodies("onSdkReady"))
    }

    @Test
    fun connectRejectsWithoutAnUpToDateGarminConnect() {
        // Without the package connect rejects; at 10616, one below the version connected()
        // installs, it asks for an upgrade; each failure still emits isReady false, hence two
        // events.
        assertEquals("GCM_NOT_INSTALLED", module.call("connect").error)
        ConnectIQService.install(app, 10616)
        assertEquals("GCM_UPGRADE_NEEDED", module.call("connect").error)
        assertEquals(listOf(mapOf("isReady" to false), mapOf("isReady" to false)), bodies("onSdkReady"))
    }

    @Test
    fun installGCMAppAsksThenOpensTheStorePage() {
        // The call resolves at once; the store page opens only after Yes on the dialog, and idle
        // lets the click's work on the main looper run first.
        assertNull(module.call("installGCMApp").error)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Garmin Connect Mobile is needed, do you want to install", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.garmin.android.apps.connectmobile", intent.dataString)
    }

    @Test
    fun getConnectedDevicesListsAndWatchesThem() {
        connected()
        val devices = module.call("getConnectedDevices").value
        // Device ids come back as decimal strings of the watch ids.
        assertEquals(listOf(mapOf("deviceId" to "3456", "name" to "fenix 7", "status" to "CONNECTED"),
            mapOf("deviceId" to "7890", "name" to "venu 2", "status" to "CONNECTED")), values(devices))
        // One status event per listed watch, so two.
        assertEquals(2, bodies("onDeviceStatusChanged").size)
    }

    @Test
    fun loadExistingDevicesStoresThemAndRejectsAnEntryWithoutUuid() {
        connected()
        val stored = listOf(mapOf("uuid" to "3456", "friendlyName" to "fenix 7"))
        assertNull(module.call("loadExistingDevices", stored).error)
        // The stored entry has no status, so CONNECTED must come from the service's current state
        // for that watch.
        assertEquals(mapOf("deviceId" to "3456", "status" to "CONNECTED", "name" to "fenix 7"), bodies("onDeviceStatusChanged").single())
        assertNull(module.call("connectDevice", "3456").error)
        // An entry without uuid makes the whole call reject.
        assertEquals("NO_EXISTING_DEVICES", module.call("loadExistingDevices", listOf(mapOf("friendlyName" to "x"))).error)
    }

    @Test
    fun connectDeviceTellsTheWatchAppThePhoneIsThere() {
        chosen()
        assertEquals(listOf(mapOf("phoneConnected" to true)), fenix.received)
    }

    @Test
    fun connectDeviceFailures() {
        connected()
        module.call("getConnectedDevices")
        // 5555 matches no paired watch.
        assertEquals("DEVICE_NOT_FOUND", module.call("connectDevice", "5555").error)
        assertEquals("APPLICATION_NOT_INSTALLED", module.call("connectDevice", "7890").error)
        assertEquals("DEVICE_NOT_SET", module.call("getApplicationInfo").error)
        // A watch that is not connected fails the transfer, so the app as Garmin Connect knows it answers.
        fenix.status = NOT_CONNECTED
        val info = module.call("connectDevice", "3456").value as WritableNativeMap
        assertEquals(mapOf("status" to "INSTALLED", "version" to "3", "displayName" to ""), info.values)
        assertTrue(fenix.received.isEmpty())
    }

    @Test
    fun sendMessageSendsNumbersAsInts() {
        // With no device chosen yet the call rejects before any JSON is parsed.
        assertEquals("DEVICE_NOT_SET", module.call("sendMessage", "{}").error)
        chosen()
        // Numbers reach the watch as whole numbers cut toward zero, nested lists and maps
        // included: 3.0 gives 3, 1.5 gives 1, 2.7 gives 2.
        val sent = module.call("sendMessage", """{"score": 3.0, "laps": [1.5, {"km": 2.7}], "name": "run"}""")
        assertEquals("SUCCESS", sent.value)
        assertEquals(mapOf("score" to 3, "laps" to listOf(1, mapOf("km" to 2)), "name" to "run"), fenix.received.last())
        // Bad JSON rejects with a message that names the parser's MalformedJson failure.
        assertTrue(module.call("sendMessage", "{not json").error!!.contains("MalformedJson"))
    }

    @Test
    fun getApplicationInfoDescribesTheWatchApp() {
        chosen()
        val info = module.call("getApplicationInfo").value as WritableNativeMap
        assertEquals(mapOf("status" to "INSTALLED", "version" to "3", "displayName" to ""), info.values)
    }

    @Test
    fun watchEventsReachJavaScript() {
        val gcm = chosen()
        // Both steps arrive at the module as broadcasts, so idle must run before the events are
        // read.
        gcm.appSends(3456, appId, mapOf("MessageType" to "workout", "MessagePayload" to mapOf("hr" to 142), "timestamp" to 1765880000))
        gcm.setStatus(3456, NOT_CONNECTED)
        idle()
        assertEquals(mapOf("message" to mapOf("MessageType" to "workout", "MessagePayload" to mapOf("hr" to 142), "timestamp" to 1765880000)),
            bodies("onMessageReceived").single())
        assertEquals(mapOf("deviceId" to "3456", "status" to "NOT_CONNECTED", "name" to "fenix 7"), bodies("onDeviceStatusChanged").single())
        // Disconnecting the bound service makes the module report the SDK not ready and forget the
        // chosen device.
        gcm.shutDown()
        assertEquals(listOf(mapOf("isReady" to false)), bodies("onSdkReady"))
        assertEquals("DEVICE_NOT_SET", module.call("sendMessage", "{}").error)
    }

    @Test
    fun unregisterDeviceSaysGoodbyeAndStopsMessages() {
        val gcm = chosen()
        assertNull(module.call("unregisterDevice").error)
        // The goodbye is the last message the watch app receives before the module unregisters.
        assertEquals(mapOf("phoneConnected" to false), fenix.received.last())
        gcm.appSends(3456, appId, mapOf("MessageType" to "late"))
        idle()
        assertTrue(bodies("onMessageReceived").isEmpty())
        assertEquals("DEVICE_NOT_SET", module.call("unregisterDevice").error)
    }

    @Test
    fun unregisterAllStopsStatusEvents() {
        val gcm = chosen()
        assertNull(module.call("unregisterAll").error)
        // venu is not the chosen watch, so this checks that status listening stopped for every
        // watch.
        gcm.setStatus(7890, NOT_CONNECTED)
        idle()
        assertTrue(bodies("onDeviceStatusChanged").isEmpty())
    }

    @Test
    fun setValueAsyncEmitsOnChange() {
        assertNull(module.call("setValueAsync", "hello").error)
        assertEquals(listOf(mapOf("value" to "hello")), bodies("onChange"))
    }
}
