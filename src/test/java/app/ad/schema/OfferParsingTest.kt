/*
 * Robolectric tests of offer and config parsing. Each case parses a JSON string, unwraps a Success
 * through ok and checks fields, or checks for a Failure; the errors fake records each message sent
 * to the client error controller, so tests can count reports.
 */
package app.ad.schema

import app.bitmap.cache.ClientErrorType
import app.bitmap.cache.LoadResult
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferParsingTest {
    /**
     * Fake error controller that only records messages; the first test expects none and the second
     * expects two.
     */
    private val errors = object : ClientErrorControllerIf {
        val sent = mutableListOf<String>()
        override fun sendClientError(draraTixErrorType: ClientErrorType, errorMessage: String, severity: Int) {
            sent.add(errorMessage)
        }
    }

    /**
     * Every key of the three offer types is present, so the same JSON parses as basic, mraid or
     * web_traffic by changing type alone; cancellation_dialog is a JSON string nested inside the
     * offer.
     */
    private fun offer(extra: String) = Offer.parseOffer(
        """{"id":"o1","type":"$extra","title":"T","catalog_frame_url":"http://127.0.0.1/frame",
           "show_close_button":true,"allowed_orientation":"landscape",
           "cancellation_dialog":"{\"message\":\"m\",\"exit\":\"e\",\"continue\":\"c\"}",
           "preload_player_url":"http://127.0.0.1/player","preloaded_mraid_page_ready_timeout":3,
           "web_traffic_header":$HEADER,"skip_thank_you_screen":true,
           "footer":{"text":"hi","images":[{"image":{"url":"http://127.0.0.1/i.png","width":20,"height":10,"alignment":"left"}}]}}""",
        false, errors
    )

    /**
     * A Failure makes the cast throw, failing the test with ClassCastException.
     */
    private fun <T> ok(r: LoadResult<T>): T = (r as LoadResult.Success).value

    @Test
    fun parsesBasicMraidAndWebTrafficOffers() {
        val basic = ok(offer("basic")) as BasicOffer
        // Timeouts 8 and 1200 are not in the JSON, so they are the basic offer's defaults;
        // exitText e comes from the nested dialog string.
        assertEquals(listOf("o1", "T", Orientation.LANDSCAPE, 8, 1200, "e"),
            listOf(basic.id, basic.title, basic.allowedOrientation, basic.initiationTimeoutSeconds,
                basic.webviewTimeout, basic.cancellationDialog!!.exitText))
        assertTrue(basic.isShowCloseButton)

        val mraid = ok(offer("mraid")) as MraidAd
        // playerLoadTimeoutInSeconds reads preloaded_mraid_page_ready_timeout, 3 here, and
        // mraidPlayerUrl reads preload_player_url.
        assertEquals(3, mraid.playerLoadTimeoutInSeconds)
        assertEquals("http://127.0.0.1/player", mraid.mraidPlayerUrl)
        assertEquals("o1", mraid.id)

        val web = ok(offer("web_traffic")) as WebTrafficOffer
        assertEquals("112233", web.webTrafficHeader.bgColor)
        // Text, image width and alignment come from the JSON; backgroundColor is empty and
        // minHeight 51 because no footer key sets them.
        assertEquals(listOf("hi", "", 51, 20, "left"), listOf(web.footer.text, web.footer.backgroundColor,
            web.footer.minHeight, web.footer.image1!!.width, web.footer.image1!!.alignment))
        assertTrue(web.skipThankYou)

        // With no footer key, the footer is hidden and takes the header's background color 112233.
        val hidden = ok(Offer.parseOffer("""{"id":"o2","type":"web_traffic","web_traffic_header":$HEADER}""", false, errors)) as WebTrafficOffer
        assertTrue(hidden.footer.hidden)
        assertEquals("112233", hidden.footer.backgroundColor)
        // None of the parses above reported an error.
        assertTrue(errors.sent.isEmpty())
    }

    @Test
    fun badOfferReportsErrorAndFails() {
        // A missing id and an empty header each fail, and each reports one error.
        assertTrue(Offer.parseOffer("""{"type":"basic"}""", false, errors) is LoadResult.Failure)
        assertTrue(Offer.parseOffer("""{"id":"a","type":"web_traffic","web_traffic_header":{}}""", false, errors) is LoadResult.Failure)
        assertEquals(2, errors.sent.size)
    }

    @Test
    fun parsesRequiredInfoOfEachTypeAndRejectsBadOnes() {
        // Three entries, one of each known Type, map to their own subclasses in order.
        val list = ok(RequiredInfo.parseRequiredInfoList("""[{"Type":"Date","Name":"dob","Label":"Birthday"},
            {"Type":"SingleSelectSet","Name":"g","Label":"Gender"},{"Type":"NaturalNumber","Name":"n","Label":"Age"}]"""))
        assertEquals(listOf(DateRequiredInfo::class, SingleSelectRequiredInfo::class, NaturalNumberRequiredInfo::class),
            list.map { it::class })
        assertEquals("Age", list[2].label)
        // One unknown Type fails the whole list, as do a missing Name and empty input.
        assertTrue(RequiredInfo.parseRequiredInfoList("""[{"Type":"Date","Name":"d","Label":"D"},{"Type":"Color"}]""") is LoadResult.Failure)
        assertTrue(RequiredInfo.parseRequiredInfoList("""[{"Type":"Date","Label":"D"}]""") is LoadResult.Failure)
        assertTrue(RequiredInfo.parseRequiredInfoList("") is LoadResult.Failure)
    }

    @Test
    fun parsesDialogsEventsComponentsAndSessions() {
        // recurrence is itself a JSON string; interval and days are read as shorts.
        val event = ok(CalendarEvent.parseEvent("""{"id":"1","summary":"S",
            "recurrence":"{\"frequency\":\"weekly\",\"interval\":2,\"daysInWeek\":[1,3]}"}"""))
        assertEquals(2.toShort(), event.recurrence!!.interval)
        assertEquals(listOf<Short>(1, 3), event.recurrence!!.daysInWeek.toList())
        // An event with no recurrence key parses with null recurrence; the input with recurrence
        // text oops and no id fails.
        assertNull(ok(CalendarEvent.parseEvent("""{"id":"2"}""")).recurrence)
        assertTrue(CalendarEvent.parseEvent("""{"recurrence":"oops"}""") is LoadResult.Failure)

        val alert = AlertDialog.parseAlert("""{"title":"t","buttons":[{"name":"OK","script":"ok()"},{"name":"No"}]}""")
        // A button without script keeps a null script.
        assertEquals(listOf("OK" to "ok()", "No" to null), alert.buttons!!.map { it.name to it.script })
        // A dialog with a message but no exit or continue text fails.
        assertTrue(CancellationDialog.parseDialog("""{"message":"m"}""") is LoadResult.Failure)

        assertEquals("bye", UiComponents.parse("""{"no_ad":{"message":"bye"}}""").noAd.message)
        // An absent user_info_form gives the default form title.
        assertEquals(UserInfoFormConfig.default().title, UiComponents.parse("""{"no_ad":{"message":"bye"}}""").userInfoForm.title)
        // A bad user_info_form, the number 1, makes noAd return its default message even though
        // no_ad is valid.
        assertEquals(NoAdConfig.default().message, UiComponents.parse("""{"no_ad":{"message":"bye"},"user_info_form":1}""").noAd.message)

        val session = ViewingSession.parseSession("""{"viewing_id":"v","urls":["u1"],"visit_length":9,
            "page_load_js":"{\"js\":[\"a()\"],\"map\":{\"0\":0}}"}""")
        // probability is absent from the JSON and reads as -1; page_load_js is a nested JSON
        // string.
        assertEquals(listOf("v", listOf("u1"), 9, -1f), listOf(session.viewingId, session.urls, session.visitLength, session.probability))
    }

    @Test
    fun webTrafficOfferAndUrlFailureCodes() {
        // Expects a Failure and returns its error code.
        fun code(json: String?) = (WebtrafficOffer.parse(json) as LoadResult.Failure).errorCode
        val good = """"viewing_id":"v","completion_url":"http://c","minimum_visit_time_in_seconds":5"""
        // Expected codes: null and {} give 0, an empty viewing_id 1, an empty completion_url 2,
        // and both completion_url c and the full good fields give 5.
        assertEquals(listOf(0, 0, 1, 2, 5, 5), listOf(code(null), code("{}"), code("""{"viewing_id":""}"""),
            code("""{"viewing_id":"v","completion_url":""}"""), code("""{"viewing_id":"v","completion_url":"c"}"""),
            code("""{$good}""")))
        // With urls and a maximum page wait added, the same fields parse; the entry without url is
        // dropped, leaving a and b in order.
        val offer = ok(WebtrafficOffer.parse("""{$good,"maximum_page_load_wait_time_in_seconds":7,"urls":[{"url":"http://a","on_page_load_js":["x()"]},{"nourl":1},{"url":"http://b"}]}"""))
        assertEquals(listOf("http://a", "http://b"), offer.urls.map { it.url })
        assertEquals(listOf("x()"), offer.urls[0].onPageLoadJS)
        // WebtrafficUrl fails with 0 on empty text and 1 on an object without url.
        assertEquals(0, (WebtrafficUrl.parse("") as LoadResult.Failure).errorCode)
        assertEquals(1, (WebtrafficUrl.parse("{}") as LoadResult.Failure).errorCode)
    }

    companion object {
        /**
         * Complete web traffic header shared by the tests; its background color 112233 is what
         * they check, while an empty header object fails.
         */
        const val HEADER = """{"header_background_color":"112233","title_text":"t","next_button_text":"n",
            "finish_button_text":"f","countdown_text":"%s","finish_button_minimum_size":{"width":1,"height":2},
            "next_button_minimum_size":{"width":3,"height":4},"next_button_color":"0","finish_button_color":"0",
            "page_indicator_color":"0","page_indicator_color_selected":"0","minimum_header_height":5,
            "close_button_color":"0","chevron_color":"0"}"""
    }
}
