// Stand-in for the Flutter engine's messenger, which no registry serves: it keeps the handler set
// for each channel name and hands it the calls that the host sends.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * The host's way in: a call on a channel with no handler answers notImplemented, as Dart sees it.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Calls the handler directly with unencoded objects; Flutter passes codec-encoded bytes.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
