/*
 * Records each request in a blocking queue and answers every one with the current status and no
 * body. Tests read requests back with next, which waits up to the given number of seconds and
 * returns null on timeout.
 */
package app.presentation.tracking

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** An HTTP server on 127.0.0.1 that records requests and answers with [status]. */
class LoopbackServer(var status: Int = 200) : AutoCloseable {
    data class Request(val method: String, val path: String, val body: String)

    val requests = LinkedBlockingQueue<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += Request(ex.requestMethod, ex.requestURI.path, ex.requestBody.readBytes().decodeToString())
            // status is read on each request, so a test can change it between calls.
            ex.sendResponseHeaders(status, -1)
            ex.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun next(seconds: Long = 5): Request? = requests.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
