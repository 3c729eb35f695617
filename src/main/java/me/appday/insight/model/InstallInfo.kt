/*
 * Collects install and device attributes for one install report as key-value pairs, stored through
 * putValue inherited from InstallParams. The companion holds the key string each setter writes
 * under. Every setter except setCarrier returns the same instance, so calls can be chained. Values
 * keep their own type (String, Long or Boolean) when passed to putValue. Nullable setters forward
 * null unchanged and leave its handling to InstallParams.
 */
package me.appday.insight.model

import params.InstallParams

class InstallInfo : InstallParams() {

    /**
     * The strings, not the constant names, become the stored keys. Renaming a constant changes
     * nothing, but editing its string changes the key every matching setter writes under.
     */
    companion object {
        const val APP_ID = "app_id"
        const val BUNDLE_ID = "bundle_id"
        const val OS_VERSION = "os_version"
        const val SDK_VERSION = "sdk_version"
        const val DEVICE_CATEGORY = "device_category"
        const val DEVICE_MANUFACTURER = "device_manufacturer"
        const val DEVICE_MODEL = "device_model"
        const val ANDROID_ID = "android_id"
        const val OPERATOR = "operator"
        const val CARRIER = "carrier"
        const val NETWORK_TYPE = "network_type"
        /**
         * Unlike most keys, these two strings are camelCase; keep the exact spelling when editing.
         */
        const val IS_LIMIT_TRACKING_ENABLED = "isLimitTrackingEnabled"
        const val GAID_PROVIDER = "gaidProvider"
        const val DEVICE_BRAND = "device_brand"
        const val DEVICE_HARDWARE = "device_hardware"
        const val DEVICE_ROOTED = "device_rooted"
        const val DEVICE_EMULATOR = "device_emulator"
        const val LANGUAGE = "language"
        const val PLATFORM = "platform"
        const val APP_VERSION = "app_version"
        const val ADVERTISING_ID = "advertising_id"
        const val OAID = "oaid"
        const val CUSTOMER_USER_ID = "customer_user_id"
        const val GP_BROADCAST_REFERRER = "gp_broadcast_referrer"
        const val GP_REFERRER = "gp_referrer"
        const val DEVICE_DOWNLOAD_TIME = "device_download_time"
        const val GP_CLICK_TIME = "gp_click_time"
        /**
         * The stored string is gp_install_begin, without the _time suffix that the constant name
         * carries.
         */
        const val GP_INSTALL_BEGIN_TIME = "gp_install_begin"
        const val INSTALL_APP_STORE = "install_app_store"

        /**
         * Keys from here to WIFI are written by the setters at the end of the class; all of them
         * except setWifi take a non-null String.
         */
        const val DEVICE_BOOTLOADER = "device_bootloader"
        const val DEVICE_FINGERPRINT = "device_fingerprint"
        const val DEVICE_BOARD = "device_board"
        const val DEVICE_HOST = "device_host"
        const val DEVICE_PRODUCT = "device_product"
        const val WIFI = "wifi"

        //deeplink
        const val DEEPLINK_URL = "deeplink_url"
    }


    /**
     * Accepts null, which reaches putValue as is; returning this lets the builder chain continue.
     */
    fun setAdvertisingId(advertisingId: String?): InstallInfo {
        putValue(ADVERTISING_ID, advertisingId)
        return this
    }


    fun setAndroidId(id: String): InstallInfo {
        putValue(ANDROID_ID, id)
        return this
    }


    /**
     * setAppId and setBundleId both take a package id but write separate keys, app_id and
     * bundle_id, so callers must set each one.
     */
    fun setAppId(packageId: String): InstallInfo {
        putValue(APP_ID, packageId)
        return this
    }

    fun setAppVersion(version: String): InstallInfo {
        putValue(APP_VERSION, version)
        return this
    }

    fun setBundleId(packageId: String): InstallInfo {
        putValue(BUNDLE_ID, packageId)
        return this
    }

    /**
     * Returns Unit rather than InstallInfo, so it has to be called as its own statement instead of
     * inside a chain.
     */
    fun setCarrier(carrier: String?) {
        putValue(CARRIER, carrier)
    }

    /**
     * The Long is forwarded unchanged; its unit is whatever the caller supplies, since no
     * conversion happens here.
     */
    fun setClickTime(clickTime: Long): InstallInfo {
        putValue(GP_CLICK_TIME, clickTime)
        return this
    }

    fun setCustomerUserId(customerUserId: String?): InstallInfo {
        putValue(CUSTOMER_USER_ID, customerUserId)
        return this
    }

    fun setDeviceBrand(brand: String): InstallInfo {
        putValue(DEVICE_BRAND, brand)
        return this
    }

    fun setDeviceCategory(category: String): InstallInfo {
        putValue(DEVICE_CATEGORY, category)
        return this
    }

    /**
     * As with the click time, no unit conversion or validation is applied to the Long.
     */
    fun setDeviceDownloadTime(deviceDownloadTime: Long): InstallInfo {
        putValue(DEVICE_DOWNLOAD_TIME, deviceDownloadTime)
        return this
    }

    /**
     * Boolean flags keep their type through putValue and are not turned into strings here.
     */
    fun setDeviceEmulator(emulator: Boolean): InstallInfo {
        putValue(DEVICE_EMULATOR, emulator)
        return this
    }

    fun setDeviceHardware(hardware: String): InstallInfo {
        putValue(DEVICE_HARDWARE, hardware)
        return this
    }

    fun setDeviceManufacturer(manufacturer: String): InstallInfo {
        putValue(DEVICE_MANUFACTURER, manufacturer)
        return this
    }

    fun setDeviceModel(model: String): InstallInfo {
        putValue(DEVICE_MODEL, model)
        return this
    }

    fun setDeviceRooted(rooted: Boolean): InstallInfo {
        putValue(DEVICE_ROOTED, rooted)
        return this
    }

    fun setGPBroadcastReferrer(gpBroadcastReferrer: String?): InstallInfo {
        putValue(GP_BROADCAST_REFERRER, gpBroadcastReferrer)
        return this
    }

    fun setGPReferrer(gpReferrer: String?): InstallInfo {
        putValue(GP_REFERRER, gpReferrer)
        return this
    }

    fun setInstallAppStore(installAppStore: String?): InstallInfo {
        putValue(INSTALL_APP_STORE, installAppStore)
        return this
    }

    /**
     * Stored under gp_install_begin; like the click time, the Long is forwarded without
     * conversion.
     */
    fun setInstallBeginTime(installBeginTime: Long): InstallInfo {
        putValue(GP_INSTALL_BEGIN_TIME, installBeginTime)
        return this
    }

    fun setLanguage(language: String): InstallInfo {
        putValue(LANGUAGE, language)
        return this
    }

    /**
     * Written under the camelCase key isLimitTrackingEnabled.
     */
    fun setLimitTrackingEnabled(limitTrackingEnabled: Boolean): InstallInfo {
        putValue(IS_LIMIT_TRACKING_ENABLED, limitTrackingEnabled)
        return this
    }

    fun setNetworkType(networkType: String?): InstallInfo {
        putValue(NETWORK_TYPE, networkType)
        return this
    }

    /**
     * Operator and carrier are separate keys, and setting one does not fill the other.
     */
    fun setOperator(operator: String?): InstallInfo {
        putValue(OPERATOR, operator)
        return this
    }

    fun setOsVersion(version: String): InstallInfo {
        putValue(OS_VERSION, version)
        return this
    }

    fun setPlatform(platform: String): InstallInfo {
        putValue(PLATFORM, platform)
        return this
    }

    fun setSdkVersion(version: String): InstallInfo {
        putValue(SDK_VERSION, version)
        return this
    }

    /**
     * The wifi flag is kept apart from network_type, and nothing here keeps the two consistent.
     */
    fun setWifi(wifi: Boolean): InstallInfo {
        putValue(WIFI, wifi)
        return this
    }

    fun setDeeplinkUrl(deeplinkUrl: String?): InstallInfo {
        putValue(DEEPLINK_URL, deeplinkUrl)
        return this
    }

    /**
     * Unlike setAdvertisingId, this takes a non-null String, so a missing oaid must be handled
     * before the call.
     */
    fun setOaid(oaid: String): InstallInfo {
        putValue(OAID, oaid)
        return this
    }

    fun setDeviceHost(host: String): InstallInfo {
        putValue(DEVICE_HOST, host)
        return this
    }

    fun setDeviceProduct(product: String): InstallInfo {
        putValue(DEVICE_PRODUCT, product)
        return this
    }

    fun setDeviceBoard(board: String): InstallInfo {
        putValue(DEVICE_BOARD, board)
        return this
    }

    fun setDeviceBootloader(bootloader: String): InstallInfo {
        putValue(DEVICE_BOOTLOADER, bootloader)
        return this
    }

    fun setDeviceFingerprint(fingerprint: String): InstallInfo {
        putValue(DEVICE_FINGERPRINT, fingerprint)
        return this
    }
}
