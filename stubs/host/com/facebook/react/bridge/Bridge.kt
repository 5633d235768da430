/*
 * Stand-in for React Native's bridge types (React Native needs native libraries that do not load
 * here): the members that the modules call, backed by plain collections.
 */
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

/** A value of another type under the name fails getString, as in React Native. */
class WritableNativeMap(val values: MutableMap<String, Any?> = LinkedHashMap()) : ReadableMap {
    override fun getString(name: String) = values[name] as String?
    fun putString(key: String, value: String?) { values[key] = value }
}

class WritableNativeArray(val values: MutableList<Any?> = ArrayList()) : WritableArray {
    override fun size() = values.size
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun pushMap(map: ReadableMap?) { values += map }
}
