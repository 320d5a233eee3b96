/*
 * Tests ClientErrorController against a loopback server. Errors below the configured severity are
 * dropped. Others are POSTed as JSON with the message, the type's ordinal and the collected query
 * parameters. setErrorConfiguration changes the endpoint and the level, and it reports an unusable
 * endpoint as an error of its own.
 */
package app.presentation.tracking

import app.bitmap.cache.ClientErrorType
import app.corejs.recordingEngine
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.HttpNetworkController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientErrorControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each controller posts to the server's /errors path with a severity threshold of 3 and adds a
     * uid parameter to every report.
     */
    private fun controller(url: String) = ClientErrorController(
        errorReportingEndpoint = "$url/errors",
        errorSeverityLevel = 3,
        queryParams = object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject().put("uid", "u1")
        },
        jsEngine = recordingEngine(context),
        networkController = HttpNetworkController(context),
        threadAssert = DefaultThreadAssert(),
        scope = CoroutineScope(Dispatchers.IO)
    )

    @Test
    fun errorBelowSeverityDroppedAboveItPosted() = LoopbackServer().use { server ->
        val controller = controller(server.url)
        // Severity 2 is below the threshold of 3 and is expected not to be sent; the report at
        // severity 3 is sent.
        controller.sendClientError(ClientErrorType.HYPRErrorTypeCacheJournal, "minor", 2)
        controller.sendClientError(ClientErrorType.HYPRErrorTypeCacheJournal, "major", 3)

        val request = server.next()!!
        assertEquals("POST", request.method)
        assertEquals("/errors", request.path)
        val body = JSONObject(request.body)
        assertEquals("major", body.getString("errorMessage"))
        // The type is sent as its enum ordinal, written as a string.
        assertEquals(ClientErrorType.HYPRErrorTypeCacheJournal.ordinal.toString(), body.getString("errorTypeKey"))
        assertEquals("u1", body.getString("uid"))
        // Finding nothing during a one-second wait confirms the minor error was never posted.
        assertNull(server.next(1))
    }

    @Test
    fun scriptConfigurationSetsLevelAndInvalidEndpointIsReported() = LoopbackServer().use { server ->
        val controller = controller(server.url)
        // The rejected endpoint is reported with its own text in the message.
        controller.setErrorConfiguration("not a url", 4)
        val report = JSONObject(server.next()!!.body)
        assertEquals("Invalid Endpoint: not a url", report.getString("errorMessage"))
        assertEquals(ClientErrorType.HYPRErrorInvalidEndpoint.ordinal.toString(), report.getString("errorTypeKey"))

        // With level 5, the capture at severity 4 is dropped and the one at 5 goes to the new /new
        // path.
        controller.setErrorConfiguration("${server.url}/new", 5)
        controller.sendClientErrorCapture("{}", "validation", "dropped", 4)
        controller.sendClientErrorCapture("{}", "validation", "schema", 5)
        val request = server.next()!!
        assertEquals("/new", request.path)
        assertEquals("schema", JSONObject(request.body).getString("errorMessage"))
        assertNull(server.next(1))
    }
}
