/*
 * Connects a Flutter method channel named "insight" to the native analytics library.
 * onAttachedToEngine registers this object as the handler and keeps the application context, then
 * onMethodCall routes each call by its method name. "init" builds the analytics instance from the
 * application, while the other analytics calls reach it through Analytics.getInstance(). Every
 * branch replies through result, and unknown names get notImplemented.
 */
package app.insight

import android.app.Application
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import me.appday.insight.internal.Utils
import me.appday.insight.job.SyncRequest
import me.appday.insight.model.InstallInfo
import org.json.JSONObject

class InsightPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var testChannel: MethodChannel

    private lateinit var context: Context
    private lateinit var application: Application

    private val testChannelName: String = "earn.easy.cash/test"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "insight")
        channel.setMethodCallHandler(this)

        context = flutterPluginBinding.applicationContext

        // The cast throws ClassCastException if the application context is not an Application.
        application = flutterPluginBinding.applicationContext as Application

        testChannel = MethodChannel(flutterPluginBinding.binaryMessenger, testChannelName)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "init" -> {
                val analytics = Analytics.with(application)
                InstallTracker.getInstance(analytics).trackInstall()
                SyncRequest(analytics).startSync()
                val appSignature = Utils.getAppSignature(application)
                result.success("Debug: $appSignature")
            }
            "getInstallInfo" -> {
                // The reply is sent from inside the listener callback, so the Dart side waits
                // until the install data is ready and then receives installInfo.toStringMap().
                InstallTracker.getInstance(Analytics.getInstance()).withListener(object :
                    InstallTracker.InstallListener {
                    override fun onInstallDataReady(installInfo: InstallInfo) {
                        result.success(installInfo.toStringMap())
                    }
                })
            }
            "track" -> {
                val event = call.argument<String>("event")
                // A missing "properties" argument falls back to defaultProperties, so track gets
                // an empty JSON object; malformed JSON makes the JSONObject constructor throw
                // JSONException before track runs.
                val properties = JSONObject(call.argument<String>("properties") ?: defaultProperties)

                Analytics.getInstance().track(event, properties)
                result.success(null)
            }
            "screen" -> {
                val screen = call.argument<String>("screen")
                // Same fallback and parsing as in "track".
                val properties = JSONObject(call.argument<String>("properties") ?: defaultProperties)

                Analytics.getInstance().screen(screen, properties)
                result.success(null)
            }
            "updateCustomerId" -> {
                // The argument key is "customerID", and the value is null if the caller omits it.
                val newUser = call.argument<String>("customerID")
                Analytics.getInstance().updateCustomerId(newUser)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

}

/**
 * An empty JSON object as text, used when a call passes no properties.
 */
private val defaultProperties = "{}"
