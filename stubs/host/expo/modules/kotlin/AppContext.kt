/*
 * Stand-in for Expo modules core, the app host, which needs the JavaScript engine's native
 * libraries that do not load here. Only the members that the modules call, plus what a host
 * needs to hand them the context and hear their events.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module

/** Settles a JavaScript call; the host that makes the call implements it. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(exception: CodedException)
}

/** What the host hands each module; onEvent receives every event that a module sends. */
class AppContext(
    val reactContext: Context?,
    var currentActivity: Activity?,
    val onEvent: (module: Module, name: String, body: Any?) -> Unit
) {
    val activityProvider: AppContext? get() = this

    /** Gives the module this context and runs its OnCreate, as Expo does when it loads a module. */
    fun <T : Module> create(module: T): T = module.also {
        it.appContext = this
        it.definitionData.onCreate()
    }
}
