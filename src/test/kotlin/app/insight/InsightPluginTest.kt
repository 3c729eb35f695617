/*
 * Tests InsightPlugin through the BinaryMessenger, with Analytics.baseUrl pointed at a local
 * TrackingBackend. JUnit makes a new instance per test, so each test gets its own server,
 * messenger and attached plugin. call blocks on the main looper until the Result fires, so
 * assertions always see the answer. The assertions compare channel answers with the form posts the
 * server kept, and the server is stopped after each test.
 */
package app.insight

import android.os.Build
import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tracking.TrackingBackend

@RunWith(RobolectricTestRunner::class)
class InsightPluginTest {
    private val backend = TrackingBackend()
    private val messenger = BinaryMessenger()
    private val plugin = InsightPlugin()
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    /** What one call answered: the value, or "notImplemented". */
    private class Answer : MethodChannel.Result {
        /**
         * done is kept apart from value because null is a valid answer; track, for example,
         * answers null.
         */
        var value: Any? = null
        var done = false
        override fun success(result: Any?) { value = result; done = true }
        override fun notImplemented() { value = "notImplemented"; done = true }
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        val answer = Answer()
        messenger.send("insight", MethodCall(method, arguments), answer)
        idleUntil { answer.done }
        return answer.value
    }

    @Before
    fun attach() {
        Analytics.baseUrl = backend.baseUrl
        binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        plugin.onAttachedToEngine(binding)
    }

    @After
    fun close() = backend.close()

    @Test
    fun initTracksTheInstallAndTheChannelAnswers() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
        assertEquals("Debug: ", call("init"))
        val installInfo = call("getInstallInfo") as Map<*, *>
        assertEquals(RuntimeEnvironment.getApplication().packageName, installInfo["app_id"])
        // init posts the install in the background, so the test waits for the server to record it.
        // The posted form must equal the map that getInstallInfo returned.
        idleUntil { backend.posts.isNotEmpty() }
        assertEquals(installInfo, backend.posts.single().form)
        assertEquals("notImplemented", call("nothing"))

        // Once the plugin is detached the channel has no handler, so even a known method answers
        // notImplemented.
        plugin.onDetachedFromEngine(binding)
        assertEquals("notImplemented", call("getPlatformVersion"))
    }

    @Test
    fun trackScreenAndCustomerIdPostToTheBackEnd() {
        Analytics.with(RuntimeEnvironment.getApplication())
        assertNull(call("track", mapOf("event" to "purchase", "properties" to "{\"price\": 5}")))
        // Waiting after each call keeps the posts in call order, which the assertion on kinds
        // below relies on.
        idleUntil { backend.posts.size == 1 }
        assertNull(call("track", mapOf("event" to "open")))
        idleUntil { backend.posts.size == 2 }
        // updateCustomerId posts nothing itself; the id appears on the next screen post as
        // customer_user_id.
        assertNull(call("updateCustomerId", mapOf("customerID" to "c-1")))
        assertNull(call("screen", mapOf("screen" to "home")))
        idleUntil { backend.posts.size == 3 }

        // A path such as /v1/track/app/ splits into "", "v1", "track", …, so index 2 is the kind
        // of post.
        assertEquals(listOf("track", "track", "screen"), backend.posts.map { it.path.split('/')[2] })
        // The properties JSON is flattened into form fields, and the number 5 arrives as the
        // string "5".
        assertEquals(mapOf("event" to "purchase", "price" to "5"), backend.posts[0].form)
        assertEquals(mapOf("event" to "open"), backend.posts[1].form)
        assertEquals(mapOf("screen" to "home", "customer_user_id" to "c-1"), backend.posts[2].form)
    }
}
