/*
 * Performs HTTP requests with HttpURLConnection on the IO dispatcher. The GET, POST and PUT
 * methods read the body as text, while request hands the raw stream to a caller's block. All of
 * them go through execute, which sends any body as UTF-8 JSON, reads the error stream for codes
 * 400 and up, and turns an IOException into a Failure with code 0.
 */
package com.draratix.android.sdk.network

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** NetworkController over HttpURLConnection. */
class HttpNetworkController(private val context: Context) : NetworkController {

    /**
     * Reads the whole stream as text and closes the reader.
     */
    private val readText: suspend (InputStream) -> String = { it.bufferedReader().use { r -> r.readText() } }

    override suspend fun getRequest(url: String, connectionConfiguration: ConnectionConfiguration) =
        execute(url, "GET", null, connectionConfiguration, readText)

    override suspend fun postRequest(url: String, body: String, connectionConfiguration: ConnectionConfiguration) =
        execute(url, "POST", body, connectionConfiguration, readText)

    override suspend fun putRequest(url: String, body: String, connectionConfiguration: ConnectionConfiguration) =
        execute(url, "PUT", body, connectionConfiguration, readText)

    override suspend fun <T> request(
        url: String,
        handler: (suspend (InputStream) -> T)?,
        urlBlock: (suspend (InputStream) -> T)?
    ) = execute(url, "GET", null, ConnectionConfiguration(), requireNotNull(handler ?: urlBlock))

    private suspend fun <T> execute(
        url: String,
        method: String,
        body: String?,
        config: ConnectionConfiguration,
        handler: suspend (InputStream) -> T
    ): NetworkResponse<T> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // One value, in milliseconds, sets both the connect timeout and the read timeout.
                connectTimeout = config.timeout
                readTimeout = config.timeout
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Codes of 400 and up read the error stream; a missing stream becomes an empty one, so
            // the handler always gets a stream.
            val stream = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?: InputStream.nullInputStream()
            val value = stream.use { handler(it) }
            // HttpURLConnection lists the status line under a null key, which is dropped here.
            val headers = connection.headerFields.filterKeys { it != null }
            // Codes 4xx and 5xx also give a Success; callers check isResponseCodeSuccessful.
            NetworkResponse.Success(value, code, headers, connection.contentLengthLong)
        } catch (e: IOException) {
            DraraTixLog.e("Request to $url failed", e)
            NetworkResponse.Failure(0, e.message ?: e.toString())
        } finally {
            // Runs after both success and failure.
            connection?.disconnect()
        }
    }
}
