/*
 * Each call is sent synchronously: send idles the main looper until the call's Result fires, then
 * prints the answer. Meanwhile, the plugin's posts reach the local TrackingBackend server on the
 * server's own threads. The plugin is detached only after every expected post has arrived, then
 * the server's record is printed, and the use block stops the server at the end.
 */
package app.insight

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tracking.TrackingBackend

/**
 * Does the Flutter engine's part on the Android host: attaches the plugin and sends each method
 * through the "insight" channel, against the stand-in back end. Run: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner::class)
class InsightExample {

    @Test
    fun run() {
        TrackingBackend().use { backend ->
            Analytics.baseUrl = backend.baseUrl
            val messenger = BinaryMessenger()
            val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
            val plugin = InsightPlugin()
            plugin.onAttachedToEngine(binding)

            send(messenger, "getPlatformVersion")
            send(messenger, "init")
            send(messenger, "getInstallInfo")
            send(messenger, "track", mapOf("event" to "purchase", "properties" to "{\"price\": 5}"))
            send(messenger, "screen", mapOf("screen" to "home"))
            send(messenger, "updateCustomerId", mapOf("customerID" to "customer-1"))
            send(messenger, "track", mapOf("event" to "open"))
            send(messenger, "unknownMethod")
            // Four posts are expected: the install from init, the two track calls and the one
            // screen call. updateCustomerId posts nothing of its own, and unknownMethod only
            // answers notImplemented.
            idleUntil { backend.posts.size == 4 }
            plugin.onDetachedFromEngine(binding)

            println("The back end received:")
            // The posts are sorted by path so the printout does not depend on the order in which
            // the server threads stored them. The sort is stable, so the two track posts keep
            // their arrival order.
            backend.posts.sortedBy { it.path }.forEach { println("  ${it.path} ${it.form}") }
        }
    }

    private fun send(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?>? = null) {
        var answer: String? = null
        // The Result object sets answer, which may happen later on the main looper; idleUntil
        // below waits until it is set.
        messenger.send("insight", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = "success: $result"
            }
            override fun notImplemented() {
                answer = "notImplemented"
            }
        })
        idleUntil { answer != null }
        println("$method -> $answer")
    }
}
