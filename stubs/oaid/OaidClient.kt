// Stand-in for a device vendor's OAID service, which no registry serves and this host lacks:
// the lookup answers null, as on a device without the service.
package oaid

import android.content.Context
import java.util.concurrent.TimeUnit

class OaidClient(context: Context, timeout: Long, unit: TimeUnit) {

    /** The OAID answer. */
    class Info(val id: String)

    fun getInfo(): Info? = null
}
