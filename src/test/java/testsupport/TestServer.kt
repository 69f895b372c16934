/*
 * Runs a local HttpServer, or an HttpsServer when given an SSLContext, on 127.0.0.1. A single
 * handler offers each request to override first and otherwise serves the stored files by path.
 * Tests fill files with set, read the ranges log, slow transfers with chunkDelayMs, and call send
 * from an override to answer with any status. The server starts in init and runs until close.
 */
package testsupport

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

/**
 * The tests' stand-in for the servers the library talks to: a local HTTP (or HTTPS) server that
 * serves the bytes a test puts at a path, answers a Range header with 206 and that slice, and a
 * missing path with 404.
 */
class TestServer(port: Int = 0, sslContext: SSLContext? = null) : AutoCloseable {
    /**
     * Concurrent collections are used because handler threads read them while the test thread
     * writes.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** The ranges asked for, in order, as "<path> <Range header>". */
    val ranges = CopyOnWriteArrayList<String>()

    /** Answers a request before the files do; returns true when it has answered. */
    @Volatile
    var override: (HttpExchange) -> Boolean = { false }

    /** Pause between chunks of 4 KiB, to slow a download down. */
    @Volatile
    var chunkDelayMs = 0L

    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = InetSocketAddress("127.0.0.1", port).let {
        if (sslContext == null) HttpServer.create(it, 0)
        else HttpsServer.create(it, 0).apply { httpsConfigurator = HttpsConfigurator(sslContext) }
    }

    init {
        // A cached pool gives each request its own thread, so a slow or sleeping answer does not
        // hold up the others.
        server.executor = Executors.newCachedThreadPool()
        // The root context matches every path. The exchange is always closed, even when override
        // or serve throws IOException.
        server.createContext("/") { exchange ->
            try {
                if (!override(exchange)) serve(exchange)
            } catch (ignored: IOException) {
                // the client went away
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    operator fun set(path: String, body: ByteArray) {
        files[path] = body
    }

    private fun serve(exchange: HttpExchange) {
        val body = files[exchange.requestURI.path] ?: return send(exchange, 404, "not found".toByteArray())
        // Without a Range header the whole body goes back with 200 and nothing is logged.
        val range = exchange.requestHeaders.getFirst("Range") ?: return send(exchange, 200, body)
        ranges += "${exchange.requestURI.path} $range"
        // The end is inclusive: bytes=10-19 gives copyOfRange(10, 20), which is ten bytes.
        val (start, end) = range.removePrefix("bytes=").split("-").map { it.toInt() }
        send(exchange, 206, body.copyOfRange(start, end + 1))
    }

    fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        // The full length is sent first. The body then goes out in 4096-byte slices, each flushed
        // before the optional delay, so 10,000 bytes leave as 4096, 4096 and 1808.
        exchange.sendResponseHeaders(status, body.size.toLong())
        for (offset in body.indices step 4096) {
            exchange.responseBody.write(body, offset, minOf(4096, body.size - offset))
            exchange.responseBody.flush()
            if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
        }
    }

    /**
     * Stops at once, without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}
