// Stand-in for the Flutter engine's method call, which no registry serves: a method name and its
// arguments, a map or null.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Flutter also reads JSONObject arguments; only maps are read here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}
