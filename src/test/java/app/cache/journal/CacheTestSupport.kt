/*
 * Shared test helpers for cache tests. LoopbackServer is an in-process HTTP server on an ephemeral
 * port. RecordingErrors collects reported error messages. waitUntil pumps the Robolectric main
 * looper until a condition holds. The server handler runs on the JDK HttpServer's own thread,
 * which is why its hit map is read and written under a lock.
 */
package app.cache.journal

import android.os.Looper
import app.bitmap.cache.ClientErrorType
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

/** Loopback server answering each path with [routes] (status, body), "/chunked*" without a length; counts requests. */
class LoopbackServer(private val routes: Map<String, Pair<Int, ByteArray>>) : AutoCloseable {
    val hits = mutableMapOf<String, AtomicInteger>()
    /**
     * Port 0 lets the system pick a free port; url reads the actual port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // getOrPut runs under the lock, and the increment then goes through the AtomicInteger.
            synchronized(hits) { hits.getOrPut(path) { AtomicInteger() } }.incrementAndGet()
            // Unknown paths get 404 with an empty body.
            val (code, body) = routes[path] ?: (404 to ByteArray(0))
            // Per HttpServer, 0 means a chunked body with no length, -1 means no body, and any
            // other value is the fixed Content-Length.
            ex.sendResponseHeaders(code, if (path.startsWith("/chunked")) 0 else if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    fun hits(path: String) = synchronized(hits) { hits[path]?.get() ?: 0 }
    override fun close() = server.stop(0)
}

class RecordingErrors : ClientErrorControllerIf {
    val messages = mutableListOf<String>()
    override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) {
        // The lock keeps concurrent reports from corrupting the list.
        synchronized(messages) { messages.add(errorMessage) }
    }
}

/** Runs the main looper (the test thread) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // After timeoutMs (default 10 s) check throws "timed out". Each pass runs the looper's queued
    // tasks and sleeps 10 ms so work on other threads can progress.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
