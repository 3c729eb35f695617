/*
 * Holds one stored request: url, method code, and optional params, body and header text.
 */
package me.appday.insight.model

data class RequestCacheEntity(
    var requestId: Int = 0,
    var url: String,
    var method: Int,
    var params: String?,
    var body: String?,
    var header: String?
)
