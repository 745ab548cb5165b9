/*
 * Parses VAST XML with VastContainer.Builder and checks the model it builds. The cases are a full
 * VAST 4 inline ad read from a test resource, a wrapper, an ad pod with one invalid member, and
 * malformed or empty documents. parse gives null when no container is built, so the tests of
 * well-formed input unwrap with !!.
 */
package com.ad.core.adFetcher.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastContainerTest {

    private fun parse(xml: String) = VastContainer.Builder().vastXMLContentString(xml).build()

    @Test
    fun parsesVast4InlineAd() {
        // The expected values below describe the content of the /vast/inline.xml test resource.
        val vast = parse(javaClass.getResource("/vast/inline.xml")!!.readText())!!
        val ad = vast.ads!!.single()
        // adTypeEnumValue maps the ad's type to Ad.AdType, which is VIDEO for this resource.
        assertEquals(Ad.AdType.VIDEO, ad.adTypeEnumValue())
        val inLine = ad.inLine!!
        assertEquals("Sys", inLine.adSystem?.value)
        assertEquals("https://t.example/imp", inLine.impressions.single().value)
        // xmlString keeps the whole element as written, attribute and CDATA wrapper included,
        // while value holds only the text inside.
        assertEquals("<Impression id=\"i1\"><![CDATA[https://t.example/imp]]></Impression>", inLine.impressions.single().xmlString)
        // Error URLs are kept as raw strings, with the [ERRORCODE] macro still unexpanded.
        assertEquals(listOf("https://t.example/err?c=[ERRORCODE]"), inLine.errors)
        val verification = inLine.adVerifications!!.single()
        assertEquals("v1", verification.vendor)
        assertEquals("p=1", verification.verificationParameters)
        assertEquals("https://v.example/omid.js", verification.javaScriptResources!!.single().value)
        // Extensions stay in document order. The one of type AdVerifications also gets its own
        // parsed verifications, vendor v2, kept apart from the InLine's v1.
        assertEquals(listOf("ext1", "AdVerifications"), inLine.extensions!!.map { it.type })
        assertEquals("v2", inLine.extensions!![1].adVerifications!!.single().vendor)

        // Destructuring takes the first two creatives in document order: the linear one, then the
        // companion one.
        val (linearCreative, companionCreative) = inLine.creatives
        assertEquals("c1", linearCreative.creativeId)
        assertEquals(1, linearCreative.sequence)
        val creativeExtension = linearCreative.creativeExtensions!!.single()
        // A creative extension's attributes are kept as a name-to-value map beside its inner XML.
        assertEquals(mapOf("foo" to "bar"), creativeExtension.attributes)
        assertEquals("<Foo>1</Foo>", creativeExtension.value)
        val linear = linearCreative.linear!!
        // The Duration clock time is turned into seconds as a Double, while skipoffset is kept as
        // the raw clock string.
        assertEquals(30.5, linear.duration!!, 0.0)
        assertEquals("00:00:05", linear.skipoffset)
        assertEquals("https://c.example", linear.videoClicks?.clickThrough?.value)
        assertEquals("https://t.example/click", linear.videoClicks?.clickTrackingList?.single()?.value)
        // The media file without width and height is dropped.
        assertEquals(listOf(500, 2000), linear.mediaFiles!!.mediaFileList.map { it.bitrate })
        assertEquals("https://m.example/b.mp4", linear.mediaFiles!!.mediaFileList[1].value)
        val trackings = linear.trackingEvents!!
        // Tracking events keep document order and repeats, so the two progress entries stay
        // separate and differ only by offset.
        assertEquals(listOf("start", "progress", "progress"), trackings.map { it.event })
        // offsetType parses each entry's offset: the start event has none and gives null, and the
        // two progress offsets become a percentage and a time.
        assertEquals(
            listOf(null, Tracking.OffsetType.Percent(25.0), Tracking.OffsetType.Time(10.0)),
            trackings.map { it.offsetType() }
        )
        val icon = linear.icons!!.single()
        // An icon's duration is parsed to seconds like the linear one.
        assertEquals(5.0, icon.duration!!, 0.0)
        assertEquals("https://i.example", icon.iconClicks?.iconClickThrough)

        val companion = companionCreative.companionAds!!.companionList!!.single()
        assertEquals(300, companion.width)
        assertEquals("https://c.example/go", companion.companionClickThrough)
        assertEquals("https://c.example/c.png", companion.staticResources!!.single().value)
        // The companion's event string is compared with the enum's string form, so the model keeps
        // the event name as text.
        assertEquals(Tracking.EventType.CREATIVE_VIEW.toStringValue(), companion.trackingEvents!!.single().event)
    }

    @Test
    fun parsesWrapper() {
        val wrapper = parse(
            "<VAST version=\"4.1\"><Ad id=\"w1\"><Wrapper followAdditionalWrappers=\"false\">" +
                "<VASTAdTagURI><![CDATA[http://127.0.0.1/next.xml]]></VASTAdTagURI><Error>https://t.example/werr</Error>" +
                "<Impression>https://t.example/wimp</Impression><BlockedAdCategories>IAB2, IAB3</BlockedAdCategories>" +
                "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"complete\">https://t.example/wc</Tracking>" +
                "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>"
        )!!.ads!!.single().wrapper!!
        // The followAdditionalWrappers attribute is read into a Boolean, so "false" gives false
        // rather than null.
        assertEquals(false, wrapper.followAdditionalWrappers)
        // The CDATA wrapper is stripped, leaving the bare tag URI.
        assertEquals("http://127.0.0.1/next.xml", wrapper.vastAdTagUri)
        assertEquals(listOf("https://t.example/werr"), wrapper.errors)
        assertEquals("https://t.example/wimp", wrapper.impressions!!.single().value)
        // The comma list of categories is kept as one string and is not split.
        assertEquals("IAB2, IAB3", wrapper.blockedAdCategories!!.single().value)
        assertEquals("complete", wrapper.creatives!!.single().linear!!.trackingEvents!!.single().event)
    }

    @Test
    fun parsesAdPodAndDropsInvalidAds() {
        // Each generated ad has the given sequence number, a 15 s duration and one MP3, and
        // carries the Impression markup only when one is passed.
        fun inLineAd(sequence: Int, impression: String) =
            "<Ad id=\"p$sequence\" sequence=\"$sequence\"><InLine>$impression<Creatives><Creative><Linear>" +
                "<Duration>00:00:15</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"audio/mpeg\">" +
                "http://127.0.0.1/$sequence.mp3</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>"
        // Ad 3 gets an empty string for its impression, so it has no Impression element.
        val vast = parse(
            "<VAST version=\"4.0\">" + inLineAd(1, "<Impression>http://127.0.0.1/i</Impression>") +
                inLineAd(2, "<Impression>http://127.0.0.1/i</Impression>") + inLineAd(3, "") +
                "<Error>http://127.0.0.1/e</Error></VAST>"
        )!!
        // The ad without an Impression is dropped, leaving sequences 1 and 2 in document order.
        assertEquals(listOf(1, 2), vast.ads!!.map { it.sequence })
        assertEquals(15.0, vast.ads!![1].inLine!!.creatives.single().linear!!.duration!!, 0.0)
        // The Error outside any Ad is collected at container level in errorList.
        assertEquals(listOf("http://127.0.0.1/e"), vast.errorList)
    }

    @Test
    fun malformedDocumentGivesNoContainer() {
        // An unclosed InLine makes the XML malformed, and a root other than VAST is refused; both
        // give null.
        assertNull(parse("<VAST version=\"4.1\"><Ad><InLine></Ad></VAST>"))
        assertNull(parse("<NotVast/>"))
        // A well-formed VAST without ads or errors is returned, so the caller can report it.
        val empty = parse("<VAST version=\"4.1\"/>")!!
        // With nothing to read, both lists are null rather than empty.
        assertNull(empty.ads)
        assertNull(empty.errorList)
    }
}
