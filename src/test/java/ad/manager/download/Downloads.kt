/*
 * Shared fixtures for the DownloadTask tests. RecordingListener logs each callback as a short
 * string, and Download bundles a server, its data, a folder and an unstarted task. DownloadTest
 * gives each test a new temporary folder and closes the server afterwards. Every test must assign
 * download, because stop reads it after each test.
 */
package ad.manager.download

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowStatFs
import testsupport.TestServer

/** Records what a DownloadTask reports, as "progress", "finish <path>", "pause", "cancel", "error <message>". */
class RecordingListener : DownloadListener {
    /**
     * A copy-on-write list lets the test thread read events while callbacks append to it.
     */
    val events = CopyOnWriteArrayList<String>()

    override fun onProgress(url: String, contentLength: Long, progress: Long) {
        events += "progress"
    }

    override fun onFinish(url: String, filepath: String) {
        events += "finish $filepath"
    }

    override fun onPause(url: String) {
        events += "pause"
    }

    override fun onCancel(url: String) {
        events += "cancel"
    }

    override fun onError(url: String, e: Exception) {
        events += "error ${e.message}"
    }
}

/** A server with [size] random bytes at /real, a folder with [freeBlocks] of 4 KiB free, and a task for /real. */
class Download(temp: TemporaryFolder, size: Int = 300_000, freeBlocks: Int = 1000, path: String = "/real") {
    val server = TestServer()
    /**
     * Seeding Random with size gives the same bytes for a given size on every run. The bytes are
     * always served at /real, whatever path the task asks for.
     */
    val bytes = Random(size).nextBytes(size).also { server["/real"] = it }
    /**
     * ShadowStatFs makes the folder report freeBlocks as its total, free and available blocks.
     */
    val folder: File = temp.newFolder().also { ShadowStatFs.registerStats(it, freeBlocks, freeBlocks, freeBlocks) }
    val listener = RecordingListener()
    val url = server.url + path
    /**
     * The task is built but not started; each test calls start itself.
     */
    val task = DownloadTask(FilePoint(url, folder.path, "f.bin"), listener)
}

/** A temp folder for each test, and the test's server stopped after it. */
abstract class DownloadTest {
    @get:Rule
    val temp = TemporaryFolder()
    lateinit var download: Download

    @After
    fun stop() = download.server.close()

    /**
     * True once any finish event has arrived.
     */
    fun finished() = download.listener.events.any { it.startsWith("finish") }
}
