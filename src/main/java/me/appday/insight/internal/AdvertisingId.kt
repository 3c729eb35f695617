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

    interface Callback {

        fun onSuccess(info: AdvertisingIdInfo)
        fun onError(message: String, throwable: Throwable)
        fun onLibraryUnavailable()
    }

    @SuppressLint("StaticFieldLeak")
    fun get(callback: Callback){

        // Both callbacks run on this worker thread, never on the main thread.
        Executors.newSingleThreadExecutor().execute {

            // Stays null if any of the three caught exceptions is thrown, so the next block
            // reports it through onError instead of onSuccess.
            var adInfo: AdvertisingIdClient.Info? = null

            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()

            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                // A null adInfo throws here and becomes onError("Null", ...). An NPE thrown inside
                // onSuccess is caught and reported the same way.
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
    }

    companion object {

        fun with(application: Application): AdvertisingId {
            return AdvertisingId(application)
        }
    }
}
