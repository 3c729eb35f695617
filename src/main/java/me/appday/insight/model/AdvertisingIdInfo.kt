/*
 * Advertising ID, provider package, and a limit-tracking flag that defaults to false.
 */
package me.appday.insight.model

data class AdvertisingIdInfo(
    var advertisingId: String?,
    var isLimitTrackingEnabled: Boolean = false,
    var providerPackageName: String?)
