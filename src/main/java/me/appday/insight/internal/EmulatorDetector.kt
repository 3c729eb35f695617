/*
 * Collects emulator traits from android.os.Build fields and reports through the listener whether
 * any trait was found. If setCheckTelephony(true) was called first, it also checks the network
 * operator name. The setters return this so they can be chained before detect. detect runs
 * synchronously on the caller's thread and calls onResult exactly once. With setDebug(true), each
 * finding is also logged at debug level.
 */
package me.appday.insight.internal

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import me.appday.insight.integration.Logger

/**
 * Tells an emulator from a device by the build's traits and, when asked, the telephony values that
 * emulators report.
 */
class EmulatorDetector(private val context: Context) {

    private val logger = Logger.with(Logger.LogLevel.DEBUG)
    private var checkTelephony = false
    private var debug = false

    interface OnEmulatorDetectorListener {
        fun onResult(isEmulator: Boolean)
    }

    fun setCheckTelephony(checkTelephony: Boolean): EmulatorDetector {
        this.checkTelephony = checkTelephony
        return this
    }

    fun setDebug(debug: Boolean): EmulatorDetector {
        this.debug = debug
        return this
    }

    fun detect(listener: OnEmulatorDetectorListener) {
        val findings = ArrayList<String>()
        // Each check adds at most one finding, and a single finding is enough to report an
        // emulator. For example, a fingerprint of generic/sdk_gphone64/emu64:15 alone gives true.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) {
            findings.add("fingerprint ${Build.FINGERPRINT}")
        }
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for")) {
            findings.add("model ${Build.MODEL}")
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            findings.add("manufacturer ${Build.MANUFACTURER}")
        }
        // Brand and device must both start with generic; either one alone adds nothing.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            findings.add("brand ${Build.BRAND}, device ${Build.DEVICE}")
        }
        if (Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu") {
            findings.add("hardware ${Build.HARDWARE}")
        }
        if (Build.PRODUCT.contains("sdk")) {
            findings.add("product ${Build.PRODUCT}")
        }
        // Telephony is read only when checkTelephony is set, so a default detect never asks for
        // TelephonyManager.
        if (checkTelephony) {
            val telephony = Utils.getSystemService(context, Context.TELEPHONY_SERVICE) as TelephonyManager
            // Case is ignored, so "android" and "ANDROID" also count.
            if (telephony.networkOperatorName.equals("Android", ignoreCase = true)) {
                findings.add("network operator ${telephony.networkOperatorName}")
            }
        }
        if (debug) {
            for (finding in findings) {
                logger.debug("Emulator trait: $finding")
            }
        }
        // No findings gives false.
        listener.onResult(findings.isNotEmpty())
    }
}
