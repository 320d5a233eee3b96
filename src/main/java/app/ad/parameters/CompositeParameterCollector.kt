/*
 * Merges the parameters of any number of collectors into one JSON object, so a group of collectors
 * can stand in for a single ParameterCollectorIf.
 */
package app.ad.parameters

import app.ad.core.CoreUtils
import com.draratix.android.sdk.model.ParameterCollectorIf
import org.json.JSONObject

internal class CompositeParameterCollector(
    private vararg val parameters: ParameterCollectorIf
) :
    ParameterCollectorIf {
    /**
     * Collectors are awaited one at a time in constructor order, each suspending call finishing
     * before the next starts; with no collectors the result is an empty object.
     */
    override suspend fun getParameters(): JSONObject {
        val result = JSONObject()
        parameters.forEach {
            // Copies each collector's parameters into the combined result
            CoreUtils.Json.merge(result, it.getParameters())
        }
        return result
    }
}
