/*
 * Stand-in for the Garmin Connect Mobile app and the watches paired with it, a device that cannot
 * run here. It implements the Connect IQ SDK's own binder interface, keeps the watches, their
 * status and installed watch apps, and answers the SDK from that state: return values, and the
 * broadcasts that the SDK listens for, with payloads through the SDK's own serializer. install()
 * puts it on a Robolectric phone as the package and service that the SDK binds to.
 */
package com.garmin.android.apps.connectmobile.connectiq

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.ConnectIQ.IQMessageStatus
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.garmin.android.connectiq.IQMessage
import com.garmin.android.connectiq.IQMessageHelper
import com.garmin.monkeybrains.serialization.Serializer
import org.robolectric.Shadows.shadowOf

/** A watch: its installed watch apps (application id to version) and what they received. */
class Watch(id: Long, name: String, var status: IQDeviceStatus, val apps: Map<String, Int>) {
    val device = IQDevice(id, name)
    val received = mutableListOf<Any?>()
}

class ConnectIQService(private val context: Application) : IConnectIQService.Stub() {
    val watches = mutableListOf<Watch>()
    /** Watch app id to the package and action that its messages go to, set by registerApp. */
    private val registered = mutableMapOf<String, Pair<String, String>>()

    private fun find(id: Long) = watches.find { it.device.deviceIdentifier == id }
    private fun find(device: IQDevice) = find(device.deviceIdentifier)

    private fun broadcast(action: String, pkg: String?, device: IQDevice, extras: Intent.() -> Unit) =
        context.sendBroadcast(Intent(action).setPackage(pkg).putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device).apply(extras))

    override fun getConnectedDevices() = watches.filter { it.status == IQDeviceStatus.CONNECTED }.map { it.device }
    override fun getKnownDevices() = watches.map { it.device }
    override fun getStatus(device: IQDevice) = (find(device)?.status ?: IQDeviceStatus.UNKNOWN).ordinal

    override fun registerApp(app: IQApp, action: String, pkg: String) {
        registered[app.applicationId] = pkg to action
    }

    override fun unregisterApp(app: IQApp, pkg: String) {
        registered.remove(app.applicationId)
    }

    override fun getApplicationInfo(pkg: String, action: String, device: IQDevice, appId: String) =
        broadcast(action, pkg, device) {
            putExtra(ConnectIQ.EXTRA_APPLICATION_ID, appId)
            putExtra(ConnectIQ.EXTRA_APPLICATION_VERSION, find(device)?.apps?.get(appId) ?: IQMessageHelper.INVALID_APP_VERSION)
        }

    override fun sendMessage(message: IQMessage, device: IQDevice, app: IQApp) {
        val watch = find(device)
        val status = when {
            watch?.status != IQDeviceStatus.CONNECTED -> IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED
            app.applicationId !in watch.apps -> IQMessageStatus.FAILURE_DURING_TRANSFER
            else -> IQMessageStatus.SUCCESS.also {
                watch.received.addAll(Serializer.deserialize(message.messageData).map(IQMessageHelper::convertToJava))
            }
        }
        broadcast(message.notificationAction, message.notificationPackage, device) {
            putExtra(ConnectIQ.EXTRA_APPLICATION_ID, app.applicationId)
            putExtra(ConnectIQ.EXTRA_STATUS, status.ordinal)
        }
    }

    /** The watch connects, disconnects or is unpaired. */
    fun setStatus(id: Long, status: IQDeviceStatus) {
        val watch = find(id)!!.also { it.status = status }
        broadcast(ConnectIQ.DEVICE_STATUS, null, watch.device) { putExtra(ConnectIQ.EXTRA_STATUS, status.ordinal) }
    }

    /** The watch app sends a message; it reaches the phone only while an app registered for it. */
    fun appSends(id: Long, appId: String, message: Any) {
        val (pkg, action) = registered[appId] ?: return
        broadcast(action, pkg, find(id)!!.device) {
            putExtra(ConnectIQ.EXTRA_REMOTE_APPLICATION, IQApp(appId))
            putExtra(ConnectIQ.EXTRA_PAYLOAD, Serializer.serialize(message))
        }
    }

    /** Garmin Connect stops: every app bound to it loses the connection. */
    fun shutDown() = shadowOf(context).boundServiceConnections.forEach { it.onServiceDisconnected(COMPONENT) }

    override fun openStore(storeId: String?) = TODO("not used")
    override fun openApplication(pkg: String?, action: String?, device: IQDevice?, app: IQApp?) = TODO("not used")
    override fun sendImage(message: IQMessage?, device: IQDevice?, app: IQApp?) = TODO("not used")
    override fun sendTransientMessage(message: IQMessage?, device: IQDevice?, app: IQApp?) = TODO("not used")
    override fun getPartNumber(device: IQDevice?) = TODO("not used")
    override fun getLinkedCompanionDevices() = TODO("not used")
    override fun registerAppWithBindingService(appId: String?, pkg: String?, action: String?) = TODO("not used")
    override fun unregisterAppWithBindingService(appId: String?, pkg: String?) = TODO("not used")

    companion object {
        const val PACKAGE = "com.garmin.android.apps.connectmobile"
        val COMPONENT = ComponentName(PACKAGE, "$PACKAGE.connectiq.ConnectIQService")

        /** Installs Garmin Connect at the given version on the phone and serves its Connect IQ service. */
        fun install(context: Application, versionCode: Int) = ConnectIQService(context).also {
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = PACKAGE
                this.versionCode = versionCode
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            })
            shadowOf(context).setComponentNameAndServiceForBindService(COMPONENT, it)
        }
    }
}
