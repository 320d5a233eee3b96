/*
 * Supplies request parameters as a JSON object, fetched asynchronously.
 */
package com.draratix.android.sdk.model

import org.json.JSONObject

interface ParameterCollectorIf {
    suspend fun getParameters(): JSONObject
}
