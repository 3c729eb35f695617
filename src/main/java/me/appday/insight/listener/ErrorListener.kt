/*
 * Receives the HttpResponse of a failed request, for example status 400 or 404.
 */
package me.appday.insight.listener

import me.appday.insight.model.HttpResponse

interface ErrorListener {
    fun onError(response: HttpResponse)
}
