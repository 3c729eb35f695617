/*
 * Collects install attribution data once per install and reports it to the tracking back end.
 * trackInstall fills the shared InstallInfo with device, network and app fields on the calling
 * thread and reads the activity's referrer and deep link. It then starts a thread that queries the
 * Play install referrer. That callback starts the advertising id lookup, whose callbacks run
 * emulator detection, and the detection result calls sendInstallData, which the two done flags
 * gate. sendInstallData hands the data to the listener on the main thread and posts it to the
 * install endpoint; only a successful response persists the recorded flag that stops later
 * launches from collecting again.
 */
package app.insight

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.telephony.TelephonyManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.scottyab.rootbeer.RootBeer

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit

import me.appday.insight.integration.Logger
import me.appday.insight.internal.AdvertisingId
import me.appday.insight.internal.EmulatorDetector
import me.appday.insight.internal.HttpRequest
import me.appday.insight.internal.Utils
import me.appday.insight.listener.SuccessListener
import me.appday.insight.model.AdvertisingIdInfo
import me.appday.insight.model.HttpResponse
import me.appday.insight.model.InstallInfo
import oaid.OaidClient

import org.json.JSONObject

class InstallTracker {
  private var application: Application
  private var analytics: Analytics
  /**
   * Held weakly so the tracker does not keep the activity alive; it is read only in trackInstall,
   * so withActivity must come before that call for the referrer and deep link to be captured.
   */
  private var activityRef: WeakReference<Activity?>
  private var listener: InstallListener? = null
  private var logger: Logger
  /**
   * Set by the advertising id callbacks and read by sendInstallData; together with referrerDone it
   * must be true before anything is sent.
   */
  private var advertisingDone: Boolean = false
  private var referrerDone: Boolean = false
  /**
   * Guards trackInstall within this instance only; unlike the stored recorded flag it is lost when
   * the process ends.
   */
  private var installTracked: Boolean = false
  /**
   * Names the shared preferences file that holds the recorded flag and the anonymousId from the
   * install response.
   */
  private var prefsName: String
  private var recordedKey: String
  /**
   * Assigned in requestReferrer and used only inside that connection's own callback, so it is
   * never read before assignment.
   */
  private lateinit var referrerClient: InstallReferrerClient
  /**
   * Written from the calling thread, the referrer thread and several callbacks, then sent as a
   * single body by sendInstallData.
   */
  private var installInfo: InstallInfo

  constructor(analytics: Analytics) {
    this.analytics = analytics
    this.application = analytics.context
    this.activityRef = WeakReference(null)
    this.logger = Logger.with(Logger.LogLevel.DEBUG)
    this.prefsName = "insight_install"
    this.recordedKey = "install_recorded"
    this.installInfo = InstallInfo()
  }

  interface InstallListener {
    fun onInstallDataReady(installInfo: InstallInfo)
  }

  private fun readSimOperator(): String? {
    val telMgr =
        Utils.getSystemService(application,
            Context.TELEPHONY_SERVICE) as TelephonyManager
    // The SIM operator name is stored as the operator, while readNetworkOperator supplies the
    // carrier.
    return telMgr.getSimOperatorName()
  }

  // Sends the install data only once both the advertising id and the referrer are collected.
  private fun sendInstallData() {
    if (!advertisingDone || !referrerDone) {
      return
    }
    logger.info("Install Data: ${installInfo}")
    // The listener always runs on the main looper, whatever thread reaches this point, and is
    // posted before the request is submitted, so it does not wait for the server.
    Handler(application.getMainLooper()).post(object : Runnable {
      public override fun run() {
        listener?.onInstallDataReady(installInfo)
      }
    })
    val builder = HttpRequest.Builder(analytics)
    // The recorded flag is set only in onSuccess, so if this request fails, the next process's
    // trackInstall collects and sends again.
    builder.addParam("app_id", application.getPackageName()).body(installInfo.toStringMap()).url(Analytics.baseUrl + "install/:app_id/").onSuccess(object :
        SuccessListener {
      public override fun onSuccess(response: HttpResponse) {
        try {
          val preferences = Utils.getInsightSharedPreferences(application,
              prefsName)
          val editor = preferences.edit()
          // The flag is written before the response is parsed, so a body without a valid
          // anonymousId still marks the install as recorded and only logs the JSON error.
          editor.putBoolean(recordedKey, true).apply()
          val json = JSONObject(response.data)
          editor.putString("anonymousId", json.getString("anonymousId")).apply()
        } catch (e: Exception) {
          e.printStackTrace()
          logger.error(e, "JSON Error: ${response}")
        }
      }
    }).build().submit()
  }

  fun withActivity(activity: Activity?): InstallTracker {
    this.activityRef = WeakReference(activity)
    return this
  }

  /**
   * The listener gets the install data on the main thread once it is collected; returns this for
   * chaining.
   */
  fun withListener(listener: InstallListener?): InstallTracker {
    this.listener = listener
    return this
  }

  fun trackInstall() {
    // Repeat calls on the same instance stop here; the stored flag below covers later launches.
    if (installTracked) {
      return
    }
    installTracked = true
    val preferences = Utils.getInsightSharedPreferences(application,
        prefsName)
    val recorded = preferences.getBoolean(recordedKey, false)
    // Set only after a successful install post, so a device whose data never reached the server is
    // tracked again.
    if (recorded) {
      logger.info("App-Install event already recorded!")
      return
    }
    installInfo.setAppVersion(Utils.getAppVersion(application))
    installInfo.setSdkVersion("1.0")
    val packageName: String = application.getPackageName()
    installInfo.setAppId(packageName)
    installInfo.setBundleId(packageName)
    installInfo.setInstallAppStore(getInstallSource())
    // Code 2 from getConnectionType means the active network has a wifi transport.
    installInfo.setWifi(getConnectionType() == 2)
    val timestamp = System.currentTimeMillis()
    // Integer division turns milliseconds into whole seconds, e.g. 5_999 ms becomes 5.
    installInfo.setDeviceDownloadTime(timestamp / 1000)
    installInfo.setOsVersion(Build.VERSION.SDK_INT.toString())
    installInfo.setCarrier(readNetworkOperator())
    installInfo.setOperator(readSimOperator())
    installInfo.setDeviceModel(Build.MODEL)
    installInfo.setDeviceCategory(getDeviceCategory())
    installInfo.setDeviceBrand(Build.BRAND)
    installInfo.setDeviceManufacturer(Build.MANUFACTURER)
    installInfo.setDeviceHost(Build.HOST)
    installInfo.setDeviceProduct(Build.PRODUCT)
    installInfo.setDeviceHardware(Build.HARDWARE)
    installInfo.setDeviceBootloader(Build.BOOTLOADER)
    installInfo.setDeviceBoard(Build.BOARD)
    installInfo.setDeviceFingerprint(Build.FINGERPRINT)
    installInfo.setDeviceRooted(RootBeer(application).isRooted())
    installInfo.setAndroidId(Utils.getDeviceId(application))
    installInfo.setLanguage(Locale.getDefault().getLanguage())
    // The activity may already be gone because it is held weakly; then the broadcast referrer is
    // set to null.
    val activity: Activity? = activityRef.get()
    var gpBroadcastReference: String? = null
    if (activity != null) {
      val referrer: Uri? = Utils.getReferrer(activity)
      // A null referrer stays null.
      gpBroadcastReference = referrer?.toString()
    }
    installInfo.setGPBroadcastReferrer(gpBroadcastReference)
    installInfo.setNetworkType(getNetworkType())
    // Read again rather than reusing the earlier value, so the deep link is parsed only if the
    // activity is still reachable now.
    val currentActivity: Activity? = activityRef.get()
    if (currentActivity != null) {
      parseDeeplink(currentActivity)
    }
    // Every later step, including the send, follows from this thread's callback chain, so
    // trackInstall returns before any data is sent.
    Thread(object : Runnable {
      public override fun run() {
        requestReferrer()
      }
    }).start()
  }

  @SuppressLint("MissingPermission")
  fun getNetworkType(): String {
    // Wifi wins over any cellular type: while wifi is active, the telephony data type is not read
    // at all.
    if (getConnectionType() == 2) {
      return "wifi"
    }
    val telMgr =
        Utils.getSystemService(application,
            Context.TELEPHONY_SERVICE) as TelephonyManager
    // Reading the data network type needs READ_PHONE_STATE; without it the type is unknown.
    val type = try {
      telMgr.getDataNetworkType()
    } catch (e: SecurityException) {
      TelephonyManager.NETWORK_TYPE_UNKNOWN
    }
    // Maps radio technologies to generations; for example NETWORK_TYPE_HSPAP gives "3g" and
    // NETWORK_TYPE_LTE gives "4g", while unlisted or unknown types give "unknown".
    return when (type) {
      TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
      TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
      TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2g"
      TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
      TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
      TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
      TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
      TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
      TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
      TelephonyManager.NETWORK_TYPE_NR -> "5g"
      else -> "unknown"
    }
  }

  private fun parseDeeplink(activity: Activity) {
    val intent = activity.getIntent()
    // Only launches that carry a data URI are parsed; a plain launch leaves the deep link fields
    // unset.
    if (intent == null || intent.getData() == null) {
      return
    }
    val uri = intent.getData()
    if (uri != null) {
      try {
        for (name in uri.getQueryParameterNames()) {
          // A throw anywhere in this loop, this !! included, is caught below: parameters already
          // stored stay, but the deep link URL is not set.
          val value = uri.getQueryParameter(name)!!
          // Only parameters with a non-blank value are stored.
          if (value.trim().isNotEmpty()) {
            installInfo.putValue(name, value)
          }
        }
        val url = uri.toString()
        installInfo.setDeeplinkUrl(url)
      } catch (e: Exception) {
        e.printStackTrace()
        logger.error(e, "Deeplink Error: ${uri}")
      }
    }
  }

  private fun isLargeScreen(context: Context): Boolean {
    val screenLayout = context.getResources().getConfiguration().screenLayout
    // Keeps only the size bits; the >= test counts both large and xlarge screens.
    val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private fun isTelevision(context: Context): Boolean {
    val modeType =
        context.getResources().getConfiguration().uiMode and Configuration.UI_MODE_TYPE_MASK
    // Tests the UI mode type rather than the screen size, so a TV is recognised whatever its
    // layout size.
    return modeType == Configuration.UI_MODE_TYPE_TELEVISION
  }

  private fun checkEmulator() {
    val detector = EmulatorDetector(application)
    // This result callback is the only caller of sendInstallData, so the emulator check must
    // finish before any data is sent.
    detector.setCheckTelephony(true).setDebug(true).detect(object :
        EmulatorDetector.OnEmulatorDetectorListener {
      public override fun onResult(isEmulator: Boolean) {
        installInfo.setDeviceEmulator(isEmulator)
        sendInstallData()
      }
    })
  }

  private fun fetchAdvertisingId() {
    // Reset before the lookup so that sendInstallData cannot pass its gate until one of the
    // callbacks below has run.
    advertisingDone = false
    val callback = object : AdvertisingId.Callback {
      public override fun onError(message: String, throwable: Throwable) {
        // On error the message itself is stored as the advertising id, so the value sent can be
        // error text rather than an id.
        installInfo.setAdvertisingId(message)
        advertisingDone = true
        logger.info("getAdvertisingInfo - onError")
        checkEmulator()
      }

      public override fun onLibraryUnavailable() {
        advertisingDone = true
        installInfo.setAdvertisingId("Library Unavailable")
        logger.info("getAdvertisingInfo - onError")
        checkEmulator()
      }

      public override fun onSuccess(adInfo: AdvertisingIdInfo) {
        installInfo.setLimitTrackingEnabled(adInfo.isLimitTrackingEnabled)
        installInfo.setAdvertisingId(adInfo.advertisingId)
        installInfo.putValue(InstallInfo.GAID_PROVIDER, adInfo.providerPackageName)
        advertisingDone = true
        logger.info("getAdvertisingInfo - onSuccess")
        checkEmulator()
      }
    }
    AdvertisingId.with(application).get(callback)
    // The OAID is read after the advertising id lookup is started, with a one-second duration
    // given to the client; a null result leaves the oaid unset.
    val info = OaidClient(application, 1L, TimeUnit.SECONDS).getInfo()
    if (info != null) {
      installInfo.setOaid(info.id)
    }
  }

  private fun readNetworkOperator(): String? {
    val telMgr =
        Utils.getSystemService(application,
            Context.TELEPHONY_SERVICE) as TelephonyManager
    return telMgr.getNetworkOperatorName()
  }

  // 0 = no connection or other, 1 = cellular, 2 = wifi, 3 = vpn
  private fun getConnectionType(): Int {
    var result: Int
    val cm =
        Utils.getSystemService(application,
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From API 23 the active network's capabilities are tested in the order wifi, cellular, VPN,
    // so a network that reports several transports takes the first match; older releases use the
    // NetworkInfo type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val activeNetwork = cm.getNetworkCapabilities(cm.getActiveNetwork())
      // A missing active network, or missing capabilities for it, gives 0, the same code as an
      // unrecognised transport.
      if (activeNetwork == null) {
        return 0
      }
      if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        result = 2
      } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        result = 1
      } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        result = 3
      } else {
        result = 0
      }
    } else {
      val activeNetwork = cm.getActiveNetworkInfo()
      if (activeNetwork == null) {
        return 0
      }
      val type = activeNetwork.getType()
      if (type == ConnectivityManager.TYPE_MOBILE) {
        result = 1
      } else if (type == ConnectivityManager.TYPE_WIFI) {
        result = 2
      } else if (type == ConnectivityManager.TYPE_VPN) {
        result = 3
      } else {
        result = 0
      }
    }
    return result
  }

  private fun getDeviceCategory(): String {
    var category: String
    // The TV test comes first, so a television with a large layout is categorised as "tv", not
    // "tablet".
    if (isTelevision(application)) {
      category = "tv"
    } else if (isLargeScreen(application)) {
      category = "tablet"
    } else {
      category = "phone"
    }
    return category
  }

  private fun requestReferrer() {
    // Reset so the send gate stays closed until this connection reports back.
    referrerDone = false
    referrerClient = InstallReferrerClient.newBuilder(application).build()
    referrerClient.startConnection(object : InstallReferrerStateListener {
      public override fun onInstallReferrerSetupFinished(setupResult: Int) {
        // Any setup result other than OK leaves the referrer fields unset, yet the flow still goes
        // on to the advertising id.
        if (setupResult == InstallReferrerClient.InstallReferrerResponse.OK) {
          val response: ReferrerDetails = referrerClient.installReferrer
          installInfo.setGPReferrer(response.installReferrer)
          installInfo.setClickTime(response.referrerClickTimestampSeconds)
          installInfo.setInstallBeginTime(response.installBeginTimestampSeconds)
          val referrerUri: String = response.installReferrer
          // For example, "utm_source=ads&utm_medium=&x" stores only utm_source=ads; splitting at
          // the first "=" only keeps the rest in the value, so "a=b=c" stores key a with value
          // "b=c".
          for (item in referrerUri.split("&")) {
            val keyValuePair = Regex("=").split(item, 2)
            // Only pairs with a non-blank value are stored.
            if (keyValuePair.size > 1 && keyValuePair[1].trim().isNotEmpty()) {
              installInfo.putValue(keyValuePair[0], keyValuePair[1])
            }
          }
        }
        // The connection is closed before the referrer is marked done and the advertising id step
        // starts, whatever the setup result was.
        referrerClient.endConnection()
        referrerDone = true
        fetchAdvertisingId()
      }

      // A dropped service connection also marks the referrer done and moves on, so a lost
      // connection does not block the send.
      public override fun onInstallReferrerServiceDisconnected() {
        referrerDone = true
        fetchAdvertisingId()
      }
    })
  }

  private fun getInstallSource(): String {
    val pkgMgr: PackageManager = application.getPackageManager()
    try {
      // From API 30 the install source info is used, and earlier releases read
      // getInstallerPackageName; a null installer on either path becomes "unknown".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val info =
            pkgMgr.getInstallSourceInfo(application.getPackageName())
        return info.installingPackageName ?: "unknown"
      }
      return pkgMgr.getInstallerPackageName(application.getPackageName()) ?: "unknown"
    } catch (e: PackageManager.NameNotFoundException) {
      // No installer is on record for the package.
      return "unknown"
    }
  }

  /**
   * Has no setter for activity, so build always passes null, and the tracker has no activity until
   * withActivity is called.
   */
  class Builder(analytics: Analytics) {
    private var analytics: Analytics = analytics
    private var activity: Activity? = null
    public fun build(): InstallTracker {
      return InstallTracker(analytics).withActivity(activity)
    }
  }

  companion object {
    private var instance: InstallTracker? = null
    /**
     * Creates the instance once under a class lock; on later calls the analytics argument is
     * ignored and the first instance is returned.
     */
    public fun getInstance(analytics: Analytics): InstallTracker {
      if (instance == null) {
        synchronized(InstallTracker::class.java) {
          if (instance == null) {
            instance = Builder(analytics).build()
          }
        }
      }
      return instance!!
    }
  }
}
