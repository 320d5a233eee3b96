/*
 * Declares the SDK's HTTP client: GET, POST and PUT calls that return the body as text, and a GET
 * that passes the body stream to a block. Each call's timeout comes from ConnectionConfiguration,
 * which defaults to 30,000 ms.
 */
package com.draratix.android.sdk.network

import java.io.InputStream

data class ConnectionConfiguration(val timeout: Int = 30_000)

interface NetworkController {
    suspend fun getRequest(
        url: String,
        connectionConfiguration: ConnectionConfiguration = ConnectionConfiguration()
    ): NetworkResponse<String>

    suspend fun postRequest(
        url: String,
        body: String,
        connectionConfiguration: ConnectionConfiguration = ConnectionConfiguration()
    ): NetworkResponse<String>

    suspend fun putRequest(
        url: String,
        body: String,
        connectionConfiguration: ConnectionConfiguration = ConnectionConfiguration()
    ): NetworkResponse<String>

    /** GET [url] and hand the response body stream to the block, given as [handler] or [urlBlock]. */
    suspend fun <T> request(
        url: String,
        handler: (suspend (InputStream) -> T)? = null,
        urlBlock: (suspend (InputStream) -> T)? = null
    ): NetworkResponse<T>
}
