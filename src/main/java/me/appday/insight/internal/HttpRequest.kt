/*
 * Builds and sends one Volley string request from settings gathered in a Builder: method (POST by
 * default), URL, path or query params, form body, headers, listeners and a flag for caching on
 * error. The constructor copies the builder's values into fields. submit() expands the URL, wraps
 * everything in a SubmitStringRequest and enqueues it on the shared NetworkSingleton queue.
 * Responses are parsed with Gson into HttpResponse and routed to the success or error listener.
 * Network errors and unreadable responses both reach the error listener, and when caching is
 * enabled they also hand the original builder to SyncRequest.
 */
package me.appday.insight.internal

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.insight.Analytics
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import me.appday.insight.integration.Logger
import me.appday.insight.job.SyncRequest
import me.appday.insight.listener.ErrorListener
import me.appday.insight.listener.SuccessListener
import me.appday.insight.model.HttpResponse
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.TreeMap

class HttpRequest(private val builder: Builder) {

    private var cacheRequestOnError: Boolean = false
    private lateinit var analytics: Analytics
    private lateinit var logger: Logger
    /**
     * The field is internal so SubmitStringRequest can return it from getHeaders. It holds the
     * same map instance as the builder's header, so later builder edits show up here.
     */
    internal lateinit var header: HashMap<String, String>
    private lateinit var errorListener: ErrorListener
    private lateinit var body: java.util.HashMap<String, String>
    private lateinit var params: java.util.HashMap<String, String>
    private var method: Int = 0
    private lateinit var url: String
    private lateinit var successListener: SuccessListener

    init {
        this.successListener = builder.successListener
        this.errorListener = builder.errorListener
        this.analytics = builder.analytics
        this.method = builder.method
        this.url = builder.url
        this.params = builder.params
        this.body = builder.body
        this.header = builder.header
        this.cacheRequestOnError = builder.isCacheRequestOnErrorEnabled
        this.logger = Logger.with(Logger.LogLevel.DEBUG)
    }

    private fun getSortedString(map: HashMap<String, String>): String {
        val sortedMap = TreeMap<String, String>()
        for (key in map.keys.sorted()) {
            if (map[key] == null) {
                continue
            }
            sortedMap[key] = String(map[key]!!.toByteArray(Charsets.UTF_8))
        }
        return GsonBuilder().disableHtmlEscaping().create().toJson(sortedMap)
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getUrlWithParams(): String {

        var url = this.url
        val queryParams = HashMap<String, String>()

        // A param whose ":key" appears in the URL fills that placeholder with its encoded value,
        // and every other param becomes a query parameter. For example, "/users/:id" with {id="a
        // b", page="2"} becomes "/users/a+b?page=2".
        for (entry in params.entries) {

            // if pattern found in url string then replace key by value
            if (url.indexOf(":" + entry.key) != -1) {
                url = url.replace(":" + entry.key, URLEncoder.encode(entry.value, "utf-8"))
            } else {
                queryParams[entry.key] = entry.value
            }
        }

        // Uri.Builder encodes each appended query key and value itself, so those are not passed
        // through URLEncoder.
        val builder = Uri.parse(url).buildUpon()

        for ((key, value) in queryParams) {
            builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    /**
     * Posts to the main looper, so a Toast can be shown even when this is called from a background
     * thread.
     */
    fun showMessage(msg: String, context: Context) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    fun submit() {
        val url = getUrlWithParams()
        val gson = Gson()

        // The body map becomes the form params, and the header map is read through this request
        // object.
        val request = SubmitStringRequest(url, body, this, method,
            Response.Listener<String> { response ->
                try {
                    Log.d("Api Response", response)
                    // A JSON parse failure, or an exception thrown by either listener, lands in
                    // the catch below. In that case the error listener is called as well.
                    val httpResponse = Gson().fromJson(response, HttpResponse::class.java)
                    if (httpResponse.hasError()) {
                        logger.debug("Server Response($url): $response")
                        errorListener.onError(httpResponse)
                    } else {
                        successListener.onSuccess(httpResponse)
                    }
                } catch (e: Exception) {
                    if (cacheRequestOnError) {
                        // The builder, not this request, is cached, so the call can be rebuilt
                        // later from its settings.
                        SyncRequest(analytics).cacheRequest(builder)
                    }
                    logger.error(e, "Response Error: $response")
                    errorListener.onError(HttpResponse(HttpResponse.Status.ERROR, "Unable to understand server response!"))
                }
            },
            Response.ErrorListener { error ->
                if (cacheRequestOnError) {
                    SyncRequest(analytics).cacheRequest(builder)
                }
                logger.error(error,
                    "Cache: $cacheRequestOnError, Connection Error: $url, Data: ${gson.toJson(body)}, $error")
                errorListener.onError(HttpResponse(HttpResponse.Status.ERROR, "Unable to connect to server!"))
            })

        // Only the first context ever passed to getInstance matters, because the singleton keeps
        // the queue it created then.
        NetworkSingleton.getInstance(analytics.context).addToRequestQueue(request)
    }

    override fun toString(): String {
        return "HttpRequest(builder=$builder, analytics=$analytics, method=$method, url='$url', params=$params, " +
                "body=$body, successListener=$successListener, errorListener=$errorListener, header=$header, " +
                "cacheRequestOnError=$cacheRequestOnError, logger=$logger)"
    }


    /**
     * Most setters return the builder for chaining. addHeader and header return Unit, so they
     * cannot be chained.
     */
    class Builder(val analytics: Analytics) {
        var method = Request.Method.POST
            private set
        var url = ""
            private set
        var params: HashMap<String, String> = HashMap()
            private set
        val body: HashMap<String, String> = HashMap()
        val header: HashMap<String, String> = HashMap()
        /**
         * The default listeners do nothing, so a result is simply dropped if no listener was set.
         */
        var successListener: SuccessListener = object : SuccessListener {
            override fun onSuccess(response: HttpResponse) {}
        }
            private set
        var errorListener: ErrorListener = object : ErrorListener {
            override fun onError(response: HttpResponse) {}
        }
            private set
        var isCacheRequestOnErrorEnabled: Boolean = false
            private set

        /**
         * Converts the number with toString, so 5 is stored as "5".
         */
        fun addBody(param: String, value: Int): Builder {
            return addBody(param, value.toString())
        }

        fun addBody(param: String, value: String): Builder {
            // A repeated key overwrites the earlier value.
            body[param] = value
            return this
        }

        fun addHeader(key: String, value: String) {
            header[key] = value
        }

        fun addParam(param: String, value: String): Builder {
            params[param] = value
            return this
        }

        /**
         * Merges the given entries into the existing body, and existing keys take the new values.
         */
        fun body(params: Map<String, String>): Builder {
            body.putAll(params)
            return this
        }

        fun build(): HttpRequest {
            return HttpRequest(this)
        }

        fun cacheRequestOnError(cacheRequestOnError: Boolean): Builder {
            this.isCacheRequestOnErrorEnabled = cacheRequestOnError
            return this
        }

        fun header(header: HashMap<String, String>) {
            this.header.putAll(header)
        }

        fun method(method: Int): Builder {
            this.method = method
            return this
        }


        fun onError(listener: ErrorListener): Builder {
            this.errorListener = listener
            return this
        }

        fun onSuccess(listener: SuccessListener): Builder {
            this.successListener = listener
            return this
        }

        /**
         * Merges the given entries into params rather than replacing the map.
         */
        fun params(params: HashMap<String, String>): Builder {
            this.params.putAll(params)
            return this
        }

        fun url(url: String): Builder {
            this.url = url
            return this
        }
    }

}
