/*
 * Response status, message and a data string that defaults to an empty JSON object.
 */
package me.appday.insight.model

import org.json.JSONObject

data class HttpResponse(val status: Int,
                        val message: String,
                        val data: String = "{}") {

    interface Status {
        companion object {
            const val SUCCESS = 200
            const val ERROR = 404

        }
    }

    fun dataToJsonObject(): JSONObject = JSONObject(data)

    /**
     * Any status other than 200 counts as an error, including other 2xx codes.
     */
    fun hasError() = status != Status.SUCCESS
}
