/*
 * Looks up the device's advertising ID from Google Play services on a new single-thread executor
 * and reports the result through a three-method Callback. The callback runs on that worker thread,
 * not on the caller's thread. Each get call creates its own executor.
 */
package me.appday.insight.internal

import android.annotation.SuppressLint
import android.app.Application
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import me.appday.insight.integration.Logger
import me.appday.insight.model.AdvertisingIdInfo
import java.io.IOException
import java.util.concurrent.Executors

class AdvertisingId(private val application: Application) {

    private val logger = Logger.with(Logger.LogLevel.DEBUG)

    /**
     * onLibraryUnavailable is used only when Play services is missing. onError covers repairable
     * and IO failures and a null info object. onSuccess receives the ID wrapped in
     * AdvertisingIdInfo.
     */
    interface Callback {

        fun onSuccess(info: AdvertisingIdInfo)
        fun onError(message: String, throwable: Throwable)
        fun onLibraryUnavailable()
    }

    @SuppressLint("StaticFieldLeak")
    fun get(callback: Callback){

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {

            // The caught exceptions are reported at once: services missing through
            // onLibraryUnavailable, the others through onError.
            var adInfo: AdvertisingIdClient.Info? = null

            try {
                // This is a blocking call into Play services, which is why it runs on the executor
                // rather than on the calling thread.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
                callback.onLibraryUnavailable()
                return@execute
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
                callback.onError(e.toString(), e)
                return@execute
            } catch (e: IOException) {
                e.printStackTrace()
                callback.onError(e.toString(), e)
                return@execute
            }

            try {
                // If the lookup returned null, the !! throws here and the catch below reports it
                // as onError with the message "Null".
                val id = adInfo!!.id
                callback.onSuccess(
                    AdvertisingIdInfo(
                        id,
                        false,
                        null
                    )
                )
            } catch (npe: NullPointerException) {
                npe.printStackTrace()
                callback.onError("Null", npe)
            }
        }
        // The worker thread ends once the lookup above is done.
        executor.shutdown()
    }

    companion object {

        /**
         * Factory that is equivalent to calling the constructor directly.
         */
        fun with(application: Application): AdvertisingId {
            return AdvertisingId(application)
        }
    }
}
