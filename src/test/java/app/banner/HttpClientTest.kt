/*
 * Checks HttpClient's async calls against a local server: how getAsync reports 200, 206 and 404
 * answers, and the Range header getRangeAsync sends. Each callback completes a CompletableFuture,
 * and the test thread waits up to ten seconds for it.
 */
package app.banner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.TestServer
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class HttpClientTest {

    /**
     * The future completes with the (response, error) pair from onResult or with the IOException
     * from onError, so its value shows which callback ran.
     */
    private fun text(server: TestServer, path: String): CompletableFuture<Any> {
        val result = CompletableFuture<Any>()
        HttpClient().getAsync(server.url + path, object : HttpClient.TextResponseCallback() {
            override fun onResult(response: String, error: String?) {
                result.complete(response to error)
            }

            override fun onError(throwable: IOException) {
                result.complete(throwable)
            }
        })
        return result
    }

    @Test
    fun getAsyncGivesA200Or206BodyToOnResultAndA404ToOnError() {
        TestServer().use { server ->
            server["/text"] = "hello\nbanner".toByteArray()
            server.override = { exchange ->
                (exchange.requestURI.path == "/part").also { if (it) server.send(exchange, 206, "part".toByteArray()) }
            }
            // "hello\nbanner" comes back as "hellobanner", with the newline gone and a null error.
            assertEquals("hellobanner" to null, text(server, "/text").get(10, TimeUnit.SECONDS))
            assertEquals("part" to null, text(server, "/part").get(10, TimeUnit.SECONDS))
            // A 404 reaches onError as an IOException, not onResult.
            assertTrue(text(server, "/missing").get(10, TimeUnit.SECONDS) is IOException)
        }
    }

    @Test
    fun getRangeAsyncAsksForAnInclusiveRange() {
        TestServer().use { server ->
            server["/file"] = ByteArray(100) { it.toByte() }
            val result = CompletableFuture<Pair<Int, ByteArray>>()
            // The bounds are inclusive, so 10 through 19 asks for ten bytes.
            HttpClient().getRangeAsync(server.url + "/file", 10, 19, object : HttpClient.ResponseCallback {
                override fun onResponse(httpURLConnection: HttpURLConnection) {
                    result.complete(httpURLConnection.responseCode to httpURLConnection.inputStream.readBytes())
                }

                override fun onError(throwable: IOException) {
                    result.completeExceptionally(throwable)
                }
            })
            val (code, bytes) = result.get(10, TimeUnit.SECONDS)
            assertEquals(HttpURLConnection.HTTP_PARTIAL, code)
            // The expected values are 10 to 19, matching the offsets asked for.
            assertArrayEquals(ByteArray(10) { (it + 10).toByte() }, bytes)
            // The header sent is bytes=10-19, with the end passed through unchanged.
            assertEquals(listOf("/file bytes=10-19"), server.ranges)
        }
    }
}
