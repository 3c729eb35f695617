/*
 * Receives the HttpResponse of a request that succeeded; in the tests that means status 200.
 */
package me.appday.insight.listener

import me.appday.insight.model.HttpResponse

interface SuccessListener {
    fun onSuccess(response: HttpResponse)
}
