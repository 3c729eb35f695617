// Stand-in for the Flutter engine's method channel, which no registry serves: only what InsightPlugin uses.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(); this one lacks it.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}
