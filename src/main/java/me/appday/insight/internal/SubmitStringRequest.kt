/*
 * Volley StringRequest that sends HttpRequest's live header map as HTTP headers and the given map
 * as form params. Volley URL-encodes these params into the body for POST and PUT requests.
 */
package me.appday.insight.internal

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SubmitStringRequest(private val url: String,
                          private val params: HashMap<String, String>,
                          private val request: HttpRequest,
                          method: Int, listener: Response.Listener<String>,
                          errorListener: Response.ErrorListener)
    : StringRequest(method, url, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        return request.header
    }

    override fun getParams(): Map<String, String> {
        return params
    }
}
