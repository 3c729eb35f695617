/*
 * Gathers the platform lookups the library needs: signature and version of the package,
 * ANDROID_ID, system services, private SharedPreferences and an activity's referrer. Every call
 * queries the platform again; nothing is cached.
 */
package me.appday.insight.internal

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest

object Utils {

    /**
     * Base64 of the SHA-256 of the package's first signing certificate; empty when it has none.
     */
    fun getAppSignature(context: Context): String {
        // GET_SIGNING_CERTIFICATES fills signingInfo; the flag exists from API 28.
        val info = context.packageManager.getPackageInfo(context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES)
        // Only the first signer is hashed, so additional signers never change the result.
        val signature = info.signingInfo?.apkContentsSigners?.firstOrNull() ?: return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    fun getSystemService(context: Context, name: String): Any? = context.getSystemService(name)

    /**
     * MODE_PRIVATE makes the preferences file readable only by this app's uid.
     */
    fun getInsightSharedPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The version name, or "" when the package has none.
     */
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * ANDROID_ID, or "" when the device has none.
     */
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Activity.referrer gives null when no referrer is known.
     */
    fun getReferrer(activity: Activity): Uri? = activity.referrer
}
