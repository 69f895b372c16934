/*
 * Polls a condition from the test thread. Between checks it runs the Robolectric main looper's
 * pending tasks and sleeps 10 ms, so background threads have time to post their work.
 */
package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's due tasks until [condition] holds; fails after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
