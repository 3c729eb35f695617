/*
 * Tests HttpRequest and SyncRequest against a local TrackingBackend. It covers placeholder, query,
 * body and header handling on a successful post; errors from a bad status and from an unknown
 * path; and a request that cannot connect being stored in request_cache and later resent by
 * SyncRequest. request() wires both listeners to the same answer field, and only onError sets
 * failed, so a test can wait for either outcome. The cache is emptied before each test so earlier
 * rows cannot satisfy the cache checks.
 */
package me.appday.insight

import app.insight.Analytics
import app.insight.idleUntil
import me.appday.insight.db.InsightDatabase
import me.appday.insight.internal.HttpRequest
import me.appday.insight.job.SyncRequest
import me.appday.insight.listener.ErrorListener
import me.appday.insight.listener.SuccessListener
import me.appday.insight.model.HttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tracking.TrackingBackend
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    private val backend = TrackingBackend()
    private val analytics = Analytics(RuntimeEnvironment.getApplication())
    private val cache = InsightDatabase.getInstance(analytics.context).requestCacheDao()
    private var answer: HttpResponse? = null
    private var failed = false

    /** A builder whose listeners keep the answer. */
    private fun request(url: String) = HttpRequest.Builder(analytics).url(url)
        .onSuccess(object : SuccessListener {
            override fun onSuccess(response: HttpResponse) {
                answer = response
            }
        })
        .onError(object : ErrorListener {
            override fun onError(response: HttpResponse) {
                answer = response
                failed = true
            }
        })

    @Before
    fun emptyCache() = cache.getAll().forEach { cache.delete(it) }

    @After
    fun close() = backend.close()

    @Test
    fun submitFillsPlaceholdersAndSendsQueryBodyAndHeaders() {
        // :app_id is replaced by the app_id param, URL-encoded, so "my app" becomes my+app. page
        // has no placeholder, so it goes to the query string, and addBody fields go in the form.
        val builder = request(backend.baseUrl + "track/:app_id/").addParam("app_id", "my app")
            .addParam("page", "2").addBody("event", "open")
        builder.addHeader("X-Key", "k")
        builder.build().submit()
        idleUntil { answer != null }

        assertEquals(false, failed)
        // On success, data is the JSON the server built from the event field.
        assertEquals("{\"event\":\"open\"}", answer!!.data)
        val post = backend.posts.single()
        assertEquals("/v1/track/my+app/", post.path)
        assertEquals("page=2", post.query)
        assertEquals(mapOf("event" to "open"), post.form)
        // The header is looked up as X-key because the JDK HTTP server normalizes names: first
        // letter upper case, the rest lower case.
        assertEquals(listOf("k"), post.headers["X-key"])
    }

    @Test
    fun anotherStatusOrAnUnknownPathReachesOnError() {
        // The body has no event, so the server sends HTTP 200 with a JSON status of 400, and that
        // JSON status sends the response to onError.
        request(backend.baseUrl + "track/app/").build().submit()
        idleUntil { answer != null }
        assertEquals(400, answer!!.status)
        assertEquals(true, failed)

        answer = null
        // An unknown path gets a real HTTP 404. Without cacheRequestOnError, nothing is stored.
        request(backend.baseUrl + "nothing/").addBody("event", "open").build().submit()
        idleUntil { answer != null }
        assertEquals(404, answer!!.status)
        assertEquals(emptyList<Any>(), cache.getAll())
    }

    @Test
    fun aFailedRequestIsCachedAndResentBySync() {
        // Port 0 picks a free port, and closing the socket at once leaves a URL where nothing
        // listens, so the connection is refused.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/v1/" }
        request(dead + "screen/:app_id/").addParam("app_id", "app").addBody("screen", "home")
            .cacheRequestOnError(true).build().submit()
        idleUntil { answer != null && cache.getAll().isNotEmpty() }
        // A refused connection is reported as status 404 with this message.
        assertEquals(HttpResponse(404, "Unable to connect to server!"), answer)
        // The stored url still holds :app_id, so params are substituted when the request is sent,
        // not when it is cached.
        assertEquals(dead + "screen/:app_id/", cache.getAll().single().url)

        // The dead-port row is removed so the sync below resends only the request aimed at the
        // server.
        cache.delete(cache.getAll().single())
        // cacheRequest stores a request without sending it. startSync then sends the cached rows,
        // and the test waits until the post has arrived and the row is gone.
        SyncRequest(analytics).cacheRequest(request(backend.baseUrl + "screen/:app_id/")
            .addParam("app_id", "app").addBody("screen", "home"))
        idleUntil { cache.getAll().isNotEmpty() }
        SyncRequest(analytics).startSync()
        idleUntil { backend.posts.isNotEmpty() && cache.getAll().isEmpty() }
        assertEquals("/v1/screen/app/", backend.posts[0].path)
        assertEquals(mapOf("screen" to "home"), backend.posts[0].form)
    }
}
