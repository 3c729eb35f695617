package app.insight

import android.app.Application
import me.appday.insight.internal.HttpRequest
import me.appday.insight.model.InstallInfo
import org.json.JSONObject
import java.util.ArrayList

class Analytics(val context: Application) {
    private var customerId: String? = null

    fun track(event: String?, properties: JSONObject) = post("track/:app_id/", "event", event, properties)

    fun screen(screen: String?, properties: JSONObject) = post("screen/:app_id/", "screen", screen, properties)

    /**
     * Posts made after this carry the id as customer_user_id.
     */
    fun updateCustomerId(customerId: String?) {
        this.customerId = customerId
    }

    /**
     * Posts [name] under [key] with the properties as strings; a failed post is cached for resend.
     */
    private fun post(path: String, key: String, name: String?, properties: JSONObject) {
        val builder = HttpRequest.Builder(this)
        for (property in properties.keys()) {
            builder.addBody(property, properties.get(property).toString())
        }
        name?.let { builder.addBody(key, it) }
        customerId?.let { builder.addBody(InstallInfo.CUSTOMER_USER_ID, it) }
        builder.addParam("app_id", context.packageName).url(baseUrl + path)
            .cacheRequestOnError(true).build().submit()
    }

    companion object {
        private var instance: Analytics? = null
        private var messages: MutableList<String> = ArrayList(1)

        /**
         * The tracking back end's address; the install, track and screen paths lie under it.
         */
        var baseUrl: String = "https://api.tracking.example/v1/"

        /**
         * Creates the one instance for the application.
         */
        fun with(application: Application): Analytics {
            val analytics = Analytics(application)
            instance = analytics
            return analytics
        }

        /**
         * Throws NullPointerException while instance is null.
         */
        fun getInstance(): Analytics = instance!!
    }
}
