/*
 * Polls a condition and drains the Robolectric main looper every 10 ms, so callbacks posted there
 * run between checks.
 */
package app.insight

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, where Volley answers, until [done] holds; fails after ten seconds.
 */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
