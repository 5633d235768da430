/*
 * Stand-in for Expo modules core's Module and its definition builder (Expo needs native libraries
 * that do not load here). Calls run on the caller's thread. As in Expo, a module without Name is
 * named after its class, an async body that takes no Promise resolves with its value, a thrown
 * exception rejects, and an event missing from Events is refused.
 */
package expo.modules.kotlin.modules

import android.os.Bundle
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    val definitionData by lazy { definition() }
    val name get() = definitionData.name ?: javaClass.simpleName

    fun sendEvent(name: String, body: Bundle?) = emit(name, body)
    fun sendEvent(name: String, body: Map<String, Any?>?) = emit(name, body)

    private fun emit(event: String, body: Any?) {
        require(event in definitionData.events) { "Event '$event' is not declared in $name's Events" }
        appContext.onEvent(this, event, body)
    }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionData {
    var name: String? = null
    val events = mutableSetOf<String>()
    var onCreate: () -> Unit = {}
    /** Run by the host when it destroys the module, as on an app reload. */
    var onDestroy: () -> Unit = {}
    /** Exported functions by name: JavaScript values in, the result through the promise. */
    val functions = mutableMapOf<String, (args: List<Any?>, promise: Promise) -> Unit>()

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun OnCreate(body: () -> Unit) { onCreate = body }
    fun OnDestroy(body: () -> Unit) { onDestroy = body }
    fun Function(name: String, body: () -> Any?) = AsyncFunction(name, body)
    fun AsyncFunction(name: String, body: () -> Any?) = register(name, emptyList()) { body() }
    inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) =
        register(name, listOf(P0::class.java)) { body(it[0] as P0) }
    inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) =
        register(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

    fun register(name: String, types: List<Class<*>>, body: (List<Any?>) -> Any?) {
        functions[name] = { args, promise ->
            try {
                val result = body(types.mapIndexed { i, type -> if (type == Promise::class.java) promise else fromJs(args.getOrNull(i), type) })
                if (Promise::class.java !in types) promise.resolve(result.takeUnless { it == Unit })
            } catch (e: CodedException) {
                promise.reject(e)
            } catch (e: Exception) {
                promise.reject(CodedException(e))
            }
        }
    }

    /** The bridge hands a JavaScript array to a ReadableArray parameter as a native array. */
    private fun fromJs(value: Any?, type: Class<*>): Any? =
        if (type == ReadableArray::class.java && value is List<*>) {
            WritableNativeArray(value.mapTo(ArrayList()) { if (it is Map<*, *>) WritableNativeMap(LinkedHashMap(it as Map<String, Any?>)) else it })
        } else value
}
