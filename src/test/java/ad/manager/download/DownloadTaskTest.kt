/*
 * Runs DownloadTask against a local server along its normal paths: a full download behind a
 * redirect, a pause followed by a fresh start, and a cancel. The outcome is read from
 * RecordingListener's events, the server's range log and the files left in the folder. waitUntil
 * runs the main looper while the task works.
 */
package ad.manager.download

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTaskTest : DownloadTest() {
    private fun leftFiles() = download.folder.list()!!.sorted()

    /**
     * A 20 ms pause after each 4 KiB chunk keeps the download running long enough for a pause or
     * cancel to land. The method returns once the first progress event is seen.
     */
    private fun startSlowly() {
        download = Download(temp)
        download.server.chunkDelayMs = 20
        download.task.start()
        waitUntil { "progress" in download.listener.events }
    }

    @Test
    fun startDownloadsFourRangesOfTheRedirectedUrl() {
        download = Download(temp, path = "/file")
        // The requested path answers 302 to /real, so every later request should go to /real.
        download.server.override = { exchange ->
            (exchange.requestURI.path == "/file").also {
                if (it) {
                    exchange.responseHeaders.add("Location", download.server.url + "/real")
                    exchange.sendResponseHeaders(302, -1)
                }
            }
        }
        download.task.start()
        waitUntil { finished() }

        val file = File(download.folder, "f.bin")
        assertEquals("finish ${file.absolutePath}", download.listener.events.last())
        assertTrue(download.listener.events.count { it == "progress" } > 1)
        assertArrayEquals(download.bytes, file.readBytes())
        // The resolved URL is kept in a side file named after the target plus ".ru".
        assertEquals(download.server.url + "/real", File(download.folder, "f.bin.ru").readText())
        // 300,000 bytes split four ways gives 75,000 bytes a range, with inclusive ends: 0-74999,
        // 75000-149999 and so on. The ranges are compared as a set because they may arrive in any
        // order.
        assertEquals(
            setOf("/real bytes=0-74999", "/real bytes=75000-149999", "/real bytes=150000-224999", "/real bytes=225000-299999"),
            download.server.ranges.toSet()
        )
        // Only the finished file and its URL record are left, so nothing else the task wrote
        // remains.
        assertEquals(listOf("f.bin", "f.bin.ru"), leftFiles())
    }

    @Test
    fun startAfterPauseResumesFromTheSavedRanges() {
        startSlowly()
        download.task.pause()
        waitUntil { "pause" in download.listener.events }
        // These are the ranges asked for before the pause. Later entries belong to the restart.
        val asked = download.server.ranges.size
        download.server.chunkDelayMs = 0

        download.task.start()
        waitUntil { finished() }

        assertArrayEquals(download.bytes, File(download.folder, "f.bin").readBytes())
        // A range "bytes=a-b" covers b-a+1 bytes, so bytes=75000-149999 counts as 75,000.
        val resumed = download.server.ranges.drop(asked).map { range ->
            range.substringAfter("bytes=").split("-").let { it[1].toLong() - it[0].toLong() + 1 }
        }
        // Less than the whole file was asked for again, so the restart used the saved positions.
        assertTrue(resumed.sum() < download.bytes.size)
    }

    @Test
    fun cancelDeletesTheRecordsAndTheTempFile() {
        startSlowly()
        download.task.cancel()
        waitUntil { "cancel" in download.listener.events }

        // After a cancel, only the URL record is left.
        assertEquals(listOf("f.bin.ru"), leftFiles())
        // The wait and a second looper run would reveal any late finish, pause or error. Only
        // progress events may follow the cancel.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancel"), download.listener.events.filter { it != "progress" })
    }
}
