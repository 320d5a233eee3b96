package app.ad.parameters

import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

/** Names the kind of request the parameters are sent with. */
internal class ParameterRequest(private val requestType: String) : ParameterCollectorIf {
    override suspend fun getParameters(): JSONObject = JSONObject().put("request_type", requestType)
}
