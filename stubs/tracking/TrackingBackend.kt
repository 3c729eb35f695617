// Stand-in for the tracking back end (https://api.tracking.example/v1/), which can't be had here:
// an HTTP server on 127.0.0.1 that keeps each form-encoded post under /v1/install/, /v1/track/ and
// /v1/screen/ and answers the JSON that HttpResponse reads; any other path answers HTTP 404.
package tracking

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID

class TrackingBackend : AutoCloseable {

    /** One post as it arrived: its path, its query, its form fields and its headers. */
    data class Post(val path: String, val query: String?, val form: Map<String, String>,
                    val headers: Map<String, List<String>>)

    /** The field each kind of post must carry. */
    private val required = mapOf("install" to "app_id", "track" to "event", "screen" to "screen")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    val posts: MutableList<Post> = Collections.synchronizedList(ArrayList())
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.removePrefix("/v1/").trimEnd('/').split('/')
        val field = required[parts[0]]
        if (!path.startsWith("/v1/") || exchange.requestMethod != "POST" || field == null || parts.size != 2) {
            exchange.sendResponseHeaders(404, 0)
            return
        }
        val form = HashMap<String, String>()
        for (pair in exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&')) {
            val keyValue = pair.split('=', limit = 2)
            if (keyValue.size == 2) {
                form[URLDecoder.decode(keyValue[0], "UTF-8")] = URLDecoder.decode(keyValue[1], "UTF-8")
            }
        }
        posts.add(Post(path, exchange.requestURI.rawQuery, form, exchange.requestHeaders))
        val value = form[field]
        val body = if (value.isNullOrEmpty()) {
            mapOf("status" to 400, "message" to "missing $field")
        } else {
            val data = if (parts[0] == "install") mapOf("anonymousId" to UUID.randomUUID().toString())
                else mapOf(field to value)
            mapOf("status" to 200, "message" to "${parts[0]} recorded for ${parts[1]}", "data" to gson.toJson(data))
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
