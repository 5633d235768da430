/*
 * Bridges the Garmin Connect IQ SDK to JavaScript as an Expo module. The JS side first calls
 * connect to initialise the SDK. It then calls getConnectedDevices or loadExistingDevices to fill
 * the device list and subscribe to status events, and connectDevice to pick one device and tell
 * the watch app the phone is there. sendMessage, getApplicationInfo and unregisterDevice then act
 * on that chosen device (mDevice) and the current IQApp. Several calls store their promise in a
 * field and return, and the SDK listener callbacks in this class settle it later and clear the
 * field.
 */
package eu.brirefen.garminwatch

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.os.bundleOf
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Optional

/**
 * Acts as its own listener for every SDK callback it registers, so all device, app, message and
 * SDK events land in the overrides below and share these fields with the exported functions.
 */
class GarminWatchModule : Module(), ConnectIQ.IQDeviceEventListener,
    ConnectIQ.IQApplicationEventListener, ConnectIQ.IQSendMessageListener,
    ConnectIQ.ConnectIQListener, ConnectIQ.IQApplicationInfoListener {

    private val NAME = "GarminWatch"
    private val APP_ID = "YOUR_CONNECT_IQ_APP_ID"

    /**
     * Device store that connectDevice searches by identifier; loadExistingDevices appends to it
     * and getConnectedDevices replaces it wholesale.
     */
    private var devices = mutableListOf<IQDevice>()
    /**
     * Starts as the default SDK instance; connect replaces it with the wireless instance that
     * every later call uses, so connect must run before the other functions.
     */
    private var mConnectIQ: ConnectIQ = ConnectIQ.getInstance()
    /**
     * Target watch app; onApplicationInfoReceived swaps in the app object returned by the SDK, and
     * all sends and app registrations use whichever object is current.
     */
    private var mApp: IQApp = IQApp(APP_ID)
    /**
     * Device chosen by connectDevice; while it is null, sendMessage, getApplicationInfo and
     * unregisterDevice reject with DEVICE_NOT_SET. Several failure and shutdown callbacks reset it
     * to null.
     */
    private var mDevice: IQDevice? = null
    /**
     * Each of these fields holds at most one pending promise; a new call overwrites the stored
     * one, and the matching callback settles it once and then sets the field back to null.
     */
    private var messageStatusPromise: Promise? = null
    private var onAppStatusPromise: Promise? = null
    private var onSdkStatusPromise: Promise? = null

    companion object {
        /**
         * Set only by the first instance constructed; later instances leave it pointing at the
         * first.
         */
        var INSTANCE: GarminWatchModule? = null
    }

    init {
        if (INSTANCE == null) {
            INSTANCE = this
        }
    }

    /**
     * Builds the JS array with one map per device, holding deviceId (the numeric identifier as a
     * string), name and status; the status is queried from the SDK at call time.
     */
    private fun getFormattedDevices(connectedDevices: MutableList<IQDevice>): WritableArray {
        val formattedDevices = WritableNativeArray()
        for (device in connectedDevices) {

            val deviceStatus = mConnectIQ.getDeviceStatus(device)
            val deviceMap = WritableNativeMap().apply {
                putString("deviceId", device.deviceIdentifier.toString())
                putString("name", device.friendlyName)
                putString("status", deviceStatus.name)
            }

            formattedDevices.pushMap(deviceMap)
        }

        return formattedDevices
    }


    /**
     * Opens the store listing through an ACTION_VIEW intent; the safe-call chain means nothing
     * happens when there is no current activity.
     */
    private fun openGarminConnectStorePage() {
        appContext.currentActivity?.window?.context?.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.garmin.android.apps.connectmobile")
            )
        )
    }


    override fun definition() = ModuleDefinition {
        Name(NAME)

        // Event names JS may subscribe to; onSdkReady carries isReady true or false, and onChange
        // the value given to setValueAsync.
        Events("onMessageReceived", "onDeviceStatusChanged", "onSdkReady", "onChange")


        /**
         * Init Garmin connect SDK
         *
         * @return Promise
         */
        AsyncFunction("connect") { promise: Promise ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()

            // This promise stays pending until the SDK calls onSdkReady or onInitializeError.
            onSdkStatusPromise = promise

            mConnectIQ =
                ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS)

            // Passing this module as the ConnectIQListener is what routes the initialisation
            // result to the callbacks below.
            mConnectIQ.initialize(context, false, this@GarminWatchModule)

        }



        /**
         * Install Garmin Connect Mobile app
         *
         * @return Promise
         */
        AsyncFunction("installGCMApp") { promise: Promise ->

            AlertDialog.Builder(appContext.currentActivity!!)
                .setMessage("Garmin Connect Mobile is needed, do you want to install")
                .setPositiveButton("Yes") { _, _ ->
                    openGarminConnectStorePage()
                }
                .setNegativeButton("No", null)
                .create()
                .show()

            // Resolves right away, before the user answers the dialog, so the promise carries no
            // choice.
            promise.resolve(null)

        }


        /**
         * Load existing devices
         */
        AsyncFunction("loadExistingDevices") { existingDevices: ReadableArray, promise: Promise ->
            try {
                Log.d("loadExistingDevices", "Loading existing devices")

                // Each entry must be a map with uuid and friendlyName, for example a uuid of
                // "3456" becomes 3456L. A missing uuid turns into the text "null", whose toLong
                // throws and sends the whole call to the NO_EXISTING_DEVICES rejection. Devices
                // handled before the throwing entry stay in the store and stay registered.
                for (i in 0 until existingDevices.size()) {
                    val existingDevice = existingDevices.getMap(i)
                    val deviceId = existingDevice?.getString("uuid").toString().toLong()
                    val deviceName = existingDevice?.getString("friendlyName")

                    val device = IQDevice(deviceId, deviceName)
                    Log.d("loadExistingDevices", "device loaded : ${device.friendlyName}")

                    // Add to local store
                    devices.add(device)

                    // Subscribe events
                    mConnectIQ.registerForDeviceEvents(device, this@GarminWatchModule)
                }

                promise.resolve(null)

            } catch (e: Exception) {
                promise.reject(CodedException("NO_EXISTING_DEVICES"))
            }
        }


        /**
         * Connect to a Device and notify the watch app
         *
         * @param deviceIdentifier
         * @return Promise
         */
        AsyncFunction("connectDevice") { deviceIdentifier: String, promise: Promise ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Rejects when SDK_INT is below N; the stream and Optional calls below need N.
                promise.reject(CodedException("REQUIRE_MIN_ANDROID_24"))
            } else {

                try {
                    Log.d("connectDevice", "connecting device : ${deviceIdentifier}")
                    // Converts the string to Long and compares it with each stored identifier, so
                    // "3456" finds the device whose deviceIdentifier is 3456L. A non-numeric
                    // string throws and is rejected through the catch below.
                    val device: Optional<IQDevice> = devices.stream()
                        .filter { d -> d.deviceIdentifier == deviceIdentifier.toLong() }
                        .findFirst()

                    if (device.isPresent) {
                        mDevice = device.get()

                        // The registration below subscribes this module to app events on the
                        // chosen device, which is what delivers watch messages to
                        // onMessageReceived.
                        Log.d("connectDevice", "Listening for events")

                        // subscribe events
                        mConnectIQ.registerForAppEvents(mDevice, mApp, this@GarminWatchModule)

                        // The message goes out with its own inline listener rather than
                        // onMessageStatus, so its status settles this call's promise and leaves
                        // messageStatusPromise untouched.
                        val message = HashMap<String, Any>()
                        message["phoneConnected"] = true

                        // Notify Watch app that phone is connected
                        mConnectIQ.sendMessage(mDevice,
                            mApp,
                            message,
                            ConnectIQ.IQSendMessageListener { _, _, appStatus ->
                                if (appStatus == ConnectIQ.IQMessageStatus.SUCCESS) {
                                    promise.resolve(null)
                                } else {
                                    // unregister events
                                    mConnectIQ.unregisterForApplicationEvents(mDevice, mApp)

                                    // on transfer failure, check the watch app's status
                                    if (appStatus == ConnectIQ.IQMessageStatus.FAILURE_DURING_TRANSFER) {
                                        // On a transfer failure the same promise goes to
                                        // getApplicationInfoModule, so the caller gets the app
                                        // info or an APPLICATION_NOT_INSTALLED rejection, and
                                        // mDevice is kept. Any other failure clears mDevice and
                                        // rejects with the status name.
                                        getApplicationInfoModule(promise)
                                    } else {
                                        mDevice = null

                                        promise.reject(CodedException(appStatus.name))
                                    }


                                }
                            })
                    } else {
                        promise.reject(CodedException("DEVICE_NOT_FOUND"))
                    }
                } catch (e: Exception) {
                    promise.reject(CodedException(e))
                }
            }
        }


        /**
         * Load paired and connected devices
         *
         * @return Promise
         */
        AsyncFunction("getConnectedDevices") { promise: Promise ->
            try {
                // unlisten all events
                mConnectIQ.unregisterAllForEvents()

                var deviceList: WritableArray = WritableNativeArray()
                val connectedDevices: MutableList<IQDevice> = mConnectIQ.connectedDevices

                // With no connected device the call resolves with an empty array and keeps the
                // previous store, although all of its event registrations were already dropped
                // above.
                if (connectedDevices.size > 0) {
                    // The store is replaced, not merged, so devices added by loadExistingDevices
                    // that are not connected now can no longer be found by connectDevice.
                    devices = connectedDevices // add devices to the store
                    deviceList = getFormattedDevices(connectedDevices)

                    // All registrations were dropped at the start of this call, so each connected
                    // device ends up registered once.
                    for (device in connectedDevices) {
                        mConnectIQ.registerForDeviceEvents(device, this@GarminWatchModule)
                    }
                }

                promise.resolve(deviceList)
            } catch (e: Exception) {
                promise.reject(CodedException(e))
            }

        }



        /**
         * Unregister Device
         *
         * Unregister current device events
         *
         * @return Promise
         */
        AsyncFunction("unregisterDevice") { promise: Promise ->
            try {
                // Same version gate as connectDevice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    promise.reject(CodedException("REQUIRE_MIN_ANDROID_24"))
                } else {
                    if (mDevice != null) {
                        Log.d(
                            "unregisterDevice",
                            "Unregister events for device ${mDevice?.friendlyName}"
                        )

                        // Unregister event from this devices
                        val message = HashMap<String, Any>()
                        // The listener below ignores the send status, so unregistering and
                        // clearing mDevice happen whether or not the watch received this message.
                        message["phoneConnected"] = false

                        mConnectIQ.sendMessage(mDevice,
                            mApp,
                            message,
                            ConnectIQ.IQSendMessageListener { _, _, _ ->
                                try {
                                    mConnectIQ.unregisterForApplicationEvents(mDevice, mApp)
                                    mDevice = null

                                    promise.resolve(null)
                                } catch (e: Exception) {
                                    promise.reject(CodedException("UNREGISTER_DEVICE_FAILED"))
                                }
                            })


                    } else {
                        promise.reject(CodedException("DEVICE_NOT_SET"))
                    }
                }
            } catch (e: Exception) {
                promise.reject(CodedException(e))
            }
        }


        /**
         * Unregister all devices events
         *
         * @return Promise
         */
        AsyncFunction("unregisterAll") { promise: Promise ->
            try {
                // Drops every device and app registration, so status and message events stop until
                // devices are loaded again; mDevice stays set.
                mConnectIQ.unregisterAllForEvents()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject(CodedException("UNREGISTER_ALL_DEVICES_FAILED"))
            }
        }


        /**
         * Get app info
         *
         * @return Promise
         */
        AsyncFunction("getApplicationInfo", ::getApplicationInfoModule)

        // Emits an onChange event carrying the given value.
        AsyncFunction("setValueAsync") { value: String ->
            // Send an event to JavaScript.
            sendEvent("onChange", mapOf(
                "value" to value
            ))
        }


        /**
         * Send messages to watch app
         *
         * @param messageJson
         * @return Promise
         */
        AsyncFunction("sendMessage", ::sendMessageModule)



    }

    /**
     * Shared by the getApplicationInfo export and the transfer-failure path of connectDevice. It
     * parks the promise in onAppStatusPromise and returns, and onApplicationInfoReceived or
     * onApplicationNotInstalled settles it.
     */
    private fun getApplicationInfoModule(promise: Promise) {
        try {

            if (mDevice == null) {
                promise.reject(CodedException("DEVICE_NOT_SET"))
            } else {
                onAppStatusPromise = promise
                mConnectIQ.getApplicationInfo(
                    APP_ID,
                    mDevice,
                    this@GarminWatchModule
                )
            }

        } catch (e: Exception) {
            promise.reject(CodedException("GET_APPLICATION_INFO_FAILED"))
        }
    }

    override fun onApplicationInfoReceived(app: IQApp) {
        // Replaces the target app with the SDK's object, so later sends and registrations use it
        // even when no promise is waiting.
        mApp = app


        val info = WritableNativeMap().apply {
            // Result map: status and displayName as the SDK reports them, and version as a string.
            putString("status", app.status.name)
            putString("version", app.version().toString())
            putString("displayName", app.displayName)
        }

        if (onAppStatusPromise == null) {
            return
        }

        onAppStatusPromise!!.resolve(info)

        onAppStatusPromise = null

    }

    override fun onApplicationNotInstalled(applicationId: String) {
        // Clears the selected device whether or not a promise is waiting, so device-bound calls
        // reject with DEVICE_NOT_SET until connectDevice runs again.
        mDevice = null

        if (onAppStatusPromise == null) {
            return
        }

        onAppStatusPromise!!.reject(CodedException("APPLICATION_NOT_INSTALLED"))
        onAppStatusPromise = null
    }


    /**
     * Gson parses every JSON number into an untyped map as a Double, so this copies the map and
     * truncates numbers to Int: 3.0 becomes 3 and 2.7 becomes 2. Nested maps are converted
     * recursively, and lists one level deep (their numbers and maps). Strings, booleans, null
     * values and lists inside lists stay as they are.
     */
    private fun getFormattedMessage(message: Map<String, Any>): Map<String, Any> {
        val formattedMessage = message.toMutableMap()

        message.forEach { (key, value) ->

            if (value == null) return@forEach

            if (value is Number) {
                formattedMessage[key] = value.toInt()
            } else if (value is Map<*, *>) {
                formattedMessage[key] = getFormattedMessage(value as Map<String, Any>)
            } else if (value is List<*>) {
                val newList = value.map {
                    if (it is Number) {
                        it.toInt()
                    } else if (it is Map<*, *>) {
                        getFormattedMessage(it as Map<String, Any>)
                    } else {
                        it
                    }
                }

                formattedMessage[key] = newList
            }

        }

        return formattedMessage
    }


    /**
     * Parses the JSON text, normalises its numbers and sends it to the selected device; the
     * promise waits in messageStatusPromise until onMessageStatus settles it.
     */
    private fun sendMessageModule(messageJson: String, promise: Promise) {
        try {
            if (mDevice == null) {
                promise.reject(CodedException("DEVICE_NOT_SET"))
            } else {
                val gson = Gson()

                // The input must be a JSON object; malformed text throws and is rejected with the
                // caught exception.
                val messageMap = gson.fromJson<HashMap<String, Any>>(
                    messageJson,
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )

                val message = getFormattedMessage(messageMap)

                messageStatusPromise = promise

                mConnectIQ.sendMessage(
                    mDevice,
                    mApp,
                    message,
                    this@GarminWatchModule
                )
            }
        } catch (e: Exception) {
            promise.reject(CodedException(e))
        }
    }

    /**
     * Reads only the first element of messageData, as a map with a String MessageType, a non-null
     * MessagePayload and an Int timestamp. These three values are copied under "message" and sent
     * to JS as onMessageReceived; other elements and keys are dropped.
     */
    override fun onMessageReceived(
        device: IQDevice?,
        app: IQApp?,
        messageData: MutableList<Any>?,
        status: ConnectIQ.IQMessageStatus?
    ) {

        val eventData = HashMap<String, Any>()
        val message = messageData?.get(0) as Map<String, Any>

        val json = HashMap<String, Any?>()
        json["MessageType"] = message["MessageType"] as String
        json["MessagePayload"] = message["MessagePayload"]!!
        json["timestamp"] = message["timestamp"] as Int

        eventData["message"] = json

        sendEvent("onMessageReceived", eventData)

    }


    override fun onDeviceStatusChanged(iqDevice: IQDevice, iqDeviceStatus: IQDevice.IQDeviceStatus) {
        // Carries the same deviceId, status and name fields that getFormattedDevices returns.
        sendEvent("onDeviceStatusChanged", bundleOf("deviceId" to iqDevice.deviceIdentifier.toString(), "status" to iqDeviceStatus.name, "name" to iqDevice.friendlyName))
    }

    override fun onMessageStatus(
        iqDevice: IQDevice,
        iqApp: IQApp,
        iqMessageStatus: ConnectIQ.IQMessageStatus
    ) {

        // Only sendMessageModule fills this promise; it resolves with the status name for every
        // outcome, failures included, so JS has to check the string.
        if (messageStatusPromise == null) {
            return
        }

        messageStatusPromise!!.resolve(iqMessageStatus.name)
        messageStatusPromise = null

    }

    override fun onSdkReady() {
        // The onSdkReady event and the resolve happen only when a connect call is waiting; a ready
        // callback with no pending promise emits nothing.
        if (onSdkStatusPromise == null) {
            return
        }

        sendEvent("onSdkReady", bundleOf("isReady" to true))

        onSdkStatusPromise!!.resolve(null)
        onSdkStatusPromise = null

        Log.d("onSdkReady", "SDK Ready")
    }

    override fun onInitializeError(iqSdkErrorStatus: ConnectIQ.IQSdkErrorStatus) {
        Log.d("onInitializeError", "Init SDK Error :  ${iqSdkErrorStatus.name}")
        // The selected device is cleared even when nothing is pending; the isReady false event and
        // the rejection go out only when a connect call is waiting.
        mDevice = null

        if (onSdkStatusPromise == null) {
            return
        }

        sendEvent("onSdkReady", bundleOf("isReady" to false))
        onSdkStatusPromise!!.reject(CodedException(iqSdkErrorStatus.name))
        onSdkStatusPromise = null
    }

    override fun onSdkShutDown() {
        // Unlike the ready and error callbacks, this event is always sent, and the selected device
        // is dropped, so device-bound calls reject until connectDevice runs again.
        sendEvent("onSdkReady", bundleOf("isReady" to false))
        Log.d("onSdkShutDown", "SDK shut down")

        mDevice = null
    }


}
