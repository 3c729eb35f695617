package app.insight

import android.app.Application
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import me.appday.insight.internal.Utils
import org.json.JSONObject

/**
 * Answers method calls that Dart sends on the "insight" channel; a method name not matched below
 * gets notImplemented.
 */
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

        // The plugin binding's application context is normally the Application itself; if it were
        // not, this cast would throw ClassCastException during attach.
        application = flutterPluginBinding.applicationContext as Application

        testChannel = MethodChannel(flutterPluginBinding.binaryMessenger, testChannelName)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops the engine from delivering further calls to this detached
        // instance.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "init" -> {
                val appSignature = Utils.getAppSignature(application)
                result.success("Debug: $appSignature")
            }
            "getInstallInfo" -> {
                Analytics.getInstance()
            }
            "track" -> {
                val event = call.argument<String>("event")
                // A missing or null "properties" argument becomes an empty JSON object; malformed
                // JSON throws JSONException here.
                JSONObject(call.argument<String>("properties") ?: defaultProperties)

                Analytics.getInstance()
            }
            "screen" -> {
                val screen = call.argument<String>("screen")
                JSONObject(call.argument<String>("properties") ?: defaultProperties)

                Analytics.getInstance()
            }
            "updateCustomerId" -> {
                val newUser = call.argument<String>("customerID")
                Analytics.getInstance()
            }
            else -> result.notImplemented()
        }
    }

}

/**
 * Empty JSON object text, parsed when no properties are passed.
 */
private val defaultProperties = "{}"
