package host

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/** Hosts modules as the app does: the application as React context, an activity on screen. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())
    val host = AppContext(app, activity) { _, name, body -> events += name to body }

    class Result {
        var value: Any? = null
        var error: String? = null
    }

    /** Calls an exported function with JavaScript values and lets the main looper run. */
    fun Module.call(function: String, vararg args: Any?) = Result().also { result ->
        definitionData.functions.getValue(function)(args.toList(), object : Promise {
            override fun resolve(value: Any?) { result.value = value }
            override fun reject(exception: CodedException) { result.error = exception.message }
        })
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Bodies of the events of that name, as maps. */
    fun bodies(name: String) = events.toList().filter { it.first == name }.map { (_, body) ->
        if (body is Bundle) body.keySet().associateWith { body.get(it) } else body as Map<*, *>
    }
}
