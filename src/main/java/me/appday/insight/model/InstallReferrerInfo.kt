/*
 * Copies the fields of a Play Install Referrer ReferrerDetails into a plain mutable data class
 * through the with factory.
 */
package me.appday.insight.model

import com.android.installreferrer.api.ReferrerDetails

data class InstallReferrerInfo(
    var url: String?,
    var clickTime: Long,
    var installBeginTime: Long,
    var instantExperienceLanunched: Boolean = false,
    var installVersion: String?
) {
    companion object {
        /**
         * Arguments are positional and follow constructor order. Both timestamps are the API's
         * values in seconds, not milliseconds.
         */
        fun with(details: ReferrerDetails): InstallReferrerInfo {
            return InstallReferrerInfo(
                details.installReferrer,
                details.referrerClickTimestampSeconds,
                details.installBeginTimestampSeconds,
                details.googlePlayInstantParam,
                details.installVersion
            )
        }
    }
}
