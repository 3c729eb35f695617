// Stand-in for a device vendor's OAID service, which no registry serves and this host lacks:
// the lookup answers null, as on a device without the service.
package k1

import android.content.Context
import java.util.concurrent.TimeUnit

class a_2(context: Context, timeout: Long, unit: TimeUnit) {

    /** The OAID answer: a() is the id. */
    class a_3(private val id: String) {
        fun a(): String = id
    }

    fun b(): a_3? = null
}
