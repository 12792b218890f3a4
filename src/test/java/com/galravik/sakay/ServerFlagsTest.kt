/*
 * Tests how ServerFlags turns server-set flag values into typed settings: an update level and
 * message from a JSON version rule, the place search server with its history limit, and
 * JSON-encoded flags that either parse or give null. Each check sets flags through AppTest's
 * setFlags and then reads ServerFlags, so every read depends on the flags set just before it.
 */
package com.galravik.sakay

import com.galravik.sakay.util.ServerFlags
import com.galravik.sakay.util.UpdateLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerFlagsTest : AppTest() {
    /**
     * Sets the given flags, then reads the update status as a level and message pair; with no
     * pairs at all the test expects NONE and an empty message.
     */
    private fun updateStatus(vararg flags: Pair<String, Any>) = setFlags(*flags).let { ServerFlags.updateStatus }

    @Test
    fun updateStatusNeedsAVersionAboveTheAppsOwn() {
        assertEquals(
            Pair(UpdateLevel.AVAILABLE, "New routes"),
            updateStatus("needsUpdate" to """{"version":"4.4.0","required":false,"message":"New routes"}""")
        )
        // 4.3.10 counts as newer while 4.3.9 does not, so versions compare part by part as
        // numbers: a plain string compare would put "4.3.10" below "4.3.9". A missing "required"
        // still gives AVAILABLE.
        assertEquals(UpdateLevel.AVAILABLE, updateStatus("needsUpdate" to """{"version":"4.3.10","message":""}""").first)
        assertEquals(UpdateLevel.REQUIRED, updateStatus("needsUpdate" to """{"version":"5","required":true,"message":""}""").first)
        // Required only matters when the version is newer.
        assertEquals(UpdateLevel.NONE, updateStatus("needsUpdate" to """{"version":"4.3.9","required":true,"message":""}""").first)
        // Unclosed JSON falls back to NONE with an empty message.
        assertEquals(Pair(UpdateLevel.NONE, ""), updateStatus("needsUpdate" to """{"version":"4.4"""))
        assertEquals(Pair(UpdateLevel.NONE, ""), updateStatus())
    }

    @Test
    fun searchServerKeepsKnownNamesAndUrlsAndHistoryLimitDefaultsToTen() {
        setFlags("placeSearchUrl" to "google", "placeHistoryLimit" to 25L)
        assertEquals("google", ServerFlags.searchServer)
        assertEquals(25L, ServerFlags.placeHistoryLimit)
        setFlags("placeSearchUrl" to "https://geocode.example/search")
        assertEquals("https://geocode.example/search", ServerFlags.searchServer)
        // The limit is back to ten after a setFlags call that omits it, so each call replaces the
        // earlier flags.
        assertEquals(10L, ServerFlags.placeHistoryLimit)
        setFlags("placeSearchUrl" to "nominatim")
        // A URL is kept as it is, but an unknown name such as nominatim falls back to arcgis.
        assertEquals("arcgis", ServerFlags.searchServer)
    }

    @Test
    fun jsonFlagsParseAndMalformedOnesGiveNull() {
        setFlags("surveyMonkey" to """{"hash":"ABC123"}""", "paymentMethods" to """["gcash","card"]""", "explorer" to "[1]")
        assertEquals("ABC123", ServerFlags.surveyMonkeyFlags?.hash)
        assertEquals(listOf("gcash", "card"), ServerFlags.paymentMethods)
        // "[1]" is valid JSON but not an object, so the explorer flags come out null.
        assertNull(ServerFlags.routeExplorerFlags)
    }
}
