/*
 * Checks how DownloadTask fails or recovers in three cases: a URL the server does not serve, a
 * folder too small for the file, and a range request answered with the whole body.
 */
package ad.manager.download

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTaskErrorsTest : DownloadTest() {
    @Test
    fun noFileLengthReportsAnError() {
        // The server has no /missing path and answers it with 404.
        download = Download(temp, path = "/missing")
        download.task.start()
        waitUntil { download.listener.events.isNotEmpty() }
        assertEquals(listOf("error 获取文件长度失败"), download.listener.events)
    }

    @Test
    fun tooLittleSpaceReportsAnError() {
        // One free block of 4 KiB is fewer than the 10,000 bytes the file needs.
        download = Download(temp, size = 10_000, freeBlocks = 1)
        download.task.start()
        waitUntil { download.listener.events.isNotEmpty() }
        // The pause and the extra looper run give any late event time to arrive, so the exact-list
        // check below proves the error is the only event.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("error 设备存储空间不足"), download.listener.events)
        // No range was ever asked for, so the space check happens before any range request.
        assertEquals(emptyList<String>(), download.server.ranges)
    }

    @Test
    fun aRangeAnsweredWith200IsAskedAgain() {
        download = Download(temp, size = 10_000)
        var answered200 = false
        // Only the first Range request gets a 200 with the full body. Every later request is
        // served normally by the files.
        download.server.override = { exchange ->
            (!answered200 && exchange.requestHeaders.containsKey("Range")).also {
                if (it) {
                    answered200 = true
                    download.server.send(exchange, 200, download.bytes)
                }
            }
        }
        download.task.start()
        waitUntil { finished() }
        // The file still matches, so the task asked for that range again rather than keeping the
        // 200 body.
        assertArrayEquals(download.bytes, File(download.folder, "f.bin").readBytes())
    }
}
