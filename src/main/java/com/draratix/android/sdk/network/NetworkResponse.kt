package com.draratix.android.sdk.network

sealed class NetworkResponse<out T> {
    class Success<T>(
        val value: T,
        val code: Int,
        val headers: Map<String, List<String>>,
        val length: Long
    ) : NetworkResponse<T>()

    class Failure(val code: Int, val errorMessage: String) : NetworkResponse<Nothing>()

    /** True for a response with a 2xx code; read as a property or called. */
    @get:JvmName("responseCodeSuccessful")
    val isResponseCodeSuccessful: Boolean
        get() = this is Success && code in 200..299

    fun isResponseCodeSuccessful(): Boolean = isResponseCodeSuccessful
}
