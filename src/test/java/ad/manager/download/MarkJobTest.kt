/*
 * Checks that a MarkJob cancelled before it runs sees isActive as false inside work when run is
 * called later.
 */
package ad.manager.download

import org.junit.Assert.assertFalse
import org.junit.Test

class MarkJobTest {
    @Test
    fun aJobCancelledWhileQueuedRunsInactive() {
        var activeInWork = true
        val job = object : MarkJob() {
            override fun work() {
                activeInWork = isActive
            }
        }
        job.cancel()
        job.run()
        assertFalse(activeInWork)
    }
}
