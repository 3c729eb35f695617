/*
 * Tests InstallTracker end to end. One trackInstall posts the collected device fields plus the
 * launching intent's deep link to a local TrackingBackend, and hands the same values to the
 * listener. It also stores the anonymousId the server returns and an install_recorded flag in the
 * insight_install preferences. A second trackInstall posts nothing and logs that the install was
 * already recorded.
 */
package app.insight

import android.app.Activity
import android.content.Intent
import android.net.Uri
import me.appday.insight.internal.Utils
import me.appday.insight.model.InstallInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import tracking.TrackingBackend

@RunWith(RobolectricTestRunner::class)
class InstallTrackerTest {
  private val backend = TrackingBackend()

  @After
  fun close() = backend.close()

  @Test
  fun trackInstallPostsOnceWithTheCollectedFieldsAndTheDeeplink() {
    Analytics.baseUrl = backend.baseUrl
    val analytics = Analytics(RuntimeEnvironment.getApplication())
    // campaign becomes a form field. blank decodes to a single space and must be left out. The raw
    // URL is kept whole as deeplink_url.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://open?campaign=summer&blank=%20"))
    val activity = Robolectric.buildActivity(Activity::class.java, intent).create().get()
    var ready: Map<String, String>? = null
    InstallTracker(analytics).withActivity(activity).withListener(object : InstallTracker.InstallListener {
      override fun onInstallDataReady(installInfo: InstallInfo) {
        ready = installInfo.toStringMap()
      }
    }).trackInstall()
    val prefs = Utils.getInsightSharedPreferences(analytics.context, "insight_install")
    // Both the listener call and the stored anonymousId come after the server answers, so the test
    // waits for both.
    idleUntil { ready != null && prefs.contains("anonymousId") }

    val post = backend.posts.single()
    val app = analytics.context.packageName
    assertEquals("/v1/install/$app/", post.path)
    assertEquals(ready, post.form)
    assertEquals(app, post.form["app_id"])
    // These are the values expected under Robolectric: model "robolectric", no known network type,
    // no advertising ID library and no emulator traits.
    assertEquals("robolectric", post.form["device_model"])
    assertEquals("unknown", post.form["network_type"])
    assertEquals("Library Unavailable", post.form["advertising_id"])
    assertEquals("false", post.form["device_emulator"])
    assertEquals("summer", post.form["campaign"])
    assertFalse(post.form.containsKey("blank"))
    assertEquals("app://open?campaign=summer&blank=%20", post.form["deeplink_url"])
    assertTrue(prefs.getBoolean("install_recorded", false))

    // A new tracker finds install_recorded in preferences, so it logs and returns without posting,
    // and posts stays at 1.
    InstallTracker(analytics).trackInstall()
    assertTrue(ShadowLog.getLogsForTag("Insight").any { it.msg == "App-Install event already recorded!" })
    assertEquals(1, backend.posts.size)
  }
}
