/*
 * Tests library pieces one at a time on Robolectric: log levels, model keys, emulator detection,
 * the advertising ID lookup, the request cache table, the shared Volley instance and toasts. Tests
 * that depend on async callbacks idle the main looper until the callback fires. The cache test
 * first deletes every row, because the database is a process-wide singleton that may already hold
 * rows.
 */
package me.appday.insight

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import app.insight.Analytics
import app.insight.idleUntil
import com.android.installreferrer.api.ReferrerDetails
import me.appday.insight.db.InsightDatabase
import me.appday.insight.integration.Logger
import me.appday.insight.internal.AdvertisingId
import me.appday.insight.internal.EmulatorDetector
import me.appday.insight.internal.HttpRequest
import me.appday.insight.internal.NetworkSingleton
import me.appday.insight.model.AdvertisingIdInfo
import me.appday.insight.model.HttpResponse
import me.appday.insight.model.InstallInfo
import me.appday.insight.model.InstallReferrerInfo
import me.appday.insight.model.RequestCacheEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun loggerFiltersByLevel() {
        // A message is logged only at or above the logger's level: debug under INFO and verbose
        // under DEBUG are dropped, and NONE drops even errors.
        Logger.with(Logger.LogLevel.INFO).debug("hidden")
        Logger.with(Logger.LogLevel.INFO).info("shown")
        Logger.with(Logger.LogLevel.NONE).error("hidden")
        Logger.with(Logger.LogLevel.DEBUG).verbose("hidden")
        // subLog("Sub") writes under the tag Insight-Sub instead of Insight.
        Logger.with(Logger.LogLevel.VERBOSE).subLog("Sub").verbose("sub")
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("Insight").map { it.msg })
        assertEquals(listOf("sub"), ShadowLog.getLogsForTag("Insight-Sub").map { it.msg })
    }

    @Test
    fun modelsKeepTheirKeys() {
        // The null advertising ID gives no key at all, while 7 and true come out as text.
        val info = InstallInfo().setInstallBeginTime(7).setDeviceRooted(true).setAdvertisingId(null)
        info.setCarrier("c")
        assertEquals(mapOf("gp_install_begin" to "7", "device_rooted" to "true", "carrier" to "c"), info.toStringMap())

        assertFalse(HttpResponse(200, "ok").hasError())
        // Only 200 counts as no error; 201 is an error too.
        assertTrue(HttpResponse(201, "created").hasError())
        // dataToJsonObject parses the third argument, the data string.
        assertEquals(1, HttpResponse(200, "ok", "{\"a\":1}").dataToJsonObject().getInt("a"))

        // These are the Bundle keys that ReferrerDetails reads for its getters, so with() copies
        // each one into InstallReferrerInfo in constructor order.
        val details = Bundle()
        details.putString("install_referrer", "utm_source=x")
        details.putLong("referrer_click_timestamp_seconds", 1)
        details.putLong("install_begin_timestamp_seconds", 2)
        details.putBoolean("google_play_instant", true)
        details.putString("install_version", "3")
        assertEquals(InstallReferrerInfo("utm_source=x", 1, 2, true, "3"),
            InstallReferrerInfo.with(ReferrerDetails(details)))
    }

    @Test
    fun emulatorDetectorReadsBuildAndTelephony() {
        var result: Boolean? = null
        val listener = object : EmulatorDetector.OnEmulatorDetectorListener {
            override fun onResult(isEmulator: Boolean) {
                result = isEmulator
            }
        }
        // Robolectric's default Build and telephony values show no trait, so the result is false
        // even with telephony checked.
        EmulatorDetector(application).setCheckTelephony(true).detect(listener)
        assertEquals(false, result)

        val telephony = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setNetworkOperatorName("Android")
        // With the operator set to "Android", a detector without setCheckTelephony still answers
        // false because it never reads telephony. The next detector, with telephony on, answers
        // true.
        EmulatorDetector(application).detect(listener)
        assertEquals(false, result)
        EmulatorDetector(application).setCheckTelephony(true).detect(listener)
        assertEquals(true, result)

        shadowOf(telephony).setNetworkOperatorName("carrier")
        // The operator is reset, so here the generic fingerprint alone makes the result true;
        // setDebug also logs that finding.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15")
        EmulatorDetector(application).setDebug(true).detect(listener)
        assertEquals(true, result)
    }

    @Test
    fun advertisingIdReportsUnavailableServices() {
        var answer: String? = null
        // No advertising ID service is present under Robolectric, so onLibraryUnavailable is
        // expected. The callback may come asynchronously, hence the wait.
        AdvertisingId.with(application).get(object : AdvertisingId.Callback {
            override fun onSuccess(info: AdvertisingIdInfo) {
                answer = "success"
            }
            override fun onError(message: String, throwable: Throwable) {
                answer = message
            }
            override fun onLibraryUnavailable() {
                answer = "unavailable"
            }
        })
        idleUntil { answer != null }
        assertEquals("unavailable", answer)
    }

    @Test
    fun databaseInsertsListsAndDeletes() {
        val dao = InsightDatabase.getInstance(application).requestCacheDao()
        // Clears rows left by earlier use of the singleton so the list below holds only this
        // insert.
        dao.getAll().forEach { dao.delete(it) }
        dao.insert(RequestCacheEntity(url = "http://u", method = 1, params = "{}", body = null, header = null))
        val all = dao.getAll()
        // requestId is copied from the row read back because AUTOINCREMENT picks it. Every other
        // field must round-trip, with nulls staying null.
        assertEquals(listOf(RequestCacheEntity(all[0].requestId, "http://u", 1, "{}", null, null)), all)
        dao.delete(all[0])
        assertEquals(emptyList<RequestCacheEntity>(), dao.getAll())
    }

    @Test
    fun networkSingletonIsSharedAndMessagesShow() {
        val network = NetworkSingleton.getInstance(application)
        // getInstance returns the same object on every call.
        assertSame(network, NetworkSingleton.getInstance(application))
        // Nothing has been loaded yet, so the image cache has no entry for this URL at size 0×0.
        assertFalse(network.imageLoader.isCached("http://127.0.0.1/a.png", 0, 0))

        HttpRequest.Builder(Analytics(application)).build().showMessage("saved", application)
        // The toast may be shown from a posted task, so the test idles until Robolectric records
        // one.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }
}
