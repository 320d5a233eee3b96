/*
 * Tests TrackingEventSink against the loopback server, with a fake error controller that only
 * records error types. Completion, duration and sharing requests must reach their endpoints with
 * the expected method, path and JSON. A 202 completion counts as success but logs an error, and a
 * 500 counts as a failure. Invalid endpoints are reported and leave the old endpoint in place.
 * Pixel tags are escaped into one script literal.
 */
package app.presentation.tracking

import app.bitmap.cache.ClientErrorType
import app.corejs.idleUntil
import app.corejs.recordingEngine
import app.corejs.scripts
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.assert_.DefaultThreadAssert
import com.draratix.android.sdk.model.ParameterCollectorIf
import com.draratix.android.sdk.network.HttpNetworkController
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingEventSinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val errors = mutableListOf<ClientErrorType>()
    private val engine = recordingEngine(context)
    private val sink = TrackingEventSink(
        jsEngine = engine,
        distributorId = "d1",
        userId = "u1",
        baseParameters = object : ParameterCollectorIf {
            override suspend fun getParameters() = JSONObject().put("sdk", 1)
        },
        clientErrorController = object : ClientErrorControllerIf {
            override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) {
                errors += draraTixErrorType
            }
        },
        networkController = HttpNetworkController(context),
        threadAssert = DefaultThreadAssert()
    )

    /**
     * Polls with idleUntil, which also runs main-looper work, until a request arrives, then takes
     * the first one.
     */
    private fun LoopbackServer.received(): LoopbackServer.Request {
        assertTrue(idleUntil { requests.isNotEmpty() })
        return requests.poll()!!
    }

    @Test
    fun completionDurationAndSharingReachServer() = LoopbackServer().use { server ->
        sink.setCompletionEndpoint("${server.url}/complete")
        sink.setDurationUpdateEndpoint("${server.url}/viewings")
        sink.setSharingEndpoint("${server.url}/sharings")

        assertTrue(runBlocking { sink.sendCompletionRequest("u1", "rt", "tk", "v1") } is CompletionResult.Success)
        val completion = server.received()
        assertEquals("/complete", completion.path)
        JSONObject(completion.body).run {
            assertEquals("rt", getString("reward_token"))
            assertEquals("v1", getString("viewing_id"))
            // The base parameters are merged into the completion body.
            assertEquals(1, getInt("sdk"))
        }

        sink.sendDurationUpdate("tk", "v1", "12")
        val duration = server.received()
        // A duration update is sent as a PUT, with the viewing id added to the configured path.
        assertEquals("PUT /viewings/v1", "${duration.method} ${duration.path}")
        assertEquals("12", JSONObject(duration.body).getString("duration"))

        sink.sendSharing("s1", "v1", dismiss = true, backgrounded = false)
        val sharing = server.received()
        assertEquals("/sharings", sharing.path)
        assertEquals("d1", JSONObject(sharing.body).getString("distributorid"))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun completionAnswers() = LoopbackServer(202).use { server ->
        sink.setCompletionEndpoint("${server.url}/complete")
        assertTrue(runBlocking { sink.sendCompletionRequest("u1", "rt", "tk", "v1") } is CompletionResult.Success)
        // The test expects 202 to count as success while still reporting that post-offer questions
        // are not supported.
        assertEquals(listOf(ClientErrorType.HYPRErrorTypePostOfferQuestionsNotSupported), errors)

        // The next completion gets a 500, because status is read on each request.
        server.status = 500
        val failure = runBlocking { sink.sendCompletionRequest("u1", "rt", "tk", "v1") }
        assertTrue(failure is CompletionResult.Failure)
    }

    @Test
    fun invalidEndpointsAreReportedAndKeepOldOnes() = LoopbackServer().use { server ->
        sink.setSharingEndpoint("${server.url}/sharings")
        // Each of the three rejected values logs one invalid-endpoint error.
        sink.setSharingEndpoint("nope")
        sink.setCompletionEndpoint("::")
        sink.setDurationUpdateEndpoint("")
        assertEquals(List(3) { ClientErrorType.HYPRErrorInvalidEndpoint }, errors)

        sink.sendSharing("s1", "v1", dismiss = false, backgrounded = true)
        // The sharing endpoint set first is still used after the rejected one.
        assertEquals("/sharings", server.received().path)
    }

    @Test
    fun pixelTagsWithLineBreaksStayOneLiteral() {
        sink.sendPixelTrackingEvents("<img src='a'>\r\n<img>")
        assertTrue(idleUntil { engine.scripts.isNotEmpty() })
        // Single quotes are escaped with a backslash and CR LF becomes two escape sequences, so
        // the tags stay inside one single-quoted literal.
        assertEquals("HYPREventController.sendPixelTrackingEvents('<img src=\\'a\\'>\\r\\n<img>')", engine.scripts[0])
    }
}
